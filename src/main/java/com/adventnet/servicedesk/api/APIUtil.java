package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.helpdesk.WorkOrderForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
		Join j1 = new Join("RequestResolution", "RequestResolver", r1, b1, Join.INNER_JOIN);
		sq.addJoin(j1);
		
		String [] r2 = {"TECHNICIANID"};
		String [] b2 = {"USER_ID"};
		Join j2 = new Join("RequestResolver", "AaaUser", r2, b2, Join.LEFT_JOIN);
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
		Criteria criteria = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woID, QueryConstants.EQUAL);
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
		Join j1 = new Join("WorkOrder", "WorkOrderStates",r1, b1, "wo", "wos", Join.LEFT_JOIN);
		sq.addJoin(j1);
		
		String [] r2 = {"WORKORDERID"};
		String [] b2 = {"WORKORDERID"};		
		Join j2 = new Join("WorkOrder", "WorkOrder_Queue",r2, b2, "wo", "wo_queue", Join.LEFT_JOIN);
		sq.addJoin(j2);
		
		String [] r3 = {"WORKORDERID"};
		String [] b3 = {"WORKORDERID"};		
		Join j3 = new Join("WorkOrder", "WorkOrder_Product",r3, b3, "wo", "WorkOrder_Product", Join.LEFT_JOIN);
		sq.addJoin(j3);
		
		String [] r4 = {"WORKORDERID"};
		String [] b4 = {"WORKORDERID"};		
		Join j4 = new Join("WorkOrder", "WorkOrder_Account",r4, b4, "wo", "woacc", Join.LEFT_JOIN);
		sq.addJoin(j4);
		
		// Customer
        String [] r4a = {"ACCOUNTID"};
		String [] b4a = {"CUSTOMER_ID"};		
		// Customer and AaaOrganization are each joined twice from woacc. cust/org follow ACCOUNTID
		// and scust/sorg follow SUBACCOUNTID, and the distinct aliases keep the two customer rows
		// apart.
		Join join4a = new Join("WorkOrder_Account", "Customer",r4a,b4a, "woacc", "cust", Join.LEFT_JOIN);
		sq.addJoin(join4a);
		
		String [] r4a1 = {"CUSTOMER_ID"};
		String [] b4a1 = {"ORG_ID"};		
		Join join4a1 = new Join("Customer", "AaaOrganization",r4a1,b4a1, "cust", "org", Join.LEFT_JOIN);
		sq.addJoin(join4a1);
		
		// Sub-Customer
        String [] r4b = {"SUBACCOUNTID"};
		String [] b4b = {"CUSTOMER_ID"};		
		Join join4b = new Join("WorkOrder_Account", "Customer",r4b,b4b, "woacc", "scust", Join.LEFT_JOIN);
		sq.addJoin(join4b);
		
		String [] r4b1 = {"CUSTOMER_ID"};
		String [] b4b1 = {"ORG_ID"};		
		Join join4b1 = new Join("Customer", "AaaOrganization",r4b1,b4b1, "scust", "sorg", Join.LEFT_JOIN);
		sq.addJoin(join4b1);
		
		String [] r5 = {"WORKORDERID"};
		String [] b5 = {"WORKORDERID"};		
		Join j5 = new Join("WorkOrder", "WorkOrder_ServiceCTR",r5, b5, "wo", "wo_contract", Join.LEFT_JOIN);
		sq.addJoin(j5);
		
		String [] r6 = {"MODEID"};
		String [] b6 = {"MODEID"};		
		Join j6 = new Join("WorkOrder", "ModeDefinition",r6, b6, "wo", "mdd", Join.LEFT_JOIN);
		sq.addJoin(j6);
		
		String [] r7 = {"DEPARTMENTID"};
		String [] b7 = {"DEPARTMENTID"};		
		Join j7 = new Join("WorkOrder", "Department",r7, b7, "wo", "Department", Join.LEFT_JOIN);
		sq.addJoin(j7);
		
		String [] r8 = {"CATEGORYID"};
		String [] b8 = {"CATEGORYID"};		
		Join j8 = new Join("WorkOrderStates", "CategoryDefinition",r8, b8, "wos", "cd", Join.LEFT_JOIN);
		sq.addJoin(j8);
		
		String [] r9 = {"SUBCATEGORYID"};
		String [] b9 = {"SUBCATEGORYID"};		
		Join j9 = new Join("WorkOrderStates", "SubCategoryDefinition",r9, b9, "wos", "scd", Join.LEFT_JOIN);
		sq.addJoin(j9);
		
		String [] r10 = {"ITEMID"};
		String [] b10 = {"ITEMID"};		
		Join j10 = new Join("WorkOrderStates", "ItemDefinition",r10, b10, "wos", "ItemDefinition", Join.LEFT_JOIN);
		sq.addJoin(j10);
		
		String [] r11 = {"STATUSID"};
		String [] b11 = {"STATUSID"};		
		Join j11 = new Join("WorkOrderStates", "StatusDefinition",r11, b11, "wos", "std", Join.LEFT_JOIN);
		sq.addJoin(j11);
		
		String [] r12 = {"PRIORITYID"};
		String [] b12 = {"PRIORITYID"};		
		Join j12 = new Join("WorkOrderStates", "PriorityDefinition",r12, b12, "wos", "pd", Join.LEFT_JOIN);
		sq.addJoin(j12);
		
		String [] r13 = {"LEVELID"};
		String [] b13 = {"LEVELID"};		
		Join j13 = new Join("WorkOrderStates", "LevelDefinition",r13, b13, "wos", "lvd", Join.LEFT_JOIN);
		sq.addJoin(j13);
		
		String [] r14 = {"QUEUEID"};
		String [] b14 = {"QUEUEID"};		
		Join j14 = new Join("WorkOrder_Queue", "QueueDefinition",r14, b14, "wo_queue", "queue", Join.LEFT_JOIN);
		sq.addJoin(j14);
		
		String [] r15 = {"PRODUCT_ID"};
		String [] b15 = {"COMPONENTID"};		
		Join j15 = new Join("WorkOrder_Product", "ComponentDefinition",r15, b15, "WorkOrder_Product", "ComponentDefinition", Join.LEFT_JOIN);
		sq.addJoin(j15);
		
		
		String [] r16 = {"COMPONENTTYPEID"};
		String [] b16 = {"COMPONENTTYPEID"};		
		Join j16 = new Join("ComponentDefinition", "ComponentType",r16, b16, "ComponentDefinition", "ComponentType", Join.LEFT_JOIN);
		sq.addJoin(j16);
		
		String [] r17 = {"CONTRACTID"};
		String [] b17 = {"CONTRACTID"};		
		Join j17 = new Join("WorkOrder_ServiceCTR", "ServiceCTR",r17, b17, "wo_contract", "contract", Join.LEFT_JOIN);
		sq.addJoin(j17);
		
		String [] r18 = {"SUPPORTPLAN_ID"};
		String [] b18 = {"SUPPORTPLAN_ID"};		
		Join j18 = new Join("ServiceCTR", "SupportPlanDefinition",r18, b18, "contract", "SupportPlanDefinition", Join.LEFT_JOIN);
		sq.addJoin(j18);
		
		String [] r19 = {"SUPPORTPLANTYPEID"};
		String [] b19 = {"SUPPORTPLANTYPEID"};		
		Join j19 = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition",r19, b19, "SupportPlanDefinition", "SupportPlanTypeDefinition", Join.LEFT_JOIN);
		sq.addJoin(j19);
		
		// Requester
		String [] r20 = {"REQUESTERID"};
		String [] b20 = {"USERID"};		
		// SDUser and AaaUser are joined three times, as requester (sdu/aau), owner (td/ti) and
		// creator (crd/cri). The select columns below name these aliases, so renaming one means
		// updating its columns too.
		Join join20 = new Join("WorkOrder", "SDUser",r20, b20, "wo", "sdu", Join.LEFT_JOIN);
		sq.addJoin(join20);
		
		String [] r22 = {"USERID"};
		String [] b22 = {"USER_ID"};		
		Join join22 = new Join("SDUser", "AaaUser", r22, b22, "sdu", "aau", Join.LEFT_JOIN);
		sq.addJoin(join22);
		
		String [] r23 = {"USER_ID"};
		String [] b23 = {"USER_ID"};		
		Join join23 = new Join("AaaUser","AaaUserContactInfo", r23, b23, "aau", "user_contact", Join.LEFT_JOIN);
		sq.addJoin(join23);
		
		String [] r24 = {"CONTACTINFO_ID"};
		String [] b24 = {"CONTACTINFO_ID"};	
		Join join24 = new Join("AaaUserContactInfo","AaaContactInfo", r24, b24, "user_contact", "rcontact", Join.LEFT_JOIN);
		sq.addJoin(join24);
		
		// Owner
		String [] r25 = {"OWNERID"};
		String [] b25 = {"USERID"};		
		// The owner comes from WorkOrderStates.OWNERID, not from WorkOrder.
		Join join25 = new Join("WorkOrderStates", "SDUser",r25, b25, "wos", "td", Join.LEFT_JOIN);
		sq.addJoin(join25);
		
		String [] r26 = {"USERID"};
		String [] b26 = {"USER_ID"};		
		Join join26 = new Join("SDUser", "AaaUser", r26, b26, "td", "ti", Join.LEFT_JOIN);
		sq.addJoin(join26);
		
		// CreatedBy
		String [] r27 = {"CREATEDBYID"};
		String [] b27 = {"USERID"};		
		Join join27 = new Join("WorkOrder", "SDUser",r27, b27, "wo", "crd", Join.LEFT_JOIN);
		sq.addJoin(join27);
		
		String [] r28 = {"USERID"};
		String [] b28 = {"USER_ID"};		
		Join join28 = new Join("SDUser", "AaaUser", r28, b28, "crd", "cri", Join.LEFT_JOIN);
		sq.addJoin(join28);
		
		
		// Technician
		String [] r29 = {"USERID"};
		String [] b29 = {"TECHNICIANID"};		
		// HelpDeskCrew joins off "td", the owner's SDUser row. The technician cost selected later
		// therefore belongs to the request owner.
		Join join29 = new Join("SDUser", "HelpDeskCrew", r29, b29, "td", "HelpDeskCrew", Join.LEFT_JOIN);
		sq.addJoin(join29);
		
		
		// The description join and its two columns are added only when fullDesc is true. Without
		// it FULLDESCRIPTION is absent from the result.
		if(fullDesc) 
		{
			String [] r21 = {"WORKORDERID"};
			String [] b21 = {"WORKORDERID"};		
			Join j21 = new Join("WorkOrder", "WorkOrderToDescription",r21, b21, "wo", "WorkOrderToDescription", Join.LEFT_JOIN);
			sq.addJoin(j21);
			
			sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
			sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
						
		}
		
		String [] b30 = {"WORKORDERID"};		
		// This reuses r1 from the WorkOrderStates join as the WorkOrder side, so changing r1 also
		// changes this join.
		Join j30 = new Join("WorkOrder", "WorkOrder_Fields",r1, b30, "wo", "wof", Join.LEFT_JOIN);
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
    	Criteria crit = new Criteria(Column.getColumn("aaauser", "USER_ID"), contactID, QueryConstants.EQUAL);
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
    	Criteria crit = new Criteria(Column.getColumn("aaauser", "USER_ID"), contactID, QueryConstants.IN);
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


	public static JSONObject fetchContactDetailsForView(String viewName, Long user_ID, Long departmentID, Range range, Vector columns, String searchText, String accountName, String startsWith) throws Exception{
		JSONObject contactVector = new JSONObject();
		Criteria crit = new Criteria(Column.getColumn("dep_user", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		SelectQuery sq = UserAdminUtil.getInstance().getSelectQuery(viewName, null, crit, departmentID, "API");

		// A search text or account name takes priority; startsWith is only used when both are
		// empty.
		if( (searchText != null && !"".equals(searchText)) || (accountName != null && !"".equals(accountName))){
			Long[] departments = {departmentID};
			Criteria searchCrit = UserAdminUtil.getInstance().getContactSearchCriteria(searchText, departments, accountName);
			if(searchCrit == null){
				// No matching contacts gives an empty object without a "contact" key, unlike the
				// result of fetchContactDetails.
				return contactVector;
			}
			Criteria sqlCrit  = sq.getCriteria();
			if(sqlCrit != null){
				sqlCrit = sqlCrit.and(searchCrit);
			}
			sq.setCriteria(sqlCrit);
		}
		else if(startsWith != null && !"".equals(startsWith)){
			// The trailing "*" makes the first-name match a prefix match, so "Jo" becomes "Jo*".
			String keyword = startsWith.trim()+"*";
			Criteria searchCrit = new Criteria(Column.getColumn("aaauser", "FIRST_NAME"),keyword,QueryConstants.LIKE,false);
			Criteria sqlCrit  = sq.getCriteria();
			if(sqlCrit != null){
				sqlCrit = sqlCrit.and(searchCrit);
			}
			sq.setCriteria(sqlCrit);
		}
		sq.setRange(range);

		// Only the exact value "true" selects the first-name sort; anything else, including null,
		// falls back to USER_ID.
		String isSortTrue = ServiceDeskUtil.getInstance().getGlobalConfigValue("ContactListView","SortByName");
		SortColumn sc = null;
		if(isSortTrue != null && "true".equals(isSortTrue)){
			sc = new SortColumn(Column.getColumn("aaauser", "FIRST_NAME"), true);

		}else{
			sc = new SortColumn(Column.getColumn("aaauser", "USER_ID"), false);
		}

		// The chosen SortColumn is handed over as the default for the RequesterView module.
		sq = setModuleSortOrderForUser(sq, user_ID, departmentID, "RequesterView", sc);

		DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		logger.log(Level.FINE, "accDO size :::::::::    "+contactDO.size("aaauser"));
		contactVector = fetchContactDetails(contactDO, columns, "listview", departmentID);
		return contactVector;
	}

	/**
	 * Only the first vararg is read and is passed on to getContactJson; without one, an empty
	 * string is passed. The result always has a "contact" array, which is empty when contactDO is
	 * null or empty.
	 */
	public static JSONObject fetchContactDetails(DataObject contactDO, Vector columns, String mode, Long departmentID, String ...varArgs) throws Exception{

		JSONObject contactVector = new JSONObject();
		JSONArray conArr = new JSONArray();

		String arg1 = "";
		if(varArgs != null && varArgs.length>0){
			arg1 = varArgs[0];
		}
		// Only rows from these tables are copied into each contact's own DataObject, so
		// getContactJson cannot see any other table.
		List tableNames = new ArrayList();
		tableNames.add("aaauser");
		tableNames.add("user_contact");
		tableNames.add("ucinfo");
		tableNames.add("sduser");
		tableNames.add("AaaLogin");
		tableNames.add("custreq");
		tableNames.add("cust");
		tableNames.add("org");

		tableNames.add("dep_user");
		tableNames.add("Requester");
		tableNames.add("Requester_Fields");
		tableNames.add("TwitterUser");
		tableNames.add("GlobalContact_Fields");

		// No records found: an empty contact list is returned
		if(contactDO != null && !contactDO.isEmpty()){
			Iterator itr = contactDO.getRows("aaauser");
			while(itr.hasNext()){
				Row conRow = (Row)itr.next();
				Long contactID = (Long)conRow.get("USER_ID");
				DataObject indConDO = contactDO.getDataObject(tableNames, conRow);
				JSONObject json = UserAdminUtil.getInstance().getContactJson(contactID, indConDO, "API", null, departmentID, arg1);
				// The caller's columns Vector is changed: "contactID" is appended once and stays
				// there for later rows and later calls.
				if(columns != null && columns.size() >0){
					if(!columns.contains("contactID")){
						columns.add("contactID");
					}
					JSONObject new_json = new JSONObject();
					for(int i = 0;i<columns.size();i++){
						String col = (String)columns.get(i);
						// Requested columns missing from the contact JSON are left out, and values
						// are copied as strings. A value that fails getString is logged and
						// skipped.
						if(json.has(col)){
							try{
								new_json.put(col, json.getString(col));
							}
							catch(Exception e){
								logger.log(Level.INFO, "Problme in json "+e);
							}
						}
					}
					conArr.put(new_json);
				}
				else{
					conArr.put(json);
				}
			}
		}

		contactVector.put("contact", conArr);
		return contactVector;
	}

	public static SelectQuery getContactViewSelectQuery(Criteria crit) throws Exception{

		SelectQuery sq = UserAdminUtil.getInstance().getContactselectQuery(crit, "ACTIVE", "API", "UNAPPROVE");
		// Every query built here is limited to Range(0, 50).
		Range range = new Range(0, 50);
		sq.setRange(range);
		return sq;
	}

	public static Vector fetchRequestDescDetails(Long woID, Boolean htmlFormat) throws Exception{

		Criteria reqDes = new Criteria(Column.getColumn("WorkOrderToDescription","WORKORDERID"),woID, QueryConstants.EQUAL);
    	String htmldescription  = (String) DBUtilities.getInstance().getResultObject("WorkOrderToDescription",reqDes, "FULLDESCRIPTION");
    	String description = null;
    	// htmlFormat is unboxed here, so it must not be null.
    	if(htmlFormat){
    		description = htmldescription;
    	}
    	else{
    		description = ServiceDeskUtil.getInstance().getText(htmldescription);
    	}
		Vector woVector = new Vector();

		HashMap woHash = new HashMap();

		woHash.put("requestID",woID.toString());
		woHash.put("description", description);
		woVector.add(woHash);
		return woVector;

	}

	public static Vector fetchRequestResolutionDetails(Long woID, Boolean htmlFormat) throws Exception{
		Vector woVector = new Vector();
		SelectQuery sq = getRequestResolutionSelectQuery(woID);
		DataObject resDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		// With no resolution row, an empty Vector is returned.
		if(!resDO.isEmpty() && resDO.containsTable("RequestResolution")){
			String htmldescription = (String)resDO.getFirstValue("RequestResolution", "RESOLUTION");
			String description = null;
	    	if(htmlFormat){
	    		description = htmldescription;
	    	}
	    	else{
	    		description = ServiceDeskUtil.getInstance().getText(htmldescription);
	    	}
			Long updatedTime = (Long)resDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
			HashMap woHash = new HashMap();
			woHash.put("requestID",woID.toString());
			woHash.put("resolution", description);
			// SubmittedOn is only added for a non-null, non-zero update time.
			if(updatedTime != null &&  !updatedTime.equals(0l)){
				String updatedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(null,updatedTime,null);
				woHash.put("SubmittedOn", updatedTimeStr);
			}
			if(resDO.containsTable("AaaUser")){
				String resolver = (String) resDO.getFirstValue("AaaUser", "FIRST_NAME");
				woHash.put("ResolutionSubmittedBy", resolver);
			}
			woVector.add(woHash);
		}
		return woVector;


	}

	public static Vector fetchRequestDetails(Long woID, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		Range range = getRangeFromCount(null,null);
		ArrayList woIDs = new ArrayList();
		woIDs.add(woID);
		// The department must be stored on the request before delegating, because the list
		// overload reads it for the permission check.
		Long deptID = getDepartmentIDForRequest(woID); 
		request.setAttribute("Dept_Id_4_Search", deptID);  
		woVector = fetchRequestDetails(woIDs, range, request);
		return woVector;
	}

	public static Vector fetchRequestDetails(ArrayList woIDs, Range range, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		Object[] reqids = woIDs.toArray();
		
		Criteria crit = new Criteria(Column.getColumn("wo","WORKORDERID"), reqids, QueryConstants.IN);
		
		// Both request attributes must already be set by the caller.
		Long userId = (Long)request.getAttribute("User_Id_4_Search");
		Long deptId = (Long)request.getAttribute("Dept_Id_4_Search");
		// ViewQueueReq is checked before ViewScopedReq. When neither applies, no owner or
		// requester restriction is added.
		if(isUserPermitted(userId, deptId, "ViewQueueReq")){
			Vector v = SelectQueryUtil.getInstance().getQueueForTech(userId);
			Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"),userId,QueryConstants.EQUAL);
			// The queue criteria is only added when the technician has at least one queue.
			if(v.size()>0){
				Criteria qTechCrit = new Criteria(Column.getColumn("wo_queue", "QUEUEID"),v.toArray(),QueryConstants.IN);
				ownerCrit = qTechCrit.or(ownerCrit);
			}
			crit = crit.and(ownerCrit);
		}
		else if(isUserPermitted(userId, deptId, "ViewScopedReq")){
			Criteria ownerCrit = new Criteria(Column.getColumn("wos", "OWNERID"),userId,QueryConstants.EQUAL);
			Criteria requesterCrit = new Criteria(Column.getColumn("wo", "REQUESTERID"),userId,QueryConstants.EQUAL);
			ownerCrit = ownerCrit.or(requesterCrit);
			crit = crit.and(ownerCrit);
		}
		woVector = fetchRequestDetails(crit, range, request);
		return woVector;
	}

	public static Vector fetchRequestDetails(Criteria crit, Range range, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		Boolean fullDesc = false;
		SelectQuery sq = getRequestViewSelectQuery(crit, range,fullDesc);
		DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		woVector = fetchRequestDetails(woDO, request);
		return woVector;
	}

	/**
	 * Returns null for a blank search or when the search index finds no request in this
	 * department. Callers treat null as "no match".
	 */
	public static Criteria getRequestSerchCriteria(String searchText, Long departmentID) throws Exception{
		Criteria searchCrit = null;
		if(searchText != null && !"".equals(searchText.trim())){
			String modules[] = {"Request"};
			Long[] deptids = {departmentID};
			@SuppressWarnings("rawtypes")
			Hashtable hash = SearchFiles.search(searchText, modules, deptids);
			ArrayList woIDs = (ArrayList)hash.get("Request");
			if(woIDs != null && woIDs.size()>0){
				searchCrit = new Criteria(Column.getColumn("wo", "WORKORDERID"), woIDs.toArray(), QueryConstants.IN);
			}
		}
		return searchCrit;
	}

	public static Vector fetchRequestDetailsForView(String viewName, Long userID, Long departmentID, Range range, Vector columns, String searchText, HttpServletRequest request) throws Exception{
		Vector woVector = new Vector();
		// Only parent requests of the given department are listed.
		Criteria parentCrit = new Criteria(Column.getColumn("wo", "ISPARENT"),true,QueryConstants.EQUAL);
		Criteria depCrit = new Criteria(Column.getColumn("wo", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		Criteria crit = parentCrit.and(depCrit);
		
		SelectQuery sq = getRequestViewSelectQuery(crit, range, false);

		sq = setRequestCriteriaForView(viewName, userID, departmentID, sq);

		if(searchText != null && !"".equals(searchText.trim())){
			Criteria searchCrit = getRequestSerchCriteria(searchText, departmentID);
			// A non-blank search with no hits returns an empty Vector without running the main
			// query.
			if(searchCrit == null){
				return woVector;
			}
			Criteria sqlCrit  = sq.getCriteria();
			if(sqlCrit != null){
				sqlCrit = sqlCrit.and(searchCrit);
			}
			sq.setCriteria(sqlCrit);
		}
		Column lastUpdColumn = new Column("wo","LASTUPDATED","LastUpdatedTime");
		SortColumn sc = new SortColumn(lastUpdColumn, false); 
		// Last-updated time is handed over as the default sort for the RequestsView module.
		sq = setModuleSortOrderForUser(sq, userID, departmentID, "RequestsView", sc);
		DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		logger.log(Level.INFO, "woDO size :::::::::: "+woDO.size("wo"));
		if(columns !=null && columns.size()>0){
			woVector = fetchRequestDetails(woDO, columns, request);
		}
		else{
			woVector = fetchRequestDetails(woDO, request);
		}
		return woVector;
	}

	/**
	 * Narrows sq to the requests of the named view for userID in departmentID, then to what the
	 * user's permissions allow. viewName matches case-insensitively against either the internal
	 * key or the English label.
	 */
	public static SelectQuery setRequestCriteriaForView(String viewName, Long userID, Long departmentID, SelectQuery sq) throws Exception {
        // Fallback used when viewName is null or names no known custom view. It puts a fixed
        // criterion on WORKORDERID instead of leaving theCrit null, so an unrecognised view never
        // gets the unfiltered All_Requests result.
        Criteria nullCrit = new Criteria(Column.getColumn("wo", "WORKORDERID"), new Long("0"), QueryConstants.EQUAL);
        Criteria theCrit  = null;
        // Labels are always read in en_US, so besides the internal key only the English display
        // name of a view matches.
        SDResourceBundle bnd = new SDResourceBundle(new Locale("en","US"));
        if(viewName == null){
        	theCrit = nullCrit;
        }else if(viewName.equalsIgnoreCase("All_Requests" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.allrequests")) ){
        	// A null theCrit adds no view filter. The permission checks below can still restrict
        	// the result.
        	theCrit = null;
        }else if(viewName.equalsIgnoreCase("All_Completed" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.allcompletedrequests"))){
        	theCrit = SelectQueryUtil.getInstance().getStatusCriteria("closed",departmentID);
        }else if(viewName.equalsIgnoreCase("All_Pending" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.allpendingrequests"))){
        	theCrit = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
        }else if(viewName.equalsIgnoreCase("Overdue_System_Today" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.requestsduetoday"))){
        	 Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
             // Window is today 00:00:00 to 23:59:59 in the JVM default time zone. The US locale
             // affects only week rules, not the zone.
             Calendar cal = new GregorianCalendar(java.util.Locale.US);
             int day = cal.get(Calendar.DATE);
             int month = cal.get(Calendar.MONTH);
             int year = cal.get(Calendar.YEAR);
             Calendar cal1 = new GregorianCalendar(java.util.Locale.US);
             cal1.set(year, month, day,23, 59, 59);
             Date dt1 = cal1.getTime();
             long timeMillis = dt1.getTime();
             Calendar cal2 = new GregorianCalendar(java.util.Locale.US);
             cal2.set(year, month, day,0, 0, 0);
             Date dt2 = cal2.getTime();
             long timeMillis1 = dt2.getTime();
             Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis),QueryConstants.LESS_THAN);
             Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis1),QueryConstants.GREATER_THAN);
             Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
             Criteria crit_due_today_system = crit_open.and(crr_timefactor);
             theCrit = crit_due_today_system;
        }else if(viewName.equalsIgnoreCase("Overdue_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.overduerequests"))){
        	        Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
	    	        // Overdue is read from the ISOVERDUE flag rather than compared against
	    	        // DUEBYTIME.
	    	        Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true, QueryConstants.EQUAL);
	                Criteria crit_overdue_open = crit_overdue.and(crit_open);
	                theCrit =  crit_overdue_open ; 		    		
	    }else if(viewName.equalsIgnoreCase("Open_System" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.openrequests"))){
	    	        // Status IDs are looked up per department, so the same view can match a
	    	        // different STATUSID in each department.
	    	        Integer opid = SelectQueryUtil.getInstance().getStatusID("Open", departmentID);
		            Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
		            theCrit = open_c;
	    }else if(viewName.equalsIgnoreCase("Onhold_System" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.requestsonhold"))){
            		Integer opid = SelectQueryUtil.getInstance().getStatusID("Onhold", departmentID);
		            Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
		            theCrit = onhold_c;
		            
	    }else if(viewName.equalsIgnoreCase("Closed_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.closedrequests"))){
	    	        Integer clid = SelectQueryUtil.getInstance().getStatusID("Closed",departmentID);
		            Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
		            theCrit = cl_c;
	    }else if(viewName.equalsIgnoreCase("Resolved_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.resolvedrequests"))){  	
	    	     Integer clid = SelectQueryUtil.getInstance().getStatusID("Resolved",departmentID);
		         Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
		         theCrit = cl_c;
	    }else if(viewName.equalsIgnoreCase("Unassigned_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.unassignedrequests"))){
        	Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
            // Unassigned is matched by a null USER_ID on the ti alias.
            Criteria crit_unassigned = new Criteria(Column.getColumn("ti", "USER_ID"), null, QueryConstants.EQUAL);
    		Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
	        theCrit = crit_unassigned_system;
	    }else if(viewName.equalsIgnoreCase("MyOpen_Or_Unassigned") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myopenorunassigned"))){
        	// Owned requests must be in the exact Open status, while unassigned ones may be in any
        	// pending status. The two sides are ORed.
        	Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
            Integer opid = SelectQueryUtil.getInstance().getStatusID("Open",departmentID);
            Criteria crit_open = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
            crit_owner = crit_owner.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("ti", "USER_ID"), null, QueryConstants.EQUAL);
            Criteria crit_allPending = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
    		Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;
	    }else if(viewName.equalsIgnoreCase("All_Completed_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"))){
	        	Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
	            Criteria crit_closed = SelectQueryUtil.getInstance().getStatusCriteria("closed",departmentID);
	            Criteria crit_All_com_user = crit_closed.and(crit_owner);
	            theCrit = crit_All_com_user;
	    }
	    else if(viewName.equalsIgnoreCase("Due_Today_User") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myrequestsduetoday"))){
            	// Same today window as Overdue_System_Today, further limited to requests the user
            	// owns.
            	Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
	            Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
	            Calendar cal = new GregorianCalendar(java.util.Locale.US);
	            int day = cal.get(Calendar.DATE);
	            int month = cal.get(Calendar.MONTH);
	            int year = cal.get(Calendar.YEAR);
	            Calendar cal1 = new GregorianCalendar(java.util.Locale.US);
	            cal1.set(year, month, day,23, 59, 59);
	            Date dt1 = cal1.getTime();
	            long timeMillis = dt1.getTime();
	            Calendar cal2 = new GregorianCalendar(java.util.Locale.US);
	            cal2.set(year, month, day,0, 0,0);
	            Date dt2 = cal2.getTime();
	            long timeMillis1 = dt2.getTime();
	            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis1),QueryConstants.GREATER_THAN);
	            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis),QueryConstants.LESS_THAN);
	            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
	            Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
	            Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
	            theCrit = crit_due_today_user;
	    }else if(viewName.equalsIgnoreCase("All_Pending_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.allmypendingrequests"))){
	    	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
                    Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
                    Criteria crit_All_pe_user = crit_open.and(crit_owner);
		            theCrit = crit_All_pe_user;
	    }else if(viewName.equalsIgnoreCase("Overdue_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myoverduerequests"))){
        	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
                    Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), true, QueryConstants.EQUAL);
                    Criteria crit_overdue_open = crit_overdue.and(crit_open);
                    Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
		            theCrit = crit_overdue_open_user;
	    }else if(viewName.equalsIgnoreCase("Onhold_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myrequestsonhold"))){
        	       Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
                   Integer ohid = SelectQueryUtil.getInstance().getStatusID("Onhold",departmentID);
		           Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, QueryConstants.EQUAL);
		           Criteria crit_onhold_user = onhold_c.and(crit_owner);
		           theCrit = crit_onhold_user;  
	    }else if(viewName.equalsIgnoreCase("Closed_User")||  viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myclosedrequests"))){
        	       Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
  	               Integer clid = SelectQueryUtil.getInstance().getStatusID("Closed",departmentID);
		           Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
		           Criteria crit_cl_user = cl_c.and(crit_owner);
		           theCrit = crit_cl_user;
	    }else if(viewName.equalsIgnoreCase("Open_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myopenrequests"))){
        	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
                    Integer opid = SelectQueryUtil.getInstance().getStatusID("Open",departmentID);
                    Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, QueryConstants.EQUAL);
                    Criteria crit_open_user = open_c.and(crit_owner);
                    theCrit = crit_open_user;
	    }else if(viewName.equalsIgnoreCase("Resolved_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myresolvedrequests"))){  	
	    	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, QueryConstants.EQUAL);
   	                Integer clid = SelectQueryUtil.getInstance().getStatusID("Resolved",departmentID);
		            Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, QueryConstants.EQUAL);
		            Criteria crit_cl_user = cl_c.and(crit_owner);
		            theCrit = crit_cl_user;
	    }else if(viewName.equalsIgnoreCase("Unavailable_SR_Requests") || viewName.equalsIgnoreCase(bnd.getString("scp.scheduler.request.left.view"))){
             	
             	/*First fetch all technicians who are on leave*/
             	long currentTime = System.currentTimeMillis();
        	    // A leave row counts when the current time falls between its START_DATE and
        	    // END_DATE, read once so both bounds use the same instant.
        	    Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo","START_DATE"),new Long(currentTime),QueryConstants.LESS_EQUAL);
        	    crit = crit.and(new Criteria(Column.getColumn("TechLeaveInfo","END_DATE"),new Long(currentTime),QueryConstants.GREATER_EQUAL));
        	    DataObject dObj = DataAccess.get("TechLeaveInfo",crit);
        	    Iterator itr = dObj.getRows("TechLeaveInfo");
        	    ArrayList list = new ArrayList();
        	    while(itr.hasNext()){
        	    	Row techLeaveRow = (Row)itr.next();
        	    	Long techId = (Long)techLeaveRow.get("TECHNICIAN_ID");
        	    	list.add(techId);
        	    }
        	    // If no technician is on leave right now, the list is empty and this criterion
        	    // receives an empty array.
        	    theCrit = new Criteria(Column.getColumn("wos", "OWNERID"),list.toArray(),QueryConstants.IN);
	    	    theCrit = theCrit.and(new Criteria(Column.getColumn("wos","OWNERID"),null,QueryConstants.NOT_EQUAL));
	    	    Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
	    	    theCrit = theCrit.and(crit_open);
	    }else if (viewName.equalsIgnoreCase("FCR_Requests") || viewName.equalsIgnoreCase(bnd.getString("scp.fcr.request.left.view"))) {
	        theCrit = new Criteria(Column.getColumn("wos", "ISFCR"), true, QueryConstants.EQUAL);
	    } else {
	    	// Names not already ending in "_MyView" are looked up as custom view titles for this
	    	// department. A null result falls through to nullCrit below.
	    	if(!viewName.endsWith("_MyView")){
	             viewName = ServiceDeskUtil.getInstance().getCustomViewName(viewName,departmentID) ;
	        }
	        if(viewName != null && viewName.endsWith("_MyView")){
	        	
		             // A resolved custom view name has the form "<queryID>_MyView", so
		             // "123_MyView" loads saved query 123. A non-numeric prefix throws
		             // NumberFormatException out of this method.
		             Long queryID=Long.parseLong(viewName.substring(0, viewName.indexOf("_MyView")));
				     SelectQuery sql = QueryUtil.getSelectQuery(queryID);
			         // The saved query's own criteria become the view filter. Its joins are copied
			         // below so the columns it references resolve in sq.
			         theCrit = sql.getCriteria();
			         List joins = new ArrayList();
					 joins = sql.getJoins();
					 String[] baseTableColumns10 = { "WORKORDERID" };
					 String[] referencedTableColumns10 = { "WORKORDERID" };
					 boolean hasWO2TECHF = false;
					 boolean hasCUST2CUSTF = false;
					 boolean hasWO2REQF = false;
					 if(!joins.isEmpty()){
						List woSqlJoins = sq.getJoins();
						Join j = null;
						for (int i = 0; i < joins.size(); i++) {
							j = (Join) joins.get(i);
							// Joins from the saved query are copied onto sq except this wot-to-wo
							// join and any join sq already holds, so no join is added twice.
							Join ignoreThisJoin = new Join("WorkOrder_Threaded", "WorkOrder", referencedTableColumns10,
									baseTableColumns10, "wot", "wo", Join.INNER_JOIN);
							if (!j.equals(ignoreThisJoin) && !woSqlJoins.contains(j)) {
								sq.addJoin(j);
							}

							// These three flags record whether the saved query joins a department
							// table. Each flag found later adds that alias's DEPARTMENTID tied to
							// departmentID, keeping the custom view within the current department.
							if ("wos".equals(j.getBaseTableAlias())
									&& "dep_tech".equals(j.getReferencedTableAlias())) {
								hasWO2TECHF = true;
							}
							if ("cust".equals(j.getBaseTableAlias())
									&& "dep_acc".equals(j.getReferencedTableAlias())) {
								hasCUST2CUSTF = true;
							}
							if ("wo".equals(j.getBaseTableAlias())
									&& "dep_req".equals(j.getReferencedTableAlias())) {
								hasWO2REQF = true;
							}
						}
					}
					
					// theCrit is null when the saved query has no criteria, so the department
					// criterion then stands alone.
					if (hasWO2TECHF) {
						Criteria udf = new Criteria(new Column("dep_tech", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
						if(theCrit != null){	
							theCrit = theCrit.and(udf);
						}
						else{
							theCrit = udf;
						}	
					}
					if (hasCUST2CUSTF) {
						Criteria udf = new Criteria(new Column("dep_acc", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
						if(theCrit != null){	
							theCrit = theCrit.and(udf);
						}
						else{
							theCrit = udf;
						}
					}
					if (hasWO2REQF) {
						Criteria udf = new Criteria(new Column("dep_req", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
						if(theCrit != null){	
							theCrit = theCrit.and(udf);
						}
						else{
							theCrit = udf;
						}
					}
	        }else{
	        	theCrit = nullCrit;
	        }	        
	    }
        // ViewQueueReq is checked first, so a user holding both permissions gets only the
        // queue-or-owner restriction. A user with neither gets no restriction added here.
        if(isUserPermitted(userID, departmentID, "ViewQueueReq")){
	        	Vector v = SelectQueryUtil.getInstance().getQueueForTech(userID);
	        	Criteria ownerCrit = new Criteria(Column.getColumn("wos","OWNERID"), userID, QueryConstants.EQUAL);
	        	// With no queues for the technician, only the OWNERID criterion applies.
	        	if(v.size() > 0){
	        		Criteria qTechCrit = new Criteria(Column.getColumn("wo_queue","QUEUEID"), v.toArray(), QueryConstants.IN);
	        		ownerCrit = qTechCrit.or(ownerCrit);
	        	}
	        	// Permission criteria are ANDed onto the view filter, or stand alone when the view
	        	// added none.
	        	theCrit = theCrit != null ? theCrit.and(ownerCrit) : ownerCrit;
	        }else if(isUserPermitted(userID, departmentID, "ViewScopedReq")){
	        	Criteria ownerCrit = new Criteria(Column.getColumn("wos","OWNERID"), userID, QueryConstants.EQUAL);
	        	Criteria requesterCrit = new Criteria(Column.getColumn("wo","REQUESTERID"), userID, QueryConstants.EQUAL);
	        	ownerCrit=ownerCrit.or(requesterCrit);
	        	theCrit = theCrit != null ? theCrit.and(ownerCrit) : ownerCrit;
	        }        
        // The new criteria are ANDed onto whatever sq already holds rather than replacing it. sq
        // is modified in place and the same instance is returned.
        if(theCrit != null){
		        Criteria sqlCrit = sq.getCriteria();
		        sqlCrit = sqlCrit != null ? sqlCrit.and(theCrit) : theCrit;
		        // Logs the full criteria at INFO on every call.
		        logger.log(Level.INFO,"sqlCrit :::::::::::::: "+sqlCrit);
		        sq.setCriteria(sqlCrit);
        }
        return sq;
    }


	/**
	 * This method is used to fetch the row from the database for the corresponding DataObject.
	 * @param woDO
	 * @param request
	 * @return Vector
	 */
	public static Vector fetchRequestDetails(DataObject woDO, HttpServletRequest request) throws Exception{
		return fetchRequestDetails(woDO, null, request);
	}
	
	/**
	 * Returns one map of display strings per "wo" row in woDO, or an empty vector when woDO is
	 * null or empty. A null or empty columns list selects every field; otherwise only the named
	 * keys are added. requestID and userTimeFormat are always added whatever columns holds. The
	 * request may be null, in which case no header or apikey is read and the session user is used.
	 */
	public static Vector fetchRequestDetails(DataObject woDO,Vector columns,HttpServletRequest request) throws Exception
	{
		Vector woVector=new Vector();
		String isFromApp=null;
		String apikey=null;
		String loginName="-";
		String assignedSupportRepLoginName="-";
		if(request!=null){
			isFromApp=request.getHeader("scpnativeapp");
			apikey=request.getParameter("apikey");
		}
		logger.log(Level.INFO, "isFromApp "+isFromApp);
		Long loggedInUserID=null;
		// An apikey parameter takes precedence over the session user. If neither gives a user ID,
		// loginName stays "-".
		if(apikey!=null) {
			loggedInUserID=APIUtil.validateAPIKey(apikey);
		}else {
			loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
		}
		if(loggedInUserID != null) {
			loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(loggedInUserID.toString());			
		}
		// columns is tested once here. The per-field checks below rely on allColumns
		// short-circuiting before columns.contains is called.
		boolean allColumns= true;
		if(columns !=null && columns.size()>0){
			allColumns=false;
		}
		if(!(woDO==null || woDO.isEmpty())){
			Iterator itr = woDO.getRows("wo");
			while(itr.hasNext()){
			// When the column is null, due-by and first-response due times default to -1 and the
			// other times to 0. These values are passed to getTimeAsString as they are.
			long createdTime=0l,dueByTime = -1l ,frdueTime = -1l, completedTime = 0l, timeSpentOnReq = 0l, respondedTime=0l,updatedTime=0l;
			Row woRow = (Row)itr.next();
			Long requestID = (Long)woRow.get("WORKORDERID");
			Long contactID = (Long)woRow.get("REQUESTERID");
			Long createdById=(Long)woRow.get("CREATEDBYID");
			createdTime = (Long)woRow.get("CREATEDTIME");
			updatedTime=(Long)woRow.get("LASTUPDATED");
			Long respondedTimeLong=(Long)woRow.get("RESPONDEDTIME");
			if(respondedTimeLong!=null){
				respondedTime = respondedTimeLong;
			}
			Long dueByTimeLong=(Long)woRow.get("DUEBYTIME");
			if(dueByTimeLong!=null){
				dueByTime = dueByTimeLong;
			}
			Long completedTimeLong=(Long)woRow.get("COMPLETEDTIME");
			if(completedTimeLong!=null){
				completedTime = completedTimeLong;
			}
			Long timeSpentOnReqLong=(Long)woRow.get("TIMESPENTONREQ");
			if(timeSpentOnReqLong!=null){
				timeSpentOnReq = timeSpentOnReqLong;
			}
			String title=(String)woRow.get("TITLE");
			String shortDescription=(String)woRow.get("DESCRIPTION");
			Integer modeID=(Integer)woRow.get("MODEID");
			Long departmentID=(Long)woRow.get("DEPARTMENTID");
			Long frdueTimeLong=(Long)woRow.get("FR_DUETIME");
			Boolean hasAttachmentsVal = (Boolean)woRow.get("HASATTACHMENTS");
			if(frdueTimeLong !=null){
				frdueTime = frdueTimeLong;
			}
			Criteria wostatesCrit = new Criteria(Column.getColumn("wos","WORKORDERID"),requestID,QueryConstants.EQUAL);
			Row wostatesRow = woDO.getRow("wos",wostatesCrit);
			Long supportRepID=(Long)wostatesRow.get("OWNERID");
			Integer categoryID=(Integer)wostatesRow.get("CATEGORYID");
			Integer subCategoryID=(Integer)wostatesRow.get("SUBCATEGORYID");
			Integer itemCategoryID=(Integer)wostatesRow.get("ITEMID");
			Integer priorityID=(Integer)wostatesRow.get("PRIORITYID");
			Integer levelID=(Integer)wostatesRow.get("LEVELID");
			Integer statusID=(Integer)wostatesRow.get("STATUSID");
			Boolean isOverDue=(Boolean)wostatesRow.get("ISOVERDUE");
			Boolean isFrOverDue=(Boolean)wostatesRow.get("IS_FR_OVERDUE");
			Boolean isFcr=(Boolean)wostatesRow.get("ISFCR");
			
			// The queue, product, account and contract link rows are optional. A missing row
			// leaves its ID null, and the matching name lookup below is skipped.
			Criteria woqueueCrit = new Criteria(Column.getColumn("wo_queue","WORKORDERID"),requestID,QueryConstants.EQUAL);
			Row woqueueRow = woDO.getRow("wo_queue",woqueueCrit);
			Long groupID=null;
			if(woqueueRow != null)
				groupID=(Long)woqueueRow.get("QUEUEID");
			
			Criteria woproductCrit = new Criteria(Column.getColumn("WorkOrder_Product","WORKORDERID"),requestID,QueryConstants.EQUAL);
			Row woproductRow = woDO.getRow("WorkOrder_Product",woproductCrit);
			Integer productID=null;
			if(woproductRow != null)
				productID=(Integer)woproductRow.get("PRODUCT_ID");
			
			Criteria woaccountCrit = new Criteria(Column.getColumn("woacc","WORKORDERID"),requestID,QueryConstants.EQUAL);
			Row woaccountRow = woDO.getRow("woacc",woaccountCrit);
			Long accountID=null;
			Long subAccountID=null;
			if(woaccountRow != null){
				accountID=(Long)woaccountRow.get("ACCOUNTID");
				subAccountID=(Long)woaccountRow.get("SUBACCOUNTID");
			}
			
			Criteria wocontractCrit = new Criteria(Column.getColumn("wo_contract","WORKORDERID"),requestID,QueryConstants.EQUAL);
			Row wocontractRow = woDO.getRow("wo_contract",wocontractCrit);
			Long contractID=null;
			if(wocontractRow != null)
				contractID=(Long)wocontractRow.get("CONTRACTID");
			String mode = null;
			if(modeID != null)
			{
				Criteria  modeCrit=new Criteria(Column.getColumn("mdd","MODEID"),modeID,QueryConstants.EQUAL);
				Row modeRow = woDO.getRow("mdd",modeCrit);
				if(modeRow != null)
				{
					mode=(String)modeRow.get("MODENAME");
				}
			}
			Criteria deptCrit = new Criteria(Column.getColumn("Department","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			Row deptRow = woDO.getRow("Department",deptCrit);
			String departmentName=null;
			if(deptRow != null)
				departmentName=(String)deptRow.get("DEPARTMENTNAME");
			
			
			String category = null;
			if(categoryID != null)
			{
				Criteria  catCrit=new Criteria(Column.getColumn("cd","CATEGORYID"),categoryID,QueryConstants.EQUAL);
				Row catRow = woDO.getRow("cd",catCrit);
				if(catRow != null)
				{
					category=(String)catRow.get("CATEGORYNAME");
				}
			}
			
			String subcategory = null;
			if(subCategoryID != null)
			{
				Criteria  subcatCrit=new Criteria(Column.getColumn("scd","SUBCATEGORYID"),subCategoryID,QueryConstants.EQUAL);
				Row subcatRow = woDO.getRow("scd",subcatCrit);
				if(subcatRow != null)
				{
					subcategory=(String)subcatRow.get("NAME");
				}
			}
			
			String item=null;
			if(itemCategoryID != null)
			{
				Criteria  itemCrit=new Criteria(Column.getColumn("ItemDefinition","ITEMID"),itemCategoryID,QueryConstants.EQUAL);
				Row itemRow = woDO.getRow("ItemDefinition",itemCrit);
				if(itemRow != null)
				{
					item=(String)itemRow.get("NAME");
				}
			}
			String status=null;
			if(statusID != null)
			{
			Criteria  statusCrit=new Criteria(Column.getColumn("std","STATUSID"),statusID,QueryConstants.EQUAL);
			Row statusRow = woDO.getRow("std",statusCrit);
			if(statusRow != null)
				{
				status=(String)statusRow.get("STATUSNAME");
				}
			}
			String priority=null;
			if(priorityID != null)
			{
				Criteria  priorityCrit=new Criteria(Column.getColumn("pd","PRIORITYID"),priorityID,QueryConstants.EQUAL);
				Row priorityRow = woDO.getRow("pd",priorityCrit);
				if(priorityRow != null)
				{
					priority=(String)priorityRow.get("PRIORITYNAME");	
				}
			}
			String level=null;
			if(levelID != null)
			{
				Criteria  levelCrit=new Criteria(Column.getColumn("lvd","LEVELID"),levelID,QueryConstants.EQUAL);
				Row levelRow = woDO.getRow("lvd",levelCrit);
				if(levelRow != null)
				{
					level=(String)levelRow.get("LEVELNAME");
				}
			}
			String groupName =null;
			if(groupID != null)
			{
			Criteria  groupCrit=new Criteria(Column.getColumn("queue","QUEUEID"),groupID,QueryConstants.EQUAL);
			Row groupRow = woDO.getRow("queue",groupCrit);
			if(groupRow != null)
				{
					groupName = (String)groupRow.get("QUEUENAME");
				}
			}
			String productName=null;
			Integer productTypeID=null;
			if(productID != null)
			{
				Criteria productCrit = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),productID,QueryConstants.EQUAL);
				Row productRow = woDO.getRow("ComponentDefinition",productCrit);
				if(productRow != null)
				{
					productName=(String)productRow.get("COMPONENTNAME");
					productTypeID=(Integer)productRow.get("COMPONENTTYPEID");
				}
			}
			String productType=null;
			// Product type can only resolve through a product row found above. Without one,
			// productType stays null.
			if(productTypeID != null)
			{
				Criteria productTypeCrit = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),productTypeID,QueryConstants.EQUAL);
				Row productTypeRow = woDO.getRow("ComponentType",productTypeCrit);
				if(productTypeRow != null)
				{
					productType=(String)productTypeRow.get("COMPONENTTYPENAME");
				}
			}
			String contractName=null;
			String contractNumber=null;
			Long supportPlanID=null;
			String supportPlanName=null;
			Long supportPlanTypeID=null;
			String supportPlanTypeName=null;
			if(contractID != null)
			{
			Criteria contractCrit = new Criteria(Column.getColumn("contract","CONTRACTID"),contractID,QueryConstants.EQUAL);
			Row contractRow = woDO.getRow("contract",contractCrit);
				if(contractRow != null)
				{
					contractName=(String)contractRow.get("CONTRACTNAME");
					contractNumber=(String)contractRow.get("CONTRACTNUMBER");
					supportPlanID=(Long)contractRow.get("SUPPORTPLAN_ID");
				}
				
				// Each step of contract, then support plan, then plan type runs only if the step
				// before produced an ID. A contract with no plan leaves both plan fields null.
				if(supportPlanID != null)
				{
					Criteria supportPlanCrit = new Criteria(Column.getColumn("SupportPlanDefinition","SUPPORTPLAN_ID"),supportPlanID,QueryConstants.EQUAL);
					Row supportPlanRow = woDO.getRow("SupportPlanDefinition",supportPlanCrit);
					if(supportPlanRow != null)
					{
						supportPlanName=(String)supportPlanRow.get("SUPPORTPLANNAME");
						supportPlanTypeID=(Long)supportPlanRow.get("SUPPORTPLANTYPEID");
					}
				}
				
				if(supportPlanTypeID != null)
				{
					Criteria supportPlanTypeCrit = new Criteria(Column.getColumn("SupportPlanTypeDefinition","SUPPORTPLANTYPEID"),supportPlanTypeID,QueryConstants.EQUAL);
					Row supportPlanTypeRow = woDO.getRow("SupportPlanTypeDefinition",supportPlanTypeCrit);
					if(supportPlanTypeRow != null)
					{
						supportPlanTypeName=(String)supportPlanTypeRow.get("SUPPORTPLANTYPENAME");
					}
				}
			
			}
			// Flags are stored in the map as the strings "true" and "false", not as Booleans,
			// matching the other string values.
			String hasAttachments = "false";
			if(hasAttachmentsVal)
			{
				hasAttachments = "true";
			}
			//get contact info

			Criteria contactCrit = new Criteria(Column.getColumn("aau","USER_ID"),contactID,QueryConstants.EQUAL);
			Row contactRow = woDO.getRow("aau",contactCrit);
			String contactName = (String)contactRow.get("FIRST_NAME");
			Criteria contactSDCrit = new Criteria(Column.getColumn("sdu","USERID"),contactID,QueryConstants.EQUAL);
			Row contactSDRow = woDO.getRow("sdu",contactSDCrit);
			String jobTitle = (String)contactSDRow.get("JOBTITLE");
			String secondEmail = (String)contactSDRow.get("SECONDEMAILID");
			Criteria aaaUserInfoCrit = new Criteria(Column.getColumn("user_contact","USER_ID"),contactID,QueryConstants.EQUAL);
			Row aaaUserInfoRow = woDO.getRow("user_contact",aaaUserInfoCrit);
			String phone=null;
			String mobileNo=null;
			String contactEmail=null;
			if(aaaUserInfoRow != null)
			{
			Long contactInfoID = (Long)aaaUserInfoRow.get("CONTACTINFO_ID");
			Criteria aaaContactInfoCrit = new Criteria(Column.getColumn("rcontact","CONTACTINFO_ID"),contactInfoID,QueryConstants.EQUAL);
			Row aaaContactInfoRow = woDO.getRow("rcontact",aaaContactInfoCrit);
					if(aaaContactInfoRow != null)
					{
						phone = (String)aaaContactInfoRow.get("LANDLINE");
						mobileNo = (String)aaaContactInfoRow.get("MOBILE");
						contactEmail = (String)aaaContactInfoRow.get("EMAILID");
					}
			}
			
			String accountName = null;
			String subAccountName=null;
			String supportRepName=null;
			String supportRepCostPerHour = "0.00";
			String createdBy=null;
			String isFrOverDueStr=null;
			String isOverDueStr=null;
			if(accountID != null){
				Criteria accNameCrit=new Criteria(Column.getColumn("org","ORG_ID"),accountID,QueryConstants.EQUAL);
				Row accountRow= woDO.getRow("org",accNameCrit);
				accountName = (String)accountRow.get("NAME");
			}
			
			if(subAccountID != null){
				Criteria subaccNameCrit=new Criteria(Column.getColumn("sorg","ORG_ID"),subAccountID,QueryConstants.EQUAL);
				Row subaccountRow= woDO.getRow("sorg",subaccNameCrit);
				subAccountName = (String)subaccountRow.get("NAME");
			}

			
			if(supportRepID != null){
				assignedSupportRepLoginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(supportRepID.toString());
				Criteria ownerCrit=new Criteria(Column.getColumn("ti","USER_ID"),supportRepID,QueryConstants.EQUAL);
				Row srepRow = woDO.getRow("ti",ownerCrit);
				supportRepName = (String)srepRow.get("FIRST_NAME");
				
				Criteria costCrit = new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"),supportRepID,QueryConstants.EQUAL);
				Row srepCostRow = woDO.getRow("HelpDeskCrew",costCrit);
				if(srepCostRow != null){
					supportRepCostPerHour = ((Double)srepCostRow.get("COSTPERHOUR")).toString();
				}
			}
			if(createdById != null) {
			
					Criteria createdByCrit=new Criteria(Column.getColumn("cri","USER_ID"),createdById,QueryConstants.EQUAL);
					Row createdByRow= woDO.getRow("cri",createdByCrit);
					createdBy=(String)createdByRow.get("FIRST_NAME");
			
			}
			// Times are formatted with the settings of the user returned by getUserId, not of
			// loggedInUserID resolved from the apikey.
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			String createdTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)createdTime,null);
			String updatedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)updatedTime,null);
			String frdueTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)frdueTime,null);
			// Like hasAttachments, the overdue flags become "true" or "false" strings before they
			// are added.
			if(isFrOverDue){
				isFrOverDueStr="true";
			}else{
				isFrOverDueStr="false";
			}
			String dueByTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)dueByTime,null);
			if(isOverDue){
				isOverDueStr="true";
			}else{
				isOverDueStr="false";
			}
			String respondedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)respondedTime,null);
			// Time spent is a duration, so it goes through getDisplayTime instead of the
			// clock-time formatter used for the other times.
			String timeSpentOnReqStr = WorkOrderUtil.getInstance().getDisplayTime(timeSpentOnReq);
			String completedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)completedTime,null);
			String timeFormatForUser = ServiceDeskUtil.getInstance().getTimeFormatForUser(userid);
			String nullStr=null;
			// LinkedHashMap keeps insertion order, so each result lists keys in the order of the
			// puts below. User-defined fields come between hasAttachments and contactEmail.
			HashMap woHash = new LinkedHashMap();
			woHash.put("requestID",requestID.toString());
			woHash.put("userTimeFormat",timeFormatForUser);
			// templateId is added only when it is named in columns. Selecting all columns does not
			// include it.
			if(columns !=null && columns.contains("templateId")){
				woHash.put("templateId",(woRow.get("TEMPLATEID")).toString());
			}
			// For most name fields below, a missing or empty value is written as an explicit null,
			// so a selected key is always present. subject, createdTime, updatedTime, isFcr and
			// hasAttachments are written without that check.
			if(allColumns || columns.contains("businessUnit")){
				woHash.put("businessUnit", departmentName);
			}
			if(allColumns || columns.contains("contactID")){
				woHash.put("contactID", contactID.toString());
			}
			if(allColumns || columns.contains("contact")){
				woHash.put("contact", contactName);
			}
			if(allColumns || columns.contains("status")){
				if(status == null || "".equals(status)){
					woHash.put("status", nullStr);
				}else{
					// A stored name equal to "onhold" in any case is shown as "On Hold". statusID
					// is added only when a status name exists; otherwise the key is absent rather
					// than null.
					if(status.equalsIgnoreCase("onhold")){status = "On Hold";}
					woHash.put("status", status);
					woHash.put("statusID", statusID.toString());
				}
			}
			if(allColumns || columns.contains("mode")){
				if(mode == null || "".equals(mode)){
					woHash.put("mode", nullStr);
				}else{
					woHash.put("mode", mode);
				}
			}
			if(allColumns || columns.contains("level")){
				if(level == null || "".equals(level)){
					woHash.put("level", nullStr);
				}else{
					woHash.put("level", level);
				}
			}
			if(allColumns || columns.contains("priority")){
				if(priority == null || "".equals(priority)){
					woHash.put("priority", nullStr);
				}else{
					woHash.put("priority", priority);
				}
			}
			if(allColumns || columns.contains("group")){
				if(groupName == null || "".equals(groupName)){
					woHash.put("group", nullStr);
				}else{
					woHash.put("group", groupName);
				}
			}
			if(allColumns || columns.contains("supportRep")){
				if(supportRepName == null || "".equals(supportRepName)){
					woHash.put("supportRep", nullStr);
					// The cost stays "0.00" when the technician has no HelpDeskCrew row. It is
					// written whether or not the name resolved.
					woHash.put("supportRepCostPerHour", supportRepCostPerHour);
				}else{
					woHash.put("supportRep", supportRepName);
					woHash.put("supportRepCostPerHour", supportRepCostPerHour);
				}
			}
			if(allColumns || columns.contains("loginName")){
				if(loginName == null || "".equals(loginName)){
					woHash.put("loginName", nullStr);
				}else{
					woHash.put("loginName", loginName);
				}
			}
			if(allColumns || columns.contains("supportRepLoginName")){
				if(assignedSupportRepLoginName == null || "".equals(assignedSupportRepLoginName)){
					woHash.put("supportRepLoginName", nullStr);
				}else{
					woHash.put("supportRepLoginName", assignedSupportRepLoginName);
				}
			}
			
			if(allColumns || columns.contains("category")){
				if(category == null || "".equals(category)){
					woHash.put("category", nullStr);
				}else{
					woHash.put("category", category);
				}
			}
			if(allColumns || columns.contains("subCategory")){
				if(subcategory == null || "".equals(subcategory)){
					woHash.put("subCategory", nullStr);
				}else{
					woHash.put("subCategory", subcategory);
				}
			}
			if(allColumns || columns.contains("item")){
				if(item == null || "".equals(item)){
					woHash.put("item", nullStr);
				}else{
					woHash.put("item", item);
				}
			}
			if(allColumns || columns.contains("product")){
				if(productName == null || "".equals(productName)){
					// If the product name did not resolve, productID is written as null as well,
					// even when the link row held an ID.
					woHash.put("productID", nullStr);
					woHash.put("product", nullStr);
				}else{
					woHash.put("productID", productID.toString());
					woHash.put("product", productName);
				}
			}
			if(allColumns || columns.contains("productType")){
				if(productType == null || "".equals(productType)){
					woHash.put("productType", nullStr);
				}else{
					woHash.put("productType", productType);
				}
			}
			if(allColumns || columns.contains("createdTime")){
				woHash.put("createdTime", createdTimeStr);
			}
			if(allColumns || columns.contains("updatedTime")){
				woHash.put("updatedTime", updatedTimeStr);
			}
			if(allColumns || columns.contains("createdBy")){
				if(createdBy == null || "".equals(createdBy)){
					woHash.put("createdBy", nullStr);
				}else{
					woHash.put("createdBy", createdBy);
				}
			}
			if(allColumns || columns.contains("firstResponseDueByTime")){
				if(frdueTimeStr == null || "".equals(frdueTimeStr)){
					woHash.put("firstResponseDueByTime", nullStr);
				}else{
					woHash.put("firstResponseDueByTime", frdueTimeStr);
				}
			}
			if(allColumns || columns.contains("isFirstResponseOverDue")){
				woHash.put("isFirstResponseOverDue", isFrOverDueStr);
			}
			if(allColumns || columns.contains("dueByTime")){
				if(dueByTimeStr == null || "".equals(dueByTimeStr)){
					woHash.put("dueByTime", nullStr);
				}else{
					woHash.put("dueByTime", dueByTimeStr);
				}
			}
			if(allColumns || columns.contains("isOverDue")){
				woHash.put("isOverDue", isOverDueStr);
			}
			if(allColumns || columns.contains("isFcr")){
				woHash.put("isFcr", isFcr.toString());
			}
			if(allColumns || columns.contains("respondedTime")){
				if(respondedTimeStr == null || "".equals(respondedTimeStr)){
					woHash.put("respondedTime", nullStr);
				}else{
					woHash.put("respondedTime", respondedTimeStr);
				}
			}
			if(allColumns || columns.contains("timeSpentOnRequest")){
				if(timeSpentOnReqStr == null || "".equals(timeSpentOnReqStr)){
					woHash.put("timeSpentOnRequest", nullStr);
				}else{
					woHash.put("timeSpentOnRequest", timeSpentOnReqStr);
				}
			}
			if(allColumns || columns.contains("completedTime")){
				if(completedTimeStr == null || "".equals(completedTimeStr)){
					woHash.put("completedTime", nullStr);
				}else{
					woHash.put("completedTime", completedTimeStr);
				}
			}
			if(allColumns || columns.contains("hasAttachments")){
				woHash.put("hasAttachments", hasAttachments);
			}
			//get user-defined columns.
			
				Criteria addCrit = new Criteria(Column.getColumn("wof","WORKORDERID"),requestID,QueryConstants.EQUAL);
				Row wofRow=woDO.getRow("wof",addCrit);
				// The field set is fetched per department, so requests in different departments
				// can carry different user-defined keys. The result is read by position: element 1
				// holds the aliases, 3 the column names and 5 the type names, all indexed alike. A
				// size of one or less adds no user-defined fields.
				Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields",departmentID);
				if(udfVector.size() > 1){
					Vector aliasVec = (Vector)udfVector.get(1);
					Vector columnVec = (Vector)udfVector.get(3);
					Vector typeVec = (Vector)udfVector.get(5);
					for(int k=0; k<columnVec.size(); k++){
						String udfName = (String)columnVec.get(k);
						String type = (String)typeVec.get(k);
						String aliasName = (String)aliasVec.get(k);
						Object columnValue = null;
						if(allColumns || columns.contains(aliasName)){
							// With no "wof" row for this request, every selected user-defined
							// field is written as "".
							if(wofRow != null){
								columnValue = wofRow.get(udfName);
							}
							
							String udfValue = "";
							// Any type name containing "Time" is read as a stored long and
							// formatted as a clock time for the user. A missing value becomes "",
							// not null, unlike the fixed fields above.
							if(type.indexOf("Time") != -1 && columnValue != null){
								udfValue = ServiceDeskUtil.getInstance().getTimeAsString(userid,(Long)columnValue,null);
							}
							else{
								udfValue = (columnValue != null) ? columnValue.toString() : "";
							}
							// When the native app header is exactly "true", a second entry keyed
							// by the raw column name is added, holding
							// "aliasName=<alias>,type=<type>". The value itself is always keyed by
							// the alias.
							if(isFromApp!=null && "true".equals(isFromApp)){woHash.put(udfName, "aliasName="+aliasName+",type="+type);}
							woHash.put(aliasName, udfValue);
						}
					}
				}
			

			if(allColumns || columns.contains("contactEmail")){
				if(contactEmail == null || "".equals(contactEmail)){
					woHash.put("contactEmail", nullStr);
				}else{
					woHash.put("contactEmail", contactEmail);
				}
			}
			if(allColumns || columns.contains("phone")){
				if(phone == null || "".equals(phone)){
					woHash.put("phone", nullStr);
				}else{
					woHash.put("phone", phone);
				}
			}
			if(allColumns || columns.contains("mobileNo")){
				if(mobileNo == null || "".equals(mobileNo)){
					woHash.put("mobileNo", nullStr);
				}else{
					woHash.put("mobileNo", mobileNo);
				}
			}
			if(allColumns || columns.contains("secondEmail")){
				if(secondEmail == null || "".equals(secondEmail)){
					woHash.put("secondEmail", nullStr);
				}else{
					woHash.put("secondEmail", secondEmail);
				}
			}
			if(allColumns || columns.contains("jobTitle")){
				if(jobTitle == null || "".equals(jobTitle)){
					woHash.put("jobTitle", nullStr);
				}else{
					woHash.put("jobTitle", jobTitle);
				}
			}
			if(allColumns || columns.contains("account")){
				if(accountName == null || "".equals(accountName)){
					// accountID follows the name: it is null whenever the account name is missing
					// or empty.
					woHash.put("accountID", nullStr);
					woHash.put("account", nullStr);
				}else{
					woHash.put("accountID", accountID.toString());
					woHash.put("account", accountName);
				}
			}
			if(allColumns || columns.contains("subAccount")){
				if(subAccountName == null || "".equals(subAccountName)){
					// subAccountID is null whenever the sub-account name is missing or empty, as
					// with account.
					woHash.put("subAccountID", nullStr);
					woHash.put("subAccount", nullStr);
				}else{
					woHash.put("subAccountID", subAccountID.toString());
					woHash.put("subAccount", subAccountName);
				}
			}	
			if(allColumns || columns.contains("contract")){
				if(contractName == null || "".equals(contractName)){
					// Unlike product and account, contractID is left out entirely when no contract
					// name resolved.
					woHash.put("contract", nullStr);
				}else{
					woHash.put("contract", contractName);
					woHash.put("contractID", contractID.toString());
				}
			}
			if(allColumns || columns.contains("contractNumber")){
				if(contractNumber == null || "".equals(contractNumber)){
					woHash.put("contractNumber", nullStr);
				}else{
					woHash.put("contractNumber", contractNumber);
				}
			}
			if(allColumns || columns.contains("supportPlan")){
				if(supportPlanName == null || "".equals(supportPlanName)){
					woHash.put("supportPlan", nullStr);
				}else{
					woHash.put("supportPlan", supportPlanName);
				}
			}
			if(allColumns || columns.contains("supportPlanType")){
				if(supportPlanTypeName == null || "".equals(supportPlanTypeName)){
					woHash.put("supportPlanType", nullStr);
				}else{
					woHash.put("supportPlanType", supportPlanTypeName);
				}
			}
			if(allColumns || columns.contains("subject")){
				woHash.put("subject", title);
			}

			if(allColumns || columns.contains("description")){
				if(shortDescription == null || "".equals(shortDescription)){
					woHash.put("description", nullStr);
				}else{
					woHash.put("description", shortDescription);
				}
			}
			
			woVector.add(woHash);
		}
		}
		return woVector;
	}


    /**
     * Walks down the criteria tree to a leaf. A leaf on alias "org" and column ORG_ID counts as a
     * sub-account when CustomersUtil returns a parent for its value. The value must be a Long or
     * the cast throws. Any other leaf, or a null value, gives false.
     */
    private static boolean checkIsSubAccount(Criteria crit) throws Exception {

        Criteria right_criteria = crit.getRightCriteria();
        Criteria left_criteria = crit.getLeftCriteria();
        if (left_criteria == null && right_criteria == null) {

            String name = crit.getColumn().getColumnName();
            String tableName = crit.getColumn().getTableAlias();

            if ("org".equals(tableName) && "ORG_ID".equals(name)) {
                Long accID = (Long) crit.getValue();
                if (accID != null) {
                    Long parentAcc = CustomersUtil.getInstance().isSubAccount(accID);
                    return parentAcc != null;
                }
            }
        } else {
            if (left_criteria != null) {
                return checkIsSubAccount(left_criteria);
            } else if (right_criteria != null) {
                return checkIsSubAccount(right_criteria);
            }
        }
        return false;
    }

    public static JSONObject fetchAccountDetails(Criteria crit, Range range) throws Exception {

        // The sub-account check picks which customer query the criteria run against. Both queries
        // get the same criteria and range.
        boolean isSubacc = checkIsSubAccount(crit);
        SelectQuery sq = null;
        if (!isSubacc) {
            sq = getAccountViewSelectQuery(crit, range);
        } else {
            sq = getSubAccountViewSelectQuery(crit, range);
        }

        DataObject accDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        // No column filter, mode or department is passed here, so every account comes back as its
        // full API JSON.
        JSONObject accountVector = fetchAccountDetails(accDO, null, null, null);
        return accountVector;
    }

    public static SelectQuery getAccountViewSelectQuery(Criteria crit, Range range) throws Exception {

        // The given range replaces any range the shared customer query already had.
        SelectQuery sq = AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(crit);
        sq.setRange(range);

        return sq;
    }

    public static SelectQuery getSubAccountViewSelectQuery(Criteria crit, Range range) throws Exception {

        SelectQuery sq = AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(crit);
        sq.setRange(range);

        return sq;
    }

    public static JSONObject fetchAccountDetails(DataObject accDO, Vector columns, String mode, Long departmentID) throws Exception {

        JSONObject accountVector = new JSONObject();
        JSONArray accArr = new JSONArray();
        // These aliases decide which joined rows go into each account's own DataObject. A table
        // joined into the query but missing here is never seen by getAccountJson.
        List tableNames = new ArrayList();
        tableNames.add("org");
        tableNames.add("cust");
        tableNames.add("org_contact");
        tableNames.add("org_post");
        tableNames.add("cinfo");
        tableNames.add("post");
        tableNames.add("ind");
        tableNames.add("tzone");
        tableNames.add("cust_srep");
        tableNames.add("aaauser");
        tableNames.add("SubAccount");
        tableNames.add("dep_acc");
        tableNames.add("cust_fields");
        tableNames.add("Acc_tg");
        tableNames.add("tgdef");
        tableNames.add("gacc_fields");

        // A null or empty DataObject still gives {"account": []}, so callers always find the key.
        if (accDO != null && !accDO.isEmpty()) {
            Iterator itr = accDO.getRows("org");
            while (itr.hasNext()) {
                Row accRow = (Row) itr.next();
                Long accountID = (Long) accRow.get("ORG_ID");
                DataObject indAccDO = accDO.getDataObject(tableNames, accRow);
                JSONObject json = CustomersUtil.getInstance().getAccountJson(accountID, indAccDO, "API", null, departmentID);
                // A null or empty column list returns each account's full JSON unchanged.
                if (columns != null && columns.size() > 0) {
                    // The caller's Vector is changed in place: accountID is appended once and
                    // stays in it for later rows and after the call returns.
                    if (!columns.contains("accountID")) {
                        columns.add("accountID");
                    }
                    JSONObject new_json = new JSONObject();
                    for (int i = 0; i < columns.size(); i++) {
                        String col = (String) columns.get(i);
                        if (json.has(col)) {
                            try {
                                // Every kept value is copied as a string, whatever its type in the
                                // full JSON. If copying one key throws, only that key is left out
                                // and the error is logged; the row is still added.
                                new_json.put(col, json.getString(col));
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Problme in json " + e);
                            }
                        }
                    }
                    accArr.put(new_json);
                } else {
                    accArr.put(json);
                }

            }
        }
        accountVector.put("account", accArr);
        return accountVector;
    }

    public static JSONObject fetchAccountDetails(Long accID) throws Exception {

        return fetchAccountDetails(accID, null);
    }

    public static JSONObject fetchAccountDetails(Long accID, Long departmentID) throws Exception {

        // One record starting at index 0, so at most one account comes back even if the criteria
        // match more.
        Range range = new Range(0, 1);
        Criteria crit = new Criteria(Column.getColumn("org", "ORG_ID"), accID, QueryConstants.EQUAL);
        if (departmentID != null) {
            // With a department given, the account must also be linked to that department through
            // dep_acc.
            crit = crit.and(new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        }
        JSONObject accountVector = fetchAccountDetails(crit, range);
        return accountVector;
    }


    public static JSONObject fetchSolutionDetailsForView(String viewName, Long userID, Long departmentID, Range range,
            Vector columns, String searchText, HttpServletRequest request) throws Exception {
        
        JSONObject solutionVector = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("kb_topics", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        SelectQuery sq = getSolutionViewSelectQuery(crit, range);
        // The view's own criteria are applied after the department filter, then the search is
        // ANDed on top.
        sq = SolutionUtil.getInstance().setSolutionCriteriaForView(viewName, sq, departmentID);
        
        if (searchText != null && !"".equals(searchText.trim())) {
            Criteria searchCrit = SolutionUtil.getInstance().getSolutionSerchCriteria(searchText, departmentID);
            if (searchCrit == null) {
                // A blank search is ignored, but a non-blank search with no usable criteria
                // returns an empty object with no "solution" key at all, not an empty array.
                return solutionVector;
            }
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        }
        // This is the fallback sort handed to the per-user sort setup for the solutions list.
        Column lastUpdColumn = Column.getColumn("sol_info", "LASTUPDATEDTIME", "LastUpdatedTime");
        SortColumn sc = new SortColumn(lastUpdColumn, false);
        sq = setModuleSortOrderForUser(sq, userID, departmentID, "SolutionsListView", sc);
        DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.INFO, "solDO size :::::::::: " + solDO.size("solution"));
        solutionVector = fetchSolutionDetails(solDO, false, columns);
        return solutionVector;
    }

    public static JSONObject fetchSolutionDetails(Criteria crit, Range range, Boolean htmlFormat) throws Exception {

        JSONObject solutionVector = new JSONObject();
        SelectQuery sq = getSolutionViewSelectQuery(crit,range);
        DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        solutionVector = fetchSolutionDetails(solDO, htmlFormat);
        return solutionVector;
    }

    public static SelectQuery getSolutionViewSelectQuery(Criteria crit, Range range) throws Exception {
        // The criteria replace whatever criteria the shared solutions query was built with.
        SelectQuery sq = ServiceDeskUtil.getInstance().getSolutionsSelectQuery();
        sq.setRange(range);
        sq.setCriteria(crit);
        return sq;
    }

    public static JSONObject fetchSolutionDetails(DataObject solDO, Boolean htmlFormat) throws Exception {
        return fetchSolutionDetails(solDO, htmlFormat, null);
    }

    public static JSONObject fetchSolutionDetails(DataObject solDO, Boolean htmlFormat, Vector columns) throws Exception {

        JSONObject solutionVector = new JSONObject();
        JSONArray solArr = new JSONArray();
        // The aliases copied into each solution's own DataObject. A table joined into the query
        // but not listed here is invisible to getSolutionJson.
        List tableNames = new ArrayList();
        tableNames.add("solution");
        tableNames.add("kb_topics");
        tableNames.add("sol_info");
        tableNames.add("sol_crinfo");
        tableNames.add("sol_upinfo");
        tableNames.add("sol_expire");
        tableNames.add("Creator");
        tableNames.add("Updater");
        tableNames.add("Solution_Fields");
        tableNames.add("sol_keywords");
               
        // A null or empty DataObject still gives {"solution": []}.
        if (solDO != null && !solDO.isEmpty()) {
            Iterator itr = solDO.getRows("solution");
            while (itr.hasNext()) {
                Row solRow = (Row) itr.next();
                Long solutionID = (Long) solRow.get("SOLUTIONID");
                Long statusID = (Long) solRow.get("STATUSID");
                DataObject indSolDO = solDO.getDataObject(tableNames, solRow);
                JSONObject json = SolutionUtil.getInstance().getSolutionJson(solutionID, indSolDO, "API", null, htmlFormat);
                // ApprovalStatus is written after getSolutionJson, so it replaces any value that
                // call put under the same key.
                json.put("ApprovalStatus", SolutionUtil.getInstance().getSolutionStatusName(statusID));
                if (columns != null && columns.size() > 0) {
                    // The caller's Vector gains solutionID here and keeps it after the call
                    // returns.
                    if (!columns.contains("solutionID")) {
                        columns.add("solutionID");
                    }
                    JSONObject new_json = new JSONObject();
                    for (int i = 0; i < columns.size(); i++) {
                        String col = (String) columns.get(i);
                        if (json.has(col)) {
                            try {
                                new_json.put(col, json.getString(col));
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Problme in json " + e);
                            }
                        }
                    }
                    solArr.put(new_json);
                } else {
                    solArr.put(json);
                }
            }
        }
        solutionVector.put("solution", solArr);
        return solutionVector;
    }

    public static JSONObject fetchAccountDetailsForView(String viewName, Long userID, Long departmentID, Range range,
            Vector columns, String searchText, String startsWith) throws Exception {

        JSONObject accountVector = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        SelectQuery sq = CustomersUtil.getInstance().getSelectQuery(viewName, crit, null, departmentID);
        if (searchText != null && !"".equals(searchText.trim())) {
            Criteria searchCrit = CustomersUtil.getInstance().getSearchCriteria(searchText, departmentID);
            if (searchCrit == null) {
                // A non-blank search with no usable criteria returns an object with no "account"
                // key. This differs from a query that finds nothing, which yields an empty array.
                return accountVector;
            }
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        } else if (startsWith != null && !"".equals(startsWith)) {
            // The prefix is trimmed before the marker is added: " Ac " becomes "Ac*".
            String keyword = startsWith.trim() + '*';
            Criteria searchCrit = new Criteria(Column.getColumn("org", "NAME"), keyword, QueryConstants.LIKE, false);
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        }
        // The range is set after all criteria are in place, so paging applies to the filtered
        // result.
        sq.setRange(range);
        // The account name is the fallback sort handed to the per-user sort setup for the customer
        // view.
        SortColumn sc = new SortColumn(Column.getColumn("org", "NAME"), true);
        sq = setModuleSortOrderForUser(sq, userID, departmentID, "CustomerView", sc);

        DataObject accDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.INFO, "accDO size :::::::::: " + accDO.size("org"));
        accountVector = fetchAccountDetails(accDO, columns, "listview", departmentID);
        return accountVector;
    }

    public static JSONObject fetchSubAccounts(Long accID, Long parentAccID, Long userID, Long departmentID, Range range,
            Vector columns, String searchText, String startsWith) throws Exception {

        JSONObject accountVector = new JSONObject();
        Criteria crit = null;
        Criteria crit1 = null;
        // Each given filter is ANDed onto the previous ones. With all three null the criteria stay
        // null and go to the sub-customer query as is.
        if (departmentID != null) {
            crit = new Criteria(Column.getColumn("dep_acc", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        }
        if (parentAccID != null) {
            crit1 = new Criteria(Column.getColumn("SubAccount", "PARENTACCOUNTID"), parentAccID, QueryConstants.EQUAL);
            crit = (crit != null) ? crit.and(crit1) : crit1;
        }
        if (accID != null) {
            crit1 = new Criteria(new Column("org", "ORG_ID"), accID, QueryConstants.EQUAL);
            crit = (crit != null) ? crit.and(crit1) : crit1;
        }

        SelectQuery sq = AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(crit);
        if (searchText != null && !"".equals(searchText.trim())) {
            Criteria searchCrit = CustomersUtil.getInstance().getSearchCriteria(searchText, departmentID);
            if (searchCrit == null) {
                return accountVector;
            }
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        } else if (startsWith != null && !"".equals(startsWith)) {
            // Same rule as the account list view: " Ac " becomes "Ac*", and startsWith is used
            // only when searchText is blank.
            String keyword = startsWith.trim() + '*';
            Criteria searchCrit = new Criteria(Column.getColumn("org", "NAME"), keyword, QueryConstants.LIKE, false);
            Criteria sqlCrit = sq.getCriteria();
            if (sqlCrit != null) {
                sqlCrit = sqlCrit.and(searchCrit);
            }
            sq.setCriteria(sqlCrit);
        }
        sq.setRange(range);
        SortColumn sc = new SortColumn(Column.getColumn("org", "NAME"), true);
        sq = setModuleSortOrderForUser(sq, userID, departmentID, "CustomerView", sc);

        DataObject accDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.INFO, "accDO size :::::::::: " + accDO.size("org"));
        accountVector = fetchAccountDetails(accDO, columns, "listview", departmentID);
        return accountVector;
    }

    /**
     * The defaults are 10 records from index 0. count is capped at 100, and a value below 1 falls
     * back to 10. A negative countFrom becomes 0, and an unparsable value keeps its default.
     * Example: count "250", countFrom "-5" gives Range(0, 100); count "abc" gives Range(0, 10).
     */
    public static Range getRangeFromCount(String count, String countFrom) throws Exception {

        int startIndex = 0;
        int numOfObjects = 10;
        // Whitespace-only input counts as absent. Other input is parsed without trimming, so " 20"
        // fails to parse and keeps the default.
        if (count != null && !"".equals(count.trim())) {
            try {
                numOfObjects = Integer.parseInt(count);
                if (numOfObjects > 100) {
                    numOfObjects = 100;
                }
                if (numOfObjects < 1) {
                    numOfObjects = 10;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (countFrom != null && !"".equals(countFrom.trim())) {
            try {
                startIndex = Integer.parseInt(countFrom);
                if (startIndex < 0) {
                    startIndex = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Range range = new Range(startIndex, numOfObjects);
        return range;
    }

    public static Vector fetchAccountProductDetails(Long accID) throws Exception {

        Vector productVector = new Vector();
        // The query reads the product rows for one account, with its organization, component
        // definition and component type joined in.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Customer_Product"));
        Range range = new Range(1, 0);
        sq.setRange(range);
        String[] r1 = {"CUSTOMER_ID"};
        String[] b1 = {"ORG_ID"};
        Join j1 = new Join("Customer_Product", "AaaOrganization", r1, b1, Join.LEFT_JOIN);
        sq.addJoin(j1);
        String[] r2 = {"PRODUCT_ID"};
        String[] b2 = {"COMPONENTID"};
        Join j2 = new Join("Customer_Product", "ComponentDefinition", r2, b2, Join.LEFT_JOIN);
        sq.addJoin(j2);
        String[] r3 = {"COMPONENTTYPEID"};
        String[] b3 = {"COMPONENTTYPEID"};
        Join j3 = new Join("ComponentDefinition", "ComponentType", r3, b3, Join.LEFT_JOIN);
        sq.addJoin(j3);
        sq.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "SOLD_DATE"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "WARRANTY_PERIOD"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "NO_OF_UNITS"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "UNIT_PRICE"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "TAX_RATE"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "DISCOUNT"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "NET_SP"));
        sq.addSelectColumn(Column.getColumn("Customer_Product", "COMMENTS"));
        sq.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        // Only products whose CUSTOMER_ID equals the given account are read.
        Criteria crit = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), accID, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject productDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);

        if (productDO != null && !productDO.isEmpty()) {
            Iterator itr = productDO.getRows("Customer_Product");
            // The account name is read once from the joined organization row and reused for every
            // product row.
            Criteria custCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accID, QueryConstants.EQUAL);
            Row custRow = productDO.getRow("AaaOrganization", custCrit);
            String accountName = (String) custRow.get("NAME");
            while (itr.hasNext()) {
                Row cust_product = (Row) itr.next();
                long soldDate = 0L;
                Integer productID = (Integer) cust_product.get("PRODUCT_ID");
                soldDate = (Long) cust_product.get("SOLD_DATE");
                String soldDateStr = ServiceDeskUtil.getInstance().getTimeAsString(null, soldDate, null);
                Integer warranty = (Integer) cust_product.get("WARRANTY_PERIOD");
                Double noOfUnits = (Double) cust_product.get("NO_OF_UNITS");
                Double unitPrice = (Double) cust_product.get("UNIT_PRICE");
                Double taxRate = (Double) cust_product.get("TAX_RATE");
                Double discount = (Double) cust_product.get("DISCOUNT");
                Double netPrice = (Double) cust_product.get("NET_SP");
                String comments = (String) cust_product.get("COMMENTS");

                Criteria productCrit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, QueryConstants.EQUAL);
                Row productRow = productDO.getRow("ComponentDefinition", productCrit);
                String productName = (String) productRow.get("COMPONENTNAME");
                Integer productTypeID = (Integer) productRow.get("COMPONENTTYPEID");
                String partNo = (String) productRow.get("PARTNO");
                String productTypeName = null;
                // The type name stays null when the product has no type ID or no matching type
                // row.
                if (productTypeID != null) {
                    Criteria productTypeCrit = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeID, QueryConstants.EQUAL);
                    Row productTypeRow = productDO.getRow("ComponentType", productTypeCrit);
                    if (productTypeRow != null) {
                        productTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
                    }
                }
                // Every key is always present. Missing or empty values are stored as null, and all
                // values except null are stored as strings.
                HashMap productHash = new HashMap();
                String nullStr = null;
                productHash.put("accountID", accID.toString());
                if (accountName != null && !"".equals(accountName)) {
                    productHash.put("accountName", accountName);
                } else {
                    productHash.put("accountName", nullStr);
                }
                if (productID != null && !"".equals(productID)) {
                    productHash.put("productID", productID.toString());
                } else {
                    productHash.put("productID", nullStr);
                }
                if (productName != null && !"".equals(productName)) {
                    productHash.put("productName", productName);
                } else {
                    productHash.put("productName", nullStr);
                }
                if (partNo != null && !"".equals(partNo)) {
                    productHash.put("partNo", partNo);
                } else {
                    productHash.put("partNo", nullStr);
                }
                if (productTypeName != null && !"".equals(productTypeName)) {
                    productHash.put("productTypeName", productTypeName);
                } else {
                    productHash.put("productTypeName", nullStr);
                }
                if (soldDateStr != null && !"".equals(soldDateStr)) {
                    productHash.put("dateOfSale", soldDateStr);
                } else {
                    productHash.put("dateOfSale", nullStr);
                }
                if (warranty != null && !"".equals(warranty)) {
                    productHash.put("warrantyPeriod", warranty.toString());
                } else {
                    productHash.put("warrantyPeriod", nullStr);
                }
                if (noOfUnits != null && !"".equals(noOfUnits)) {
                    productHash.put("noOfUnits", noOfUnits.toString());
                } else {
                    productHash.put("noOfUnits", nullStr);
                }
                if (unitPrice != null && !"".equals(unitPrice)) {
                    productHash.put("unitPrice", unitPrice.toString());
                } else {
                    productHash.put("unitPrice", nullStr);
                }
                if (discount != null && !"".equals(discount)) {
                    productHash.put("discount", discount.toString());
                } else {
                    productHash.put("discount", nullStr);
                }
                if (taxRate != null && !"".equals(taxRate)) {
                    productHash.put("taxRate", taxRate.toString());
                } else {
                    productHash.put("taxRate", nullStr);
                }
                if (netPrice != null && !"".equals(netPrice)) {
                    productHash.put("netPrice", netPrice.toString());
                } else {
                    productHash.put("netPrice", nullStr);
                }
                if (comments != null && !"".equals(comments)) {
                    productHash.put("comments", comments);
                } else {
                    productHash.put("comments", nullStr);
                }
                productVector.add(productHash);
            }
        }
        return productVector;
    }
    
    /**
     * Returns null when no organization has this id, which the callers here also treat as no match
     * for the other single-value lookups.
     */
    public static String getAccountName(Long accountID) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accountID,
                QueryConstants.EQUAL);
        String accName = (String) DBUtilities.getInstance().getResultObject("AaaOrganization", acccrit, "NAME");
        return accName;
    }
    
    /**
     * Null when the work order has no row for this id.
     */
    public static Long getDepartmentIDForRequest(Long requestID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, QueryConstants.EQUAL);
        Long departmentID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", crit, "DEPARTMENTID");
        return departmentID;
    }
    
    public static boolean checkRequestID(Long requestID) throws Exception {
        // Defaults isparent to true, so only parent requests are accepted.
        return checkRequestID(requestID, true);
    }

    public static boolean checkRequestID(Long requestID, Boolean isparent) throws Exception {
        Criteria requestcrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID,
                QueryConstants.EQUAL);
        // A null isparent drops the ISPARENT condition, so any work order with this id passes;
        // true or false limits the match to that value.
        if (isparent != null) {
            Criteria requestcrit1 = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), isparent,
                    QueryConstants.EQUAL);
            requestcrit = requestcrit.and(requestcrit1);
        }
        Long reqID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", requestcrit, "WORKORDERID");
        if (reqID == null) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean checkTimeEntryID(Long timeEnryID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("RequestCharges"));
        Join j1 = new Join("RequestCharges", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                Join.LEFT_JOIN);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        Criteria tmcrit = new Criteria(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), timeEnryID,
                QueryConstants.EQUAL);
        sql.setCriteria(tmcrit);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        // A charge whose result has no WorkOrder row counts as not found, so the ISPARENT read
        // below always has a WorkOrder row to read.
        if (woDO.isEmpty() || !woDO.containsTable("WorkOrder")) {
            return false;
        }
        Row woRow = woDO.getRow("WorkOrder");
        Boolean isParent = (Boolean) woRow.get("ISPARENT");
        // Only a charge on a parent request passes; a charge that exists on a non-parent work
        // order still returns false.
        if (!isParent) {
            return false;
        }
        return true;
    }
    
    public static boolean checkNoteID(Long noteID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Notes"));
        Join j1 = new Join("Notes", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                Join.LEFT_JOIN);
        sql.addJoin(j1);
        sql.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        Criteria notecrit = new Criteria(Column.getColumn("Notes", "NOTESID"), noteID, QueryConstants.EQUAL);
        sql.setCriteria(notecrit);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        // Same rule as for time entries: a note whose result has no WorkOrder row is treated as
        // unknown.
        if (woDO.isEmpty() || !woDO.containsTable("WorkOrder")) {
            return false;
        }
        Row woRow = woDO.getRow("WorkOrder");
        Boolean isParent = (Boolean) woRow.get("ISPARENT");
        // A note that exists on a non-parent work order is rejected.
        if (!isParent) {
            return false;
        }
        return true;
    }
    
    /**
     * Looks up the user through DepartmentUser rows with USERTYPE "Contact", and with the given
     * SDUser STATUS unless it is null, and returns the raw result; callers decide what an empty
     * result means.
     */
    public static DataObject contactDOtoCheckID(Long contactID, String status) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("SDUser"));
        String[] r1 = { "USERID" };
        String[] b1 = { "USERID" };
        Join j1 = new Join("SDUser", "DepartmentUser", r1, b1, Join.LEFT_JOIN);
        sq.addJoin(j1);
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERTYPE"));
        Criteria contactcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), contactID,
                QueryConstants.EQUAL);
        Criteria contactcrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact",
                QueryConstants.EQUAL);
        Criteria contactcrit4 = contactcrit1.and(contactcrit2);
        if (status != null) {
            Criteria contactcrit3 = new Criteria(Column.getColumn("SDUser", "STATUS"), status, QueryConstants.EQUAL);
            contactcrit4 = contactcrit4.and(contactcrit3);
        }
        sq.setCriteria(contactcrit4);
        DataObject contactDo = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        return contactDo;
    }

    public static boolean checkContactID(Long contactID) throws Exception {
        // Passes the fixed status "ACTIVE".
        return checkContactID(contactID, "ACTIVE");
    }

    public static boolean checkContactID(Long contactID, String status) throws Exception {
        DataObject contactDo = contactDOtoCheckID(contactID, status);
        // False when nothing matched or the result has no SDUser row, so the id must have both an
        // SDUser row and a DepartmentUser row of type Contact.
        if (contactDo.isEmpty() || (!contactDo.isEmpty() && !contactDo.containsTable("SDUser"))) {
            return false;
        }
        return true;
    }
    
    /**
     * True only when a DepartmentUser row of type Contact for this user also meets the condition
     * built from the whole deptids array.
     */
    public static boolean checkContactDeptID(Long contactID, Long[] deptids) throws Exception {
        Criteria contactcrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), contactID,
                QueryConstants.EQUAL);
        Criteria contactcrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptids,
                QueryConstants.IN);
        Criteria contactcrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact",
                QueryConstants.EQUAL);
        Criteria contactcrit3 = contactcrit.and(contactcrit1);
        Criteria contactcrit4 = contactcrit3.and(contactcrit2);
        Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", contactcrit4,
                "DEPARTMENTUSERID");
        if (deptUserID == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Resolves an account name to its ORG_ID. Null means no account has that name, so one call
     * both checks and looks up.
     */
    public static Long checkAccount(String account) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("AaaOrganization", "NAME"), account, QueryConstants.EQUAL,
                false);
        Long accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", acccrit, "ORG_ID");
        return accID;
    }
    
    /**
     * Returns accountID itself when the organization exists, otherwise null.
     */
    public static Long checkAccountID(Long accountID) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accountID, QueryConstants.EQUAL);
        Long accID = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", acccrit, "ORG_ID");
        return accID;
    }
    
    /**
     * The result is never null, only true or false.
     */
    public static Boolean checkAccountINDept(Long accID, Long[] deptids) throws Exception {
        Criteria acccrit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID,
                QueryConstants.EQUAL);
        acccrit = acccrit.and(
                new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptids, QueryConstants.IN));
        Long deptaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", acccrit,
                "DEPARTMENT_ACCOUNTID");
        if (deptaccID != null) {
            return true;
        }
        return false;
    }
    
    public static Long checkIndustry(String industry) throws Exception {
        Criteria industrycrit = new Criteria(Column.getColumn("Industry_Definition", "INDUSTRY_NAME"), industry,
                QueryConstants.EQUAL, false);
        Long industryID = (Long) DBUtilities.getInstance().getResultObject("Industry_Definition", industrycrit,
                "INDUSTRY_ID");
        return industryID;
    }

    public static Long checkTimeZone(String timeZone) throws Exception {
        // The pattern wraps the input in asterisks, so "Pacific" becomes "*Pacific*" for the
        // second condition.
        String keyword = "*" + timeZone + "*";
        Criteria timeZonecrit = new Criteria(Column.getColumn("TimeZone_Definition", "TIMEZONE_NAME"), timeZone,
                QueryConstants.EQUAL, false);
        // Either the exact-name condition or the pattern condition can supply the row; null comes
        // back when neither matches.
        timeZonecrit = timeZonecrit.or(new Criteria(Column.getColumn("TimeZone_Definition", "TIMEZONE_NAME"), keyword,
                QueryConstants.LIKE, false));
        Long timeZoneID = (Long) DBUtilities.getInstance().getResultObject("TimeZone_Definition", timeZonecrit,
                "TIMEZONE_ID");
        return timeZoneID;
    }
    
    /**
     * Returns all charges of the request, with no single-charge filter.
     */
    public static DataObject getAllTimeEntryForRequest(Long requestID) throws Exception {
        return getAllTimeEntryForRequest(requestID, null);
    }
    
    /**
     * A null requestCostID returns every charge of the request. A value narrows the result to that
     * one charge, which must still belong to requestID.
     */
    public static DataObject getAllTimeEntryForRequest(Long requestID, Long requestCostID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestCharges"));
        String[] r1 = { "WORKORDERID" };
        String[] b1 = { "WORKORDERID" };
        Join j1 = new Join("RequestCharges", "WorkOrder", r1, b1, Join.LEFT_JOIN);
        sq.addJoin(j1);
        String[] r2 = { "WORKORDERID" };
        String[] b2 = { "WORKORDERID" };
        Join j2 = new Join("WorkOrder", "WorkOrder_ServiceCTR", r2, b2, Join.LEFT_JOIN);
        sq.addJoin(j2);
        String[] r3 = { "CONTRACTID" };
        String[] b3 = { "CONTRACTID" };
        Join j3 = new Join("WorkOrder_ServiceCTR", "ServiceCTR", r3, b3, Join.LEFT_JOIN);
        sq.addJoin(j3);
        String[] r4 = { "SUPPORTPLAN_ID" };
        String[] b4 = { "SUPPORTPLAN_ID" };
        Join j4 = new Join("ServiceCTR", "SupportPlanDefinition", r4, b4, Join.LEFT_JOIN);
        sq.addJoin(j4);
        String[] r5 = { "SUPPORTPLANTYPEID" };
        String[] b5 = { "SUPPORTPLANTYPEID" };
        Join j5 = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition", r5, b5, Join.LEFT_JOIN);
        sq.addJoin(j5);
        String[] r6 = { "RATETYPEID" };
        String[] b6 = { "RATETYPEID" };
        Join j6 = new Join("RequestCharges", "RateTypeDefinition", r6, b6, Join.LEFT_JOIN);
        sq.addJoin(j6);
        String[] r7 = { "REQUESTCHARGETYPEID" };
        String[] b7 = { "REQUESTCHARGETYPEID" };
        Join j7 = new Join("RequestCharges", "RequestChargeType", r7, b7, Join.LEFT_JOIN);
        sq.addJoin(j7);
        String[] r8 = { "REQUESTCHARGEID" };
        String[] b8 = { "REQUESTCHARGEID" };
        Join j8 = new Join("RequestCharges", "RCTechnicianIDs", r8, b8, Join.LEFT_JOIN);
        sq.addJoin(j8);
        String[] r9 = { "TECHNICIANID" };
        String[] b9 = { "USER_ID" };
        // Technician ids join to AaaUser.USER_ID, the only join here whose two column names
        // differ.
        Join j9 = new Join("RCTechnicianIDs", "AaaUser", r9, b9, Join.LEFT_JOIN);
        sq.addJoin(j9);
        // The key columns of every joined table are selected along with its data. Dropping one
        // leaves that table's rows without the value that ties them to RequestCharges.
        sq.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "OWNERID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGETYPEID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "HH2COMPLETEREQUEST"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "MM2COMPLETEREQUEST"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "AMOUNT"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "DATETIME"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "EXECUTEDTIME"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "ADDCOST"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "RATETYPEID"));
        sq.addSelectColumn(Column.getColumn("RequestCharges", "CHARGETYPE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_ServiceCTR", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_ServiceCTR", "CONTRACTID"));
        sq.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
        sq.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
        sq.addSelectColumn(Column.getColumn("ServiceCTR", "SUPPORTPLAN_ID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));
        sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANTYPEID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));
        sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));
        sq.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"));
        sq.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPENAME"));
        sq.addSelectColumn(Column.getColumn("RateTypeDefinition", "RATETYPEID"));
        sq.addSelectColumn(Column.getColumn("RateTypeDefinition", "RATETYPENAME"));
        sq.addSelectColumn(Column.getColumn("RCTechnicianIDs", "REQUESTCHARGEID"));
        sq.addSelectColumn(Column.getColumn("RCTechnicianIDs", "TECHNICIANID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        Criteria crit = new Criteria(Column.getColumn("RequestCharges", "WORKORDERID"), requestID, QueryConstants.EQUAL);
        if (requestCostID != null) {
            crit = crit.and(
                    new Criteria(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), requestCostID,
                            QueryConstants.EQUAL));
        }
        sq.setCriteria(crit);
        // The result rows are ordered by REQUESTCHARGEID.
        SortColumn sc = new SortColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), false);
        sq.addSortColumn(sc);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        return woDO;
    }
    
    public static HashMap fetchRequestTimeEntryDetails( DataObject woDO, boolean htmlFormat)
			throws Exception {
		// Delegates with null as the second and fourth arguments.
		return fetchRequestTimeEntryDetails( woDO, null, htmlFormat,null);
	}

    public static HashMap fetchRequestTimeEntryDetails(DataObject woDO, Long requestCostID, boolean htmlFormat, Long userId) throws Exception
	{

		HashMap requestTimeEntryHash = new HashMap();

		HashMap contractValueHash = new HashMap();
		HashMap timeEntryHash = new HashMap();
		HashMap totalCostValueHash = new HashMap();

		// A null or empty object yields an empty map with none of the "total", "timeEntries" or
		// "contractDetails" keys.
		if(woDO==null || woDO.isEmpty()){	
			return requestTimeEntryHash;
		}

		Long contractID = null;
		String nullStr  = null;
		// Every lookup below is tied to the work order of the first RequestCharges row.
		Long requestID = (Long) woDO.getFirstValue("RequestCharges" , "WORKORDERID");

		Long departmentID = null;
		Criteria wodeptCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, QueryConstants.EQUAL);
		Row wodeptRow = woDO.getRow("WorkOrder", wodeptCrit);
		if(wodeptRow != null){
			departmentID = (Long) wodeptRow.get("DEPARTMENTID");
		}

		Double totalCost = null;
		long totalTimeSpent = 0;
		Hashtable cost_hash = new Hashtable();
		Long supportPlanTypeID = null;
		String costStr = "SupportRepCostperhour";
		// Contract rates are used only when the contract table is loaded and the request has a
		// contract row. In every other case the department's technician costs are used.
		if(woDO.containsTable("WorkOrder_ServiceCTR")){
			Criteria wocontractCrit = new Criteria(Column.getColumn("WorkOrder_ServiceCTR", "WORKORDERID"), requestID, QueryConstants.EQUAL);
			Row wocontractRow = woDO.getRow("WorkOrder_ServiceCTR", wocontractCrit);
			if(wocontractRow != null) {
				contractID = (Long) wocontractRow.get("CONTRACTID");
			}

			String contractName = null; String contractNumber = null; Long supportPlanID = null;
			Double contractcostperhour = null; Double costperincident = null;
			String contractcostperhourst = null; String costperincidentst = null;
			String supportPlanName  = null; String supportPlanTypeName  = null;
			if(contractID != null){
				Criteria contractCrit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
				Row contractRow = woDO.getRow("ServiceCTR", contractCrit);
				if(contractRow != null) {
					contractName = (String) contractRow.get("CONTRACTNAME");
					contractNumber = (String) contractRow.get("CONTRACTNUMBER");
					supportPlanID = (Long) contractRow.get("SUPPORTPLAN_ID");
				}
				if(supportPlanID != null){
					Criteria supportPlanCrit = new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supportPlanID, QueryConstants.EQUAL);
					Row supportPlanRow = woDO.getRow("SupportPlanDefinition", supportPlanCrit);
					if(supportPlanRow != null) {
						supportPlanName = (String) supportPlanRow.get("SUPPORTPLANNAME");
						supportPlanTypeID = (Long) supportPlanRow.get("SUPPORTPLANTYPEID");
					}
					
				}
				if(supportPlanTypeID != null){
					Criteria supportPlanTypeCrit = new Criteria(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"), supportPlanTypeID, QueryConstants.EQUAL);
					Row supportPlanTypeRow = woDO.getRow("SupportPlanTypeDefinition", supportPlanTypeCrit);
					if(supportPlanTypeRow != null) {
						supportPlanTypeName = (String) supportPlanTypeRow.get("SUPPORTPLANTYPENAME");
					}
					
				}
				// The plan type decides the key under which each entry's rate is stored: 2 gives
				// "CostPerIncident", 1 gives "CostPerHour", and any other type or no contract
				// keeps "SupportRepCostperhour".
				if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") && supportPlanTypeID.longValue() == 2){
					costStr = "CostPerIncident";
				}
				if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") && supportPlanTypeID.longValue() == 1){
					costStr = "CostPerHour";
				}
				
				if(supportPlanName != null && !"".equals(supportPlanName)){
					contractValueHash.put("supportPlan",supportPlanName);
					// The plan type name may be stored as null when its row is absent.
					contractValueHash.put("supportPlanTypeName",supportPlanTypeName);
				}
				if(contractNumber != null && !"".equals(contractNumber)){
					contractValueHash.put("contractNumber",contractNumber);
				}
				if(contractName != null && !"".equals(contractName)){
					contractValueHash.put("contract",contractName);
					// The contract ID is exposed only together with a non-empty contract name.
					contractValueHash.put("contractID",contractID.toString());
				}
				ServiceContractUtil ctrUtil = ServiceContractUtil.getInstance();
				Long contractInfoID = ctrUtil.getContractInfoForRequest(new Long((long)contractID));
				if(contractInfoID!=null){
					Hashtable rateType = ctrUtil.getRateTypes(contractInfoID,null);
					cost_hash = (Hashtable) rateType.get("rateTypeCost");
				}
			}
			else{
				cost_hash = WorkOrderUtil.getInstance().getAllTechniciansCost(departmentID);
			}
		}
		else{
			cost_hash = WorkOrderUtil.getInstance().getAllTechniciansCost(departmentID);
		}


		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("TimeEntry_Fields", departmentID);
		Vector timeEntryVector = new Vector();
		Iterator itr = woDO.getRows("RequestCharges");
		while(itr.hasNext())
		{
			long timespentms = 0;
			long executedTime = 0;
			Row woRow = (Row) itr.next();
			Long reChargeID = (Long) woRow.get("REQUESTCHARGEID");
			logger.log(Level.INFO, "reChargeID : {0}", reChargeID);
			Long reChargeTypeID = (Long) woRow.get("REQUESTCHARGETYPEID");
			Long ownerID = (Long) woRow.get("OWNERID");
			String ownerName = null;
			// A failed user lookup leaves "createdBy" null instead of failing the whole request.
			try{
				ownerName = ServiceDeskUtil.getInstance().getUserName(ownerID);
			}
			catch(Exception e){
				//throw away
			}
			String htmldescription = (String) woRow.get("DESCRIPTION");
			String description = htmldescription;
			if(!htmlFormat){
				description = ServiceDeskUtil.getInstance().getText(htmldescription);
			}
			// MM2COMPLETEREQUEST is in milliseconds and must be non-null to unbox. For example,
			// 5,400,000 ms is 5400 s, or 90 min, giving hours "1" and minutes "30". 540,000 ms
			// gives "0" and "09".
			timespentms = (Long) woRow.get("MM2COMPLETEREQUEST");
			totalTimeSpent += timespentms;
			long timespentsec = timespentms/1000;
			long timespentmin = timespentsec/60;
			long timespenthours = timespentmin/60;
			timespentmin = timespentmin%60;
			String hoursTimeSpent = ""+timespenthours;
			String minsTimeSpent = null;
			if(timespentmin < 10){
				minsTimeSpent = "0"+timespentmin;
			}
			else{
				minsTimeSpent = ""+timespentmin;
			}
			executedTime = (Long) woRow.get("EXECUTEDTIME");
			String executedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userId,executedTime,null);
			Double addCost = (Double) woRow.get("ADDCOST");
			Double cost = (Double) woRow.get("AMOUNT");
			String chargeType = (String) woRow.get("CHARGETYPE");
			String coststr = null; String addcoststr = null;
			if(addCost != null){
				addcoststr = addCost.toString();
			}
			if(cost != null){
				coststr = cost.toString();
			}
			// totalCost stays null until the first non-null amount, and null amounts are skipped.
			// If every amount is null, "totalCost" is null.
			if(totalCost != null){
				if(cost != null){
					totalCost = totalCost + cost;
				}
			}
			else{
				totalCost = cost;
			}
			String supportRepName = null;
			Long supportRepID = null;
			Criteria techCrit = new Criteria(Column.getColumn("RCTechnicianIDs", "REQUESTCHARGEID"), reChargeID, QueryConstants.EQUAL);
			Row techRow = woDO.getRow("RCTechnicianIDs", techCrit);
			if(techRow != null) {
				supportRepID = (Long) techRow.get("TECHNICIANID");
				Criteria aaauserCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), supportRepID, QueryConstants.EQUAL);
				Row aaauserRow = woDO.getRow("AaaUser", aaauserCrit);
				if(aaauserRow != null) {
					supportRepName = (String) aaauserRow.get("FIRST_NAME");
				}
			}
			String reChargeTypeName = null;
			Criteria reqChargeTypeCrit = new Criteria(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"), reChargeTypeID, QueryConstants.EQUAL);
			Row reqChargeTypeRow = woDO.getRow("RequestChargeType", reqChargeTypeCrit);
			if(reqChargeTypeRow != null) {
				reChargeTypeName = (String) reqChargeTypeRow.get("REQUESTCHARGETYPENAME");
			}
			String rateTypeName = null;
			Long rateTypeID = (Long) woRow.get("RATETYPEID");
			if(rateTypeID != null){
				Criteria rateTypeCrit = new Criteria(Column.getColumn("RateTypeDefinition", "RATETYPEID"), rateTypeID, QueryConstants.EQUAL);
				Row rateTypeRow = woDO.getRow("RateTypeDefinition", rateTypeCrit);
				if(rateTypeRow != null) {
					rateTypeName = (String) rateTypeRow.get("RATETYPENAME");
					try{
						// The stored rate type name is used as a key into an en_US bundle. If the
						// lookup throws, the raw name is kept.
						SDResourceBundle bnd = new SDResourceBundle(new Locale("en","US"));
						rateTypeName = bnd.getString(rateTypeName);
					}
					catch(Exception e){
						//throw away
					}
					
				}
			}
			

			// With no requestCostID every charge is listed. Otherwise only the charge with that ID
			// is kept. The skip happens after time and cost are added to the totals, so "total"
			// always covers every charge of the request.
			if(requestCostID!=null && (requestCostID==null || !requestCostID.equals(reChargeID))){
				continue;
			}

			HashMap timeEntryValueHash = new HashMap();
			// A charge with no technician first name is left out of the list but still counts
			// toward the totals above.
			if(supportRepName != null && !"".equals(supportRepName))
			{
				String teCost = "0.0";
				if(contractID!=null)
				{
					if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") 
						&& (supportPlanTypeID.longValue() == 2 || supportPlanTypeID.longValue() == 1))
					{
						// Under a contract, cost_hash is keyed by rate type ID and holds Double
						// rates. It stays empty when no contract info is found, so the rate falls
						// back to "0.0".
						Double tecost = (Double)cost_hash.get(rateTypeID);
						if(tecost!= null)
						{
							teCost = tecost.toString();
						}
					}
				}
				else
				{
					// Without a contract, cost_hash comes from the department's technician costs,
					// keyed by the technician ID as a String and holding String values.
					teCost = (String)cost_hash.get(supportRepID.toString());
				}
				// A missing rate is reported as "0.0", never null.
				teCost = (teCost == null)?teCost="0.0":teCost;

				timeEntryValueHash.put("timeEntryID", reChargeID.toString());
				timeEntryValueHash.put(costStr, teCost);
				timeEntryValueHash.put("supportrep", supportRepName);
				if(reChargeTypeName != null && !"".equals(reChargeTypeName)){
					timeEntryValueHash.put("timeEntryType", reChargeTypeName);
				}
				else{
					timeEntryValueHash.put("timeEntryType", nullStr);
				}
				if(executedTimeStr != null && !"".equals(executedTimeStr)){
					timeEntryValueHash.put("executedTime", executedTimeStr);
				}
				else{
					timeEntryValueHash.put("executedTime", nullStr);
				}
				if(hoursTimeSpent != null && !"".equals(hoursTimeSpent)){
					timeEntryValueHash.put("hoursTakenToResolve", hoursTimeSpent);
				}
				else{
					timeEntryValueHash.put("hoursTakenToResolve", nullStr);
				}
				if(minsTimeSpent != null && !"".equals(minsTimeSpent)){
					timeEntryValueHash.put("minutesTakenToResolve", minsTimeSpent);
				}
				else{
					timeEntryValueHash.put("minutesTakenToResolve", nullStr);
				}
				if(addcoststr != null && !"".equals(addcoststr)){
					timeEntryValueHash.put("additionalCost", addcoststr);
				}
				else{
					timeEntryValueHash.put("additionalCost", nullStr);
				}
				if(coststr != null && !"".equals(coststr)){
					timeEntryValueHash.put("cost", coststr);
				}
				else{
					timeEntryValueHash.put("cost", nullStr);
				}
				if(ownerName != null && !"".equals(ownerName)){
					timeEntryValueHash.put("createdBy", ownerName);
				}
				else{
					timeEntryValueHash.put("createdBy", nullStr);
				}

				if(chargeType != null && !"".equals(chargeType)){
					timeEntryValueHash.put("chargeType", chargeType);
				}

				if(rateTypeName != null && !"".equals(rateTypeName)){
					timeEntryValueHash.put("rateType", rateTypeName);
				}
				else{
					timeEntryValueHash.put("rateType", nullStr);
				}
				// User-defined fields are copied only when more than one field is defined. Their
				// names become extra keys in the entry and can overwrite the fixed keys.
				if(udfVector.size()>1){
					TreeMap udfTreeMap = new TreeMap(new CompareImpl());
					udfTreeMap = ServiceDeskUtil.getInstance().getUDFColumValues("TimeEntry_Fields",udfVector,reChargeID);
					Set setudf = udfTreeMap.entrySet();
					Iterator it = setudf.iterator();
					for (int k = 0; k < udfTreeMap.size(); k++) {
						Map.Entry entry = (Map.Entry) it.next();
						String udfName = (String)entry.getKey();
						String udfValue = (String)entry.getValue();
						timeEntryValueHash.put(udfName, udfValue);
					}
				}
				if(description != null && !"".equals(description)){
					timeEntryValueHash.put("description", description);
				}
				else{
					timeEntryValueHash.put("description", nullStr);
				}

				timeEntryVector.add(timeEntryValueHash);
			}

		}
		timeEntryHash.put("timeentry",timeEntryVector);

		// Same split as for each entry, applied to the summed milliseconds. Hours are not capped,
		// so 25 h 5 min gives "25" and "05".
		long totalTimeSpentsec = totalTimeSpent/1000;
		long totalTimeSpentmin = totalTimeSpentsec/60;
		long totalTimeSpenthours = totalTimeSpentmin/60;
		totalTimeSpentmin = totalTimeSpentmin%60;
		String hoursTotalTimeSpent = ""+totalTimeSpenthours;
		String minsTotalTimeSpent = null;
		if(totalTimeSpentmin < 10){
			minsTotalTimeSpent = "0"+totalTimeSpentmin;
		}
		else{
			minsTotalTimeSpent = ""+totalTimeSpentmin;
		}
		String totalCoststr = null;
		if(totalCost != null){
			totalCoststr = totalCost.toString();
		}
		if(hoursTotalTimeSpent != null && !"".equals(hoursTotalTimeSpent)){
			totalCostValueHash.put("totalHoursTakenToResolve", hoursTotalTimeSpent);
		}
		else{
			totalCostValueHash.put("totalHoursTakenToResolve", nullStr);
		}
		if(minsTotalTimeSpent != null && !"".equals(minsTotalTimeSpent)){
			totalCostValueHash.put("totalMinutesTakenToResolve", minsTotalTimeSpent);
		}
		else{
			totalCostValueHash.put("totalMinutesTakenToResolve", nullStr);
		}
		
		if(totalCoststr != null && !"".equals(totalCoststr)){
			totalCostValueHash.put("totalCost", totalCoststr);
		}
		else{
			totalCostValueHash.put("totalCost", nullStr);
		}

		// "total" and "timeEntries" are always added, since both maps are filled above.
		// "contractDetails" is added only when some contract field was found.
		if(totalCostValueHash != null && totalCostValueHash.size() > 0){
			requestTimeEntryHash.put("total",totalCostValueHash);
		}
		if(timeEntryHash != null && timeEntryHash.size() > 0){
			requestTimeEntryHash.put("timeEntries",timeEntryHash);
		}
		if(contractValueHash != null && contractValueHash.size() > 0){
			requestTimeEntryHash.put("contractDetails",contractValueHash);
		}

		return requestTimeEntryHash;

	}
    	/**
    	 * True when at least one note exists for the request.
    	 */
    	public static boolean checkNotesForRequest(Long requestID) throws Exception {
		Criteria notescrit = new Criteria(Column.getColumn("Notes", "WORKORDERID"), requestID , QueryConstants.EQUAL );
		Long noteID = (Long)DBUtilities.getInstance().getResultObject("Notes",notescrit,"NOTESID");
		if(noteID == null){
			return false;
		}
		return true;
	}

	public static Long getWorkOderIDForNote(Long noteID) throws Exception {
		Criteria notescrit = new Criteria(Column.getColumn("Notes", "NOTESID"), noteID , QueryConstants.EQUAL );
		Long requestID = (Long)DBUtilities.getInstance().getResultObject("Notes",notescrit,"WORKORDERID");
		return requestID;
	}

	public static HashMap fetchRequestNotesDetails(Long woID,boolean htmlFormat, Long userId, Long deptId) throws Exception {
		return fetchRequestNotesDetails(woID, null, htmlFormat, userId, deptId);
	}

	/**
	 * woID must be non-null. A noteId narrows the result to that single note. When nothing
	 * matches, the map still carries "requestDetails" and an empty "note" list.
	 */
	public static HashMap fetchRequestNotesDetails(Long woID, Long noteId, boolean htmlFormat, Long userId, Long deptId) throws Exception {
		  
		  	HashMap requestNotesHash = new HashMap();
			HashMap requestDetailsHash = new HashMap();
			HashMap notesHash = new HashMap();
			Vector notesVector = new Vector();

			Criteria notescrit = new Criteria(Column.getColumn("Notes", "WORKORDERID"), woID, QueryConstants.EQUAL);
			if(noteId != null) {
				notescrit = notescrit.and(new Criteria(Column.getColumn("Notes", "NOTESID"), noteId, QueryConstants.EQUAL));
			}
			DataObject noteDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Notes", notescrit);

			requestDetailsHash.put("requestID",woID.toString());

			if(noteDO != null && !noteDO.isEmpty()){

				Iterator it = noteDO.getRows("Notes");
				while(it.hasNext()){
					Row row = (Row)it.next();
					
					Long noteAddedUserId = (Long)row.get("USERID");

					HashMap noteHash = getNoteHash(row,htmlFormat);
					notesVector.add(noteHash);

				}
			}

			notesHash.put("note",notesVector);
			requestNotesHash.put("requestDetails",requestDetailsHash);
			requestNotesHash.put("notes",notesHash);
			return requestNotesHash;
	}

	public static HashMap getNoteHash(Row row, boolean htmlFormat) throws Exception{

		StringUtil strUtil = StringUtil.getInstance();
		Long noteID = (Long)row.get("NOTESID");
		logger.log(Level.INFO, "noteID "+noteID);
		Long userID = (Long)row.get("USERID");
		Long time = (Long)row.get("NOTESDATE");
		// Formatted with no user, unlike charge times, which use the caller's user ID.
		String createdTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(null,time,null);
			String htmlNotesText = (String)row.get("NOTESTEXT");
		
		// Line breaks become <br> before the optional plain-text conversion, so both output forms
		// start from the same markup.
		htmlNotesText = strUtil.replaceSomeString(htmlNotesText,"\n","<br>");
		
		htmlNotesText = strUtil.replaceSomeString(htmlNotesText,"&lt;BR&gt;","<br>");
		String notesText = htmlNotesText;
		if(!htmlFormat){
			notesText = ServiceDeskUtil.getInstance().getText(htmlNotesText);
		}
		// ISPUBLIC must be non-null, and it is returned as its string form.
		String isPublic = row.get("ISPUBLIC").toString();

		String userName = userName = ServiceDeskUtil.getInstance().getUserName(userID);

		HashMap noteHash = new HashMap();
		noteHash.put("noteID",noteID.toString());
		if(userName != null && !"".equals(userName)){
			noteHash.put("createrName",userName);
		}
		if(createdTimeStr != null && !"".equals(createdTimeStr)){
			noteHash.put("createdTime",createdTimeStr);
		}
		noteHash.put("isPublic",isPublic);
		if(notesText != null && !"".equals(notesText)){
			noteHash.put("comments",notesText);
		}


		return noteHash;
	}

	/**
	 * A new Vector is built on each call, so callers may change it. The order of the entries is
	 * fixed.
	 */
	public static Vector getDuringValues(){
		Vector during = new Vector();
		during.add("today");
		during.add("yesterday");
		during.add("this_week");
		during.add("last_week");
		during.add("this_month");
		during.add("last_month");
		return during;
	}

    /**
     * Gets the parent requests matching the given filter conditions, sorted by the
     * user's module sort order (last updated time by default).
     * @param woCriteriaHash HashMap - contains all the filter conditions.
     * @throws Exception - Exception
     * @return DataObject - DataObject
     */
    public static DataObject getAllRequest(HashMap woCriteriaHash) throws Exception
    {
        // Only parent requests are listed. Every other filter below is ANDed onto this one.
        Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"), Boolean.valueOf(true), QueryConstants.EQUAL);

        String status = (String)woCriteriaHash.get("status");
        String level = (String)woCriteriaHash.get("level");
        String priority = (String)woCriteriaHash.get("priority");
        String mode = (String)woCriteriaHash.get("mode");
        String group = (String)woCriteriaHash.get("group");
        String supportrep = (String)woCriteriaHash.get("supportrep");
        String product = (String)woCriteriaHash.get("product");
        String producttype = (String)woCriteriaHash.get("producttype");
        String category = (String)woCriteriaHash.get("category");
        String subcategory = (String)woCriteriaHash.get("subcategory");
        String item = (String)woCriteriaHash.get("item");
        Long[] deptids = (Long[])woCriteriaHash.get("departmentIDs");
        Long account = (Long)woCriteriaHash.get("account");
        Long contact = (Long)woCriteriaHash.get("contact");
        String countFrom = (String)woCriteriaHash.get("countFrom");
        String count = (String)woCriteriaHash.get("count");
        String subject = (String)woCriteriaHash.get("subject");
        String contract = (String)woCriteriaHash.get("contract");
        String createdDuring = (String)woCriteriaHash.get("createdDuring");
        String duebyDuring = (String)woCriteriaHash.get("duebyDuring");
        String completedDuring = (String)woCriteriaHash.get("completedDuring");
        
        Vector during = APIUtil.getDuringValues();
        Long supportRepID = null;

        // The department filter is always added, even when no departmentIDs entry was given. The
        // optional filters below are added only when their key is present.
        Criteria deptcrit = new Criteria(Column.getColumn("wo", "DEPARTMENTID"), deptids, QueryConstants.IN);
        crit = crit.and(deptcrit);

        if(account != null)
        {
            Criteria acccrit1 = new Criteria(Column.getColumn("woacc", "ACCOUNTID"), account, QueryConstants.EQUAL);
            Criteria acccrit2 = new Criteria(Column.getColumn("woacc", "SUBACCOUNTID"), account, QueryConstants.EQUAL);
            Criteria acccrit3 = acccrit1.or(acccrit2);
            crit = crit.and(acccrit3);
        }

        if(contact != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("wo", "REQUESTERID"), contact, QueryConstants.EQUAL));
        }

        // The value "unassigned" (any case, surrounding spaces ignored) selects requests with no
        // owner. A numeric string is taken as the owner's user ID, and any other text is looked up
        // as a name.
        if(supportrep != null && !"".equals(supportrep))
        {
            String supportrepstr = supportrep.trim().toLowerCase();
            if(supportrepstr != null && !"".equals(supportrepstr) && "unassigned".equals(supportrepstr))
            {
                Criteria srepcrit = new Criteria(Column.getColumn("wos", "OWNERID"), null, QueryConstants.EQUAL);
                crit = crit.and(srepcrit);
            }
            else if(supportrepstr != null && !"".equals(supportrepstr))
            {
                try
                {
                    supportRepID = new Long(supportrepstr);
                }
                catch(Exception e)
                {
                    // The name passed here is already trimmed and lowercased. If the lookup throws
                    // or finds nobody, supportRepID stays null and no owner filter is added. An
                    // unknown technician therefore widens the result rather than emptying it.
                    try
                    {
                        supportRepID = getUserID(supportrepstr, "SupportRep");
                    }
                    catch(Exception e1)
                    {
                        logger.log(Level.INFO, "Exception while getting SupportRep ID ");
                    }
                }

                if(supportRepID != null)
                {
                    Criteria srepcrit1 = new Criteria(Column.getColumn("wos", "OWNERID"), supportRepID, QueryConstants.EQUAL);
                    crit = crit.and(srepcrit1);
                }
            }
        }

        if(status != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("std", "STATUSNAME"), status, QueryConstants.EQUAL, false));
        }

        if(level != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("lvd", "LEVELNAME"), level, QueryConstants.EQUAL, false));
        }

        if(priority != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("pd", "PRIORITYNAME"), priority, QueryConstants.EQUAL, false));
        }
	
	if(mode != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("mdd", "MODENAME"), mode, QueryConstants.EQUAL, false));
        }

        if(group != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("queue", "QUEUENAME"), group, QueryConstants.EQUAL, false));
        }

        if(product != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), product, QueryConstants.EQUAL, false));
        }

        if(producttype != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), producttype, QueryConstants.EQUAL, false));
        }

        if(category != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("cd", "CATEGORYNAME"), category, QueryConstants.EQUAL, false));
        }

        if(subcategory != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("scd", "NAME"), subcategory, QueryConstants.EQUAL, false));
        }

        if(item != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("ItemDefinition", "NAME"), item, QueryConstants.EQUAL, false));
        }

        if(contract != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("contract", "CONTRACTNAME"), contract, QueryConstants.EQUAL, false));
        }

        if(subject != null)
        {
            // Wraps the term in '*' on both sides, for example "printer" becomes "*printer*", so
            // the pattern can match the term anywhere in TITLE.
            subject = "*" + subject + "*";
            crit = crit.and(new Criteria(Column.getColumn("wo", "TITLE"), subject, QueryConstants.LIKE, false));
        }

        // The three "During" filters share one rule: the value is trimmed and lowercased, then
        // used only if it is one of getDuringValues(). An unrecognised value is skipped silently.
        // The bounds come from getFromToDate as a [from, to] pair at index 0 and 1.
        if(createdDuring != null)
        {
            String createdDuringstr = createdDuring.trim().toLowerCase();
            if(during.contains(createdDuringstr))
            {
                ArrayList al = ReportUtil.getInstance().getFromToDate(createdDuringstr);
                Long frmdate = (Long)al.get(0);
                Long todate = (Long)al.get(1);

                Criteria createdcrit1 = new Criteria(Column.getColumn("wo", "CREATEDTIME"), frmdate, QueryConstants.GREATER_THAN);
                Criteria createdcrit2 = new Criteria(Column.getColumn("wo", "CREATEDTIME"), todate, QueryConstants.LESS_THAN);
                Criteria createdcrit3 = createdcrit1.and(createdcrit2);
                crit = crit.and(createdcrit3);
            }
        }

        if(duebyDuring != null)
        {
            String duebyDuringstr = duebyDuring.trim().toLowerCase();
            if(during.contains(duebyDuringstr))
            {
                ArrayList al = ReportUtil.getInstance().getFromToDate(duebyDuringstr);
                Long frmdate = (Long)al.get(0);
                Long todate = (Long)al.get(1);

                Criteria createdcrit1 = new Criteria(Column.getColumn("wo", "DUEBYTIME"), frmdate, QueryConstants.GREATER_THAN);
                Criteria createdcrit2 = new Criteria(Column.getColumn("wo", "DUEBYTIME"), todate, QueryConstants.LESS_THAN);
                Criteria createdcrit3 = createdcrit1.and(createdcrit2);
                crit = crit.and(createdcrit3);
            }
        }

        if(completedDuring != null)
        {
            String completedDuringstr = completedDuring.trim().toLowerCase();
            if(during.contains(completedDuringstr))
            {
                ArrayList al = ReportUtil.getInstance().getFromToDate(completedDuringstr);
                Long frmdate = (Long)al.get(0);
                Long todate = (Long)al.get(1);

                Criteria createdcrit1 = new Criteria(Column.getColumn("wo", "COMPLETEDTIME"), frmdate, QueryConstants.GREATER_THAN);
                Criteria createdcrit2 = new Criteria(Column.getColumn("wo", "COMPLETEDTIME"), todate, QueryConstants.LESS_THAN);
                Criteria createdcrit3 = createdcrit1.and(createdcrit2);
                crit = crit.and(createdcrit3);
            }
        }

        Boolean fullDesc = false;
        Range range = APIUtil.getRangeFromCount(count, countFrom);
        
        SelectQuery sq = APIUtil.getRequestViewSelectQuery(crit, range, fullDesc);

        // This descending LASTUPDATED sort is the fallback passed to setModuleSortOrderForUser,
        // which decides the final order for the "RequestsView" module.
        Column lastUpdColumn = new Column("wo", "LASTUPDATED", "LastUpdatedTime");
        SortColumn sc = new SortColumn(lastUpdColumn, false);
        sq = setModuleSortOrderForUser(sq,(Long)null,(Long)null,"RequestsView",sc);

        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);

        return woDO;
    }   

    public static Long getUserID(String name, String userType) throws Exception
    {
        return getUserID(name, userType, null);
    }

    /**
     * Any casing of "supportRep" resolves through the field map, where departmentID can narrow the
     * lookup. Every other user type is matched on first name and DepartmentUser.USERTYPE. If
     * several users match, the first row's USER_ID is returned; if none match, null is returned.
     */
    public static Long getUserID(String name, String userType, Long departmentID) throws Exception
    {
        Long userID = null;
        if("supportRep".equalsIgnoreCase(userType))
        {
            userID = (Long)checkRequestProperty(userType, name, departmentID);
        }
        else
        {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaUser"));
            String[] r = {"USER_ID"};
            String[] b = {"USERID"};
            Join j = new Join("AaaUser", "DepartmentUser", r, b, Join.LEFT_JOIN);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERTYPE"));

            Criteria crit1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false);
            Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), userType, QueryConstants.EQUAL);
            if(departmentID != null)
            {
                crit2 = crit2.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
            }
            Criteria crit = crit1.and(crit2);
            sq.setCriteria(crit);

            DataObject userDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            
            if( ! userDO.isEmpty() )
            {
                userID = (Long)userDO.getFirstValue("AaaUser", "USER_ID");
            }
        }

        return userID;
    }

    /**
     * Returns null for a null value. It also returns null when any exception occurs, after logging
     * it, so a caller cannot tell "not found" from "lookup failed". Callers cast the result to
     * Integer or Long, so the map's ID type must fit the caller's cast.
     */
    public static Object checkRequestProperty(String fieldName, String fieldValue, Long departmentID)
    {
        if(fieldValue == null)
        {
            return null;
        }
        Object field_id = null;
        try
        {
            if("topicsTemplate".equals(fieldName))
            {
                LinkedHashMap fieldHash = ServiceDeskUtil.getInstance().topicGroupDefinition(departmentID);
                field_id = WorkOrderUtil.getInstance().getRelatedId(fieldHash, fieldValue);
                return field_id;
            }
            Hashtable fieldHash = APIUtil.getFieldMap(fieldName, departmentID, null);
            field_id = WorkOrderUtil.getInstance().getRelatedId(fieldHash, fieldValue);
            // Product IDs are converted to Integer here, which is what checkProduct casts to.
            // Other fields return whatever getRelatedId produced.
            if("product".equals(fieldName) && field_id != null)
            {
                return new Integer(field_id.toString());
            }
            else
            {
                return field_id;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, " Exception while trying to get id for "+fieldName + " and exception is :: "+e);
            return null;
        }
    }

    /**
     * The department condition is applied only when both depIDColumn and departmentID are given.
     * When deleteColumn is given, only rows where that column is false are considered. Exceptions
     * return null without logging.
     */
    public static Object checkRequestProperty(String tableName, String columnName, String columnValue, String depIDColumn, Object departmentID, String deleteColumn, String resultColumn)
    {
        if(columnValue == null)
        {
            return null;
        }
        try
        {
            Criteria crit1 = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL, false);
            if(depIDColumn != null && departmentID != null)
            {
                crit1 = crit1.and(new Criteria(Column.getColumn(tableName, depIDColumn), departmentID, QueryConstants.EQUAL));
            }
            if(deleteColumn != null)
            {
                crit1 = crit1.and(new Criteria(Column.getColumn(tableName, deleteColumn), Boolean.valueOf(false), QueryConstants.EQUAL));
            }
            Object propertyID = DBUtilities.getInstance().getResultObject(tableName, crit1, resultColumn);
            return propertyID;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static Integer checkProduct(String productName, Long departmentID) throws Exception
    {
        Integer productID = (Integer) checkRequestProperty("product", productName, departmentID);
        return productID;
    }

    public static Integer checkStatus(String statusName, Long departmentID) throws Exception
    {
        Integer statusID = (Integer)checkRequestProperty("status", statusName, departmentID);
        return statusID;
    }

    public static Integer checkPriority(String priorityName, Long departmentID) throws Exception
    {
        Integer priorityID = (Integer)checkRequestProperty("priority", priorityName, departmentID);
        return priorityID;
    }

    public static Integer checkLevel(String levelName, Long departmentID) throws Exception
    {
        Integer levelID = (Integer)checkRequestProperty("level", levelName, departmentID);
        return levelID;
    }

    public static Long checkQueue(String queueName, Long departmentID) throws Exception
    {
        Long queueID = (Long)checkRequestProperty("group", queueName, departmentID);
        return queueID;
    }

    public static boolean validateEmail(String email)
    {

        Pattern p = Pattern.compile(".+@.+\\..+");
        Matcher m = p.matcher(email);
        boolean matchFound = m.matches();

        StringTokenizer st = new StringTokenizer(email,".");
        String lastToken = null;
        while (st.hasMoreTokens()) 
        {
            lastToken = st.nextToken();
        }
        //Domain name length must be greater than one. If domain name length is one (or no domain name given in email) considered as invalid.
        if(matchFound && lastToken.length()>=2 && ( (email.length()-1) != lastToken.length()) )
        {
            return true;
        }
        return false;
    }

    /**
     * Each label is 1 to 63 letters, digits or hyphens, must not start or end with a hyphen, and
     * is followed by a dot. The top-level part is 2 to 6 letters. For example, "mail.example.com"
     * matches, while "example" (no dot) and "-a.com" do not. domain must not be null.
     */
    public static boolean validateDomain(String domain)
    {
        String DOMAIN_NAME_PATTERN = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
        Pattern p = Pattern.compile(DOMAIN_NAME_PATTERN);
        Matcher m = p.matcher(domain);
        return m.matches();
    }

    /**
     * email must not be null, because trim() is called on it. The address is trimmed and
     * lowercased before matching. The primary contact email is tried first. Only when no row is
     * found, or no user is linked to that contact info, does the lookup fall back to
     * SDUser.SECONDEMAILID. Returns null when neither matches.
     */
    public static Long checkContact(String email) throws Exception
    {
        Long contactID = null;
        String emailAddress = email.trim().toLowerCase();

        SelectQueryImpl sqq1 = new SelectQueryImpl(new Table("AaaContactInfo"));
        String[] r11 = {"CONTACTINFO_ID"};
        String[] b11 = {"CONTACTINFO_ID"};
        Join j11 = new Join("AaaContactInfo","AaaUserContactInfo",r11,b11, Join.INNER_JOIN);
        sqq1.addJoin(j11);

        sqq1.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqq1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sqq1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));

        Column cl1 = Column.getColumn("AaaContactInfo", "EMAILID");
        Criteria ct1 = new Criteria(cl1, emailAddress, QueryConstants.EQUAL,false);
        sqq1.setCriteria(ct1);

        DataObject contactDo = ResourcesUtil.getInstance().getPersistenceRemote().get(sqq1);
        if(!contactDo.isEmpty() && contactDo.containsTable("AaaUserContactInfo"))
        {
            contactID = (Long)contactDo.getFirstValue("AaaUserContactInfo", "USER_ID");
        }
        else
        {
            Column cl2 = Column.getColumn("SDUser", "SECONDEMAILID");
            Criteria ct2 = new Criteria(cl2, emailAddress, QueryConstants.EQUAL,false);
            contactID =  (Long)DBUtilities.getInstance().getResultObject("SDUser", ct2, "USERID");
        }
        return contactID;
    }
    /**
     * Reads the department cache rather than querying the database. Returns null when no
     * department has that name.
     */
    public static Long getDepartmentID(String departmentName) throws Exception {

        DataObject depDO = ServiceDeskUtil.getInstance().getDepartmentsCache();
        Criteria deptcrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), departmentName, QueryConstants.EQUAL, false);
        Row r = depDO.getRow("Department", deptcrit);
        if(r != null) {
            Long deptID = (Long)r.get("DEPARTMENTID");
            return deptID;
        }
        return null;
    }

    /**
     * Looks up the request mode literally named "API" within the given department.
     */
    public static Integer getAPIModeID(Long departmentID) throws Exception
    {
        return (Integer) checkRequestProperty("mode", "API", departmentID);
    }

	/**
	 * Creates a request from the woAddHash values and returns the new WORKORDERID. It returns null
	 * without creating anything when the creator may not set a completed status. A non-null
	 * request is used for the permission check and the session messages.
	 */
	public static Long addRequest(HashMap woAddHash, HttpServletRequest request) throws Exception {

		Long contactID = (Long) woAddHash.get("contactID");
		Long createdByID = (Long) woAddHash.get("userID");
		Long departmentID = (Long) woAddHash.get("departmentID");
		String subject = (String) woAddHash.get("subject");
		String desc = (String) woAddHash.get("description");
		// The rest of the method reads desc, so a missing description becomes an empty string
		// here.
		desc = desc == null ? "" : desc;

		Integer productID = (Integer) woAddHash.get("productID");
		Integer statusID = (Integer) woAddHash.get("statusID");

		Integer priorityID = (Integer) woAddHash.get("priorityID");
		Integer levelID = (Integer) woAddHash.get("levelID");
		Integer categoryID = (Integer) woAddHash.get("categoryID");
		Integer subCategoryID = (Integer) woAddHash.get("subCategoryID");
		Integer itemID = (Integer) woAddHash.get("itemID");
		Long queueID = (Long) woAddHash.get("queueID");
		Long ownerID = (Long) woAddHash.get("ownerID");
		Integer modeID = (Integer) woAddHash.get("modeID");
		// markFcr stays false unless the key is present. A present key holding null yields null.
		Boolean markFcr = false;
		if (woAddHash.containsKey("markFcr")) {
			markFcr = (Boolean) woAddHash.get("markFcr");
		}

		// With no statusID given, the department's "Open" status is used.
		statusID = statusID != null ? statusID : ServiceDeskUtil.getInstance().getStatusID("Open", departmentID);

		try {
			ArrayList completedWoStatusIds = WorkOrderUtil.getInstance().getCompleteWoStatusID(departmentID);

			// With a request, the permission comes from the session user. Without one, it comes
			// from the roles of the creating user in the department.
			if (request != null) {
				if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CanCloseRequest")
						&& completedWoStatusIds.contains(statusID)) {
					String message = ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("scp.request.close.permissiondenaid");
					logger.log(Level.FINE, "message is : " + message);
					ServiceDeskUtil.addFailureMessageToSession(request, message, false);
					return null;
				}
			} else {

				Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(createdByID, departmentID);

				if (!roleVector.contains("CanCloseRequest") && completedWoStatusIds.contains(statusID)) {
					return null;
				}
			}
		} catch (Exception e) {
			// If the permission lookup itself fails, creation continues only for a pending status.
			// Otherwise null is returned.
			e.printStackTrace();
			if (!ServiceDeskUtil.getInstance().getIsPending(statusID)) {
				return null;
			}
		}
		Long coID = (Long) woAddHash.get("conversationID");
		// createdDate wins over createdTime, then the current time. lastUpdated falls back to the
		// created time.
		Long crTimeLong = (Long) woAddHash.get("createdDate");
		if (crTimeLong == null) {
			crTimeLong = (Long) woAddHash.get("createdTime");
		}
		crTimeLong = crTimeLong != null ? crTimeLong : new Long(System.currentTimeMillis());
		Long lastUpdatedTimeLong = (Long) woAddHash.get("lastUpdatedDate");
		lastUpdatedTimeLong = lastUpdatedTimeLong != null ? lastUpdatedTimeLong : crTimeLong;

		Long completedDate = (Long) woAddHash.get("completedDate");
		Long resolvedDate = (Long) woAddHash.get("resolvedDate");

		// When both are given, the group is kept only if the owner is one of its technicians. A
		// null group list also drops it.
		if (ownerID != null && queueID != null) {
			ArrayList groupTech = WorkOrderUtil.getInstance().getGroupListForTechnician(ownerID);

			if (groupTech == null || (groupTech != null && !groupTech.contains(queueID))) {
				queueID = null;
			}
		} else if (ownerID != null) {
			queueID = null;
		} else if (queueID != null) {
			ownerID = null;
		}

		/* Create a data object for the details of the new request. This is constructed using following tables.... */
		DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row woRow = new Row("WorkOrder"); //Main table
		Row woDesc = new Row("WorkOrderToDescription"); //description table
		woRow.set("REQUESTERID", contactID); //attributes depending on the table
		woRow.set("CREATEDBYID", createdByID);
		woRow.set("CREATEDTIME", crTimeLong);
		woRow.set("LASTUPDATED", lastUpdatedTimeLong);
		woRow.set("TITLE", subject);
		desc = StringUtil.getInstance().getCleanHTML(desc);
		woDesc.set("FULLDESCRIPTION", desc);
		String woDescription = desc;
		// The WorkOrder row keeps a tag-free copy trimmed to 245 characters. The full cleaned HTML
		// goes to WorkOrderToDescription.
		woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 245);
		woRow.set("DESCRIPTION", woDescription);
		woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
		dataObj.addRow(woDesc);
		woRow.set("MODEID", modeID);
		woRow.set("DEPARTMENTID", departmentID);
		woRow.set("TEMPLATEID", WorkOrderUtil.getInstance().getDefaultTemplateId(departmentID));

		Boolean isfalse = false;
		Row woStatesRow = new Row("WorkOrderStates");
		//workorderstates shares the workorderid of the workorder row.
		woStatesRow.set("WORKORDERID", woRow.get("WORKORDERID"));
		woStatesRow.set("PRIORITYID", priorityID);
		woStatesRow.set("LEVELID", levelID);
		woStatesRow.set("ISOVERDUE", isfalse);
		woStatesRow.set("ISESCALATED", isfalse);
		if (ownerID != null) {
			woStatesRow.set("OWNERID", ownerID);
			woStatesRow.set("ASSIGNEDTIME", crTimeLong);
		}
		// Subcategory is stored only under a category, and item only under a subcategory.
		if (categoryID != null) {
			woStatesRow.set("CATEGORYID", categoryID);
			if (subCategoryID != null) {
				woStatesRow.set("SUBCATEGORYID", subCategoryID);
				if (itemID != null) {
					woStatesRow.set("ITEMID", itemID);
				}
			}
		}
		//checking the status is of closed type or not
		boolean isPending = ServiceDeskUtil.getInstance().getIsPending(statusID);
		boolean isCompletedRequest = !isPending;
		boolean toOnholdRequest = false;
		boolean toCloseRequest = false;
		boolean isRequestResolved = false;
		// Only a pending status is written now. For a completed status STATUSID stays unset, and
		// the close, resolve or complete steps near the end set it.
		if (isPending) {
			toOnholdRequest = ServiceDeskUtil.getInstance().getStatusStopClock(statusID);
			woStatesRow.set("STATUSID", statusID);
		} else if (isCompletedRequest) {
			// Closed and Resolved are matched against this department's status IDs. Any other
			// non-pending status is handled only as completed.
			if (statusID.equals(ServiceDeskUtil.getInstance().getStatusID("Closed", departmentID))) {
				toCloseRequest = true;
			} else if (statusID.equals(ServiceDeskUtil.getInstance().getStatusID("Resolved", departmentID))) {
				isRequestResolved = true;
			}
		}

		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields", departmentID);
		if (udfVector.size() > 0) { //add the values of the user defined fields of the request.
			dataObj = insertUDFProps(dataObj, woAddHash, woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", true);
		}

		Row woProdRow = new Row("WorkOrder_Product");
		/* workorder product table involves product details*/
		if (productID != null) {
			woProdRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			woProdRow.set("PRODUCT_ID", productID);
		}
		Row woQRow = new Row("WorkOrder_Queue");
		/* workorder queue table involves group details*/
		if (queueID != null) {
			woQRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			woQRow.set("QUEUEID", queueID);
			woQRow.set("CREATEDTIME", crTimeLong);
		}
		dataObj.addRow(woStatesRow);
		if (productID != null) {
			dataObj.addRow(woProdRow);
		}
		if (queueID != null) {
			dataObj.addRow(woQRow);
		}
		dataObj.addRow(woRow);
		Long accID = (Long) woAddHash.get("accountID");
		Long subaccID = (Long) woAddHash.get("subAccountID");

		if (accID == null) {
			logger.log(Level.INFO, "Checking if any Account is assosiated to this workorder and updating WorkOrder_Account");
			HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(contactID);
			accID = (Long) accHash.get("accountID");
			subaccID = (Long) accHash.get("subAccountID");
		}
		logger.log(Level.INFO, "accID" , accID);
		Row accrow = null;
		Row custRow = null;
		// The active check runs even when accID is null. Its result also decides whether accrow
		// and custRow are removed later.
		boolean isAccActive = ServiceDeskUtil.getInstance().checkAccountActive(accID);
		if (accID != null && isAccActive) {
			logger.log(Level.INFO, "IF AccountID not null");
			/* workorder account table involves account and subaccount details*/
			accrow = new Row("WorkOrder_Account");
			accrow.set("WORKORDERID", woRow.get("WORKORDERID"));
			accrow.set("ACCOUNTID", accID);
			// An inactive subaccount is stored as null in this temporary account row.
			if (!ServiceDeskUtil.getInstance().checkAccountActive(subaccID)) {
				accrow.set("SUBACCOUNTID", null);
			} else {
				accrow.set("SUBACCOUNTID", subaccID);
			}
			dataObj.addRow(accrow);
			// The Customer row sits beside the account row while contract and SLA rules run. Both
			// rows are removed before saving.
			custRow = new Row("Customer");
			custRow.set("CUSTOMER_ID", accID);
			dataObj.addRow(custRow);
		}
		if (coID != null) {
			// Recipients and attachments of the source conversation are copied onto the new
			// request.
			SelectQuery co_sql = new SelectQueryImpl(new Table("Conversation"));
			Join coREjoin = new Join("Conversation", "Conversation_Recipients", new String[]{"CONVERSATIONID"},
					new String[]{"CONVERSATIONID"}, Join.LEFT_JOIN);
			Join coATTjoin = new Join("Conversation", "ConversationAttachment", new String[]{"CONVERSATIONID"},
					new String[]{"CONVERSATIONID"}, Join.LEFT_JOIN);
			Criteria conCrit = new Criteria(new Column("Conversation", "CONVERSATIONID"), coID, QueryConstants.EQUAL);
			co_sql.setCriteria(conCrit);
			co_sql.addJoin(coREjoin);
			co_sql.addJoin(coATTjoin);
			co_sql.addSelectColumn(new Column("Conversation", "*"));
			co_sql.addSelectColumn(new Column("Conversation_Recipients", "*"));
			co_sql.addSelectColumn(new Column("ConversationAttachment", "*"));
			DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(co_sql);
			if (dataO != null) {
				Iterator it = dataO.getRows("Conversation_Recipients");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String recName = (String) row.get("RECIPIENT_NAME");
					String recEmail = (String) row.get("RECIPIENT_EMAIL");
					String emailType = (String) row.get("TO_CC_BCC");

					Row woRecRow = new Row("WorkOrder_Recipients");
					woRecRow.set("WORKORDERID", woRow.get("WORKORDERID"));
					woRecRow.set("RECIPIENT_NAME", recName);
					woRecRow.set("RECIPIENT_EMAIL", recEmail);
					woRecRow.set("TO_CC_BCC", emailType);
					dataObj.addRow(woRecRow);
				}
				Iterator it1 = dataO.getRows("ConversationAttachment");
				while (it1.hasNext()) {
					Row row = (Row) it1.next();
					Long attID = (Long) row.get("ATTACHMENTID");
					Row woATTRow = new Row("WorkOrderAttachment");
					woATTRow.set("ATTACHMENTID", attID);
					woATTRow.set("WORKORDERID", woRow.get("WORKORDERID"));
					dataObj.addRow(woATTRow);
					// HASATTACHMENTS is set again for each attachment, so one attachment is enough
					// to flag the request.
					woRow.set("HASATTACHMENTS", true);
					dataObj.updateRow(woRow);
				}
			}
		}
		// This status, taken after template defaults but before business rules, is what gets
		// saved.
		dataObj = WorkOrderUtil.getInstance().applyRequestDefaultValues(dataObj, departmentID);
		Row wosTmpRow = dataObj.getRow("WorkOrderStates");
		Integer tempStatusId = (Integer) wosTmpRow.get("STATUSID");

		String resolution = (String) woAddHash.get("resolution");
		if (resolution == null || "".equals(resolution)) {
			resolution = WorkOrderUtil.getInstance().getRequestTemplateValues(departmentID, "resolution");
		}

		// The resolution is added as a row so business rules can read or change it. It is taken
		// back out before saving and stored later through enterResolution.
		Row dummyResolutionRow = new Row("RequestResolution");
		dummyResolutionRow.set("REQUESTID", woRow.get("WORKORDERID"));
		dummyResolutionRow.set("RESOLUTION", resolution);
		dataObj.addRow(dummyResolutionRow);
		ArrayList brArray = WorkOrderUtil.getInstance().applyBusinessRule(dataObj, departmentID);

		if (dataObj.containsTable("RequestResolution")) {
			Row resolutionRow = dataObj.getRow("RequestResolution");
			resolution = (String) resolutionRow.get("RESOLUTION");
			dataObj.deleteRow(resolutionRow);
		}

		Row wosBRuleTmpRow = dataObj.getRow("WorkOrderStates");
		Integer bizRuleStatusId = (Integer) wosBRuleTmpRow.get("STATUSID");

		//resetting statusid to the status id before business rule application

		woStatesRow.set("STATUSID", tempStatusId);
		dataObj.updateRow(woStatesRow);
		logger.log(Level.INFO, "Checking if any contract is assosiated to this workorder and updating WorkOrder_Contract");
		// The contract check uses the subaccount's active state when a subaccount is set, and the
		// account's otherwise.
		boolean isReqAccActive;
		if (subaccID != null) {
			isReqAccActive = ServiceDeskUtil.getInstance().checkAccountActive(subaccID);
		} else {
			isReqAccActive = ServiceDeskUtil.getInstance().checkAccountActive(accID);
		}
		if (accID != null && isReqAccActive) {
			dataObj = WorkOrderUtil.getInstance().applyContract(dataObj, departmentID, accID);
		}

		dataObj = WorkOrderUtil.getInstance().getSLAID(dataObj, departmentID);
		// The temporary account rows are replaced by one WorkOrder_Account row. This happens
		// whenever accID is set, whether or not the account is active, and it keeps subaccID as
		// given.
		if (accID != null) {
			if (isAccActive) {
				dataObj.deleteRow(accrow);
				dataObj.deleteRow(custRow);
			}

			Row woaccrow = new Row("WorkOrder_Account");
			woaccrow.set("WORKORDERID", woRow.get("WORKORDERID"));
			woaccrow.set("ACCOUNTID", accID);
			woaccrow.set("SUBACCOUNTID", subaccID);
			dataObj.addRow(woaccrow);
		}

		// A pending status that stops the clock puts the request on hold before saving.
		if (toOnholdRequest) {
			WorkOrderUtil.getInstance().requestHoldOperation(dataObj, "hold", request, statusID.toString());
		}
		Row wosRowNew = dataObj.getFirstRow("WorkOrderStates");
		ownerID = (Long) wosRowNew.get("OWNERID");
		// With a category, its owner is used if no owner is set and there is no group. With a
		// group, the category owner replaces the current owner only if that owner belongs to the
		// group.
		if (wosRowNew.get("CATEGORYID") != null) {
			Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Integer) wosRowNew.get("CATEGORYID"));
			if (!dataObj.containsTable("WorkOrder_Queue")) {
				if (ownerID == null) {
					ownerID = cat_ownerID;
				}
			} else if (dataObj.containsTable("WorkOrder_Queue")) {
				Row wo_queue_row = dataObj.getFirstRow("WorkOrder_Queue");
				Long queue_id = (Long) wo_queue_row.get("QUEUEID");
				boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(queue_id, cat_ownerID);
				if (isTechInGroup) {
					ownerID = cat_ownerID;
				}
			}
			wosRowNew.set("OWNERID", ownerID);
			wosRowNew.set("ASSIGNEDTIME", crTimeLong);
		}
		// History and thread rows are stored in a second add, after this one has fixed the
		// WORKORDERID.
		DataObject addedDObj = ResourcesUtil.getInstance().add(dataObj);
		Long notifyWoId = (Long) woRow.get("WORKORDERID");
		Row woThRow = new Row("WorkOrder_Threaded");
		// A new request is threaded to itself.
		woThRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
		woThRow.set("THD_WOID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));

		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
		historyRow.set("OPERATIONOWNERID", createdByID);
		historyRow.set("OPERATION", "CREATE");
		historyRow.set("OPERATIONTIME", crTimeLong);
		DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		historyDO.addRow(historyRow);
		historyDO.addRow(woThRow);

		WorkOrderUtil.getInstance().addBusinessRuleHistory(historyDO, brArray);
		ResourcesUtil.getInstance().add(historyDO);

		Long requestID = (Long) dataObj.getFirstRow("WorkOrder").get("WORKORDERID");
		ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder", "Request", "Add", requestID, departmentID);
		// Notifications go out only when the "notify" key is absent. Any string value turns them
		// all off.
		boolean notify = (String) woAddHash.get("notify") == null;
		//////////////////Notifications...////////////////////
		if (notify) {
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "RequesterAck");
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "AccManagerAck");
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "PrimaryContactAck");
			//for technician-intimation....
			WorkOrderUtil.getInstance().notifyOnRequest(requestID, null, "TechIntimation");
			WorkOrderUtil.getInstance().notifyOnBusinessRule(requestID, brArray);
			if (toOnholdRequest) {
				WorkOrderUtil.getInstance().notifyOnRequest(requestID, contactID, "RequestOnHold");
			}
			if (ownerID != null) {
				WorkOrderUtil.getInstance().notifyOnRequest(requestID, ownerID, "Technician");
				WorkOrderUtil.getInstance().notifyOnRequest(requestID, (Long) woRow.get("REQUESTERID"), "RequestOnAssign");
			}

			if (dataObj != null && dataObj.containsTable("WorkOrder_Queue")) {
				try {
					QueueUtil.getInstance().checkAndSendQNotification(requestID);
				} catch (Exception ex) {
					String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
					logger.log(Level.SEVERE, msg, ex);
					try {
						ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
					} catch (Exception se) {
						logger.log(Level.SEVERE,
								"Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.",
								se);
					}
				}

			}
		}

		if (resolution != null && !resolution.trim().equals("")) {
			// Resolved with resolvedDate gives resolvedDate. A pending status or a missing
			// completedDate gives the created time. Otherwise completedDate is used. Example:
			// Closed with completedDate 5000 uses 5000, and Closed with no completedDate uses
			// crTimeLong.
			Long time = isRequestResolved && resolvedDate != null ? resolvedDate
					: !toCloseRequest && !isCompletedRequest || completedDate == null ? crTimeLong : completedDate;
			WorkOrderUtil.getInstance().enterResolution(requestID, resolution, createdByID, time);
		}
		boolean isClosedAlready = false;
		// isCompletedRequest is true for every non-pending status, so this block runs for all of
		// them.
		if (toCloseRequest || isRequestResolved || isCompletedRequest) {
			Boolean reqClosed = null;
			Boolean reqResolved = null;
			ArrayList notFilled = new ArrayList();
			// checkClosability fills notFilled with the closing-rule fields that still lack
			// values.
			Boolean canClose = WorkOrderUtil.getInstance().checkClosability(requestID.toString(), notFilled);
			if (canClose) {
				isClosedAlready = true;
				String protocol = request != null ? request.getScheme() : null;
				if (toCloseRequest) {
					try {
						Hashtable closeParams = new Hashtable();
						closeParams.put("closedDate", completedDate);
						closeParams.put("resolvedDate", resolvedDate);
						closeParams.put("ISFCR", markFcr);
						reqClosed = WorkOrderUtil.getInstance().closeRequest(requestID.toString(), createdByID, protocol, closeParams, notify);

						if (reqClosed) {
							ServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance()
									.getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
						} else {
							ServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance()
									.getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"), false);
						}
					} catch (NullPointerException e) {

						e.printStackTrace();
					}
				} else if (isRequestResolved) {
					try {
						reqResolved = WorkOrderUtil.getInstance().resolveRequest(requestID.toString(), createdByID, protocol, resolvedDate);
						if (request != null)
						ServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance()
								.getResourceBundle(request).getString("sdp.request.viewrequest.resolved.success"));
					} catch (Exception e) {
						if (request != null)
						ServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance()
								.getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure"), false);
					}
				} else if (isCompletedRequest) {
					try {
						WorkOrderUtil.getInstance().setRequestToCompletedStatus(requestID.toString(), createdByID, statusID, completedDate,
								markFcr);
					} catch (Exception re) {
						if (request != null)
						ServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance()
								.getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure"), false);
					}
				}
			}
			else {
				String message = null;
				if (toCloseRequest) {
					message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
				} else if (isRequestResolved) {
					message = ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.request.viewrequest.resolved.failure.message");
				} else if (isCompletedRequest) {
					message = ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.request.viewrequest.completed.failure.message");
				}
				// The missing fields are appended with ", " between them. "technician" is shown
				// with the localized label. Example: [technician, priority] becomes message +
				// label + ", priority".
				Object[] t = notFilled.toArray();
				for (int j = 0; j < t.length; j++) {
					String closingRulesField = t[j].toString();
					if ("technician".equals(closingRulesField)) {
						message = message + ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.admin.reqTemplate.supportrep");
					} else {
						message = message + closingRulesField;
					}
					if (j < t.length - 1) {
						message = message + ", ";
					}
				}
				logger.log(Level.FINE, "message is : " + message);
				ServiceDeskUtil.addFailureMessageToSession(request, message, false);
				reqClosed = false;
			}
		}
		// The business-rule status is applied only if no close, resolve or complete step succeeded
		// past the closability check.
		if (!isClosedAlready) {
			WorkOrderUtil.getInstance().updateStatusOnBusinessRule(addedDObj, bizRuleStatusId);
		}
		// Automatic integrations receive a clone, so the saved data object is left as it is.
		DataObject cloneWoDo = (DataObject) addedDObj.clone();

		boolean isAutoIntegrated = WorkOrderUtil.getInstance().autoInvocation(cloneWoDo, "REQ_CREATE", requestID, null, createdByID,
				departmentID);
		logger.log(Level.INFO, "isAutoIntegrated For Add Request:::::::" + isAutoIntegrated);
		return requestID;
	}

    /**
     * Returns a map with maxSize, sizeInBytes, fileNames and fileSizes. Files land under
     * jboss.home.dir/bin/Attachments/<module>/<userID>.
     */
    public static HashMap getAddAttachements(Long userID, HttpServletRequest request, String module) throws Exception {
        logger.log(Level.INFO, " IN getAddAttachements ");
        HashMap attMap = new HashMap();
        // Default limit is 3 * 1024 * 1024 = 3145728 bytes. A configured AttachmentSize is read in
        // megabytes, so "10" becomes 10 * 1024 * 1024 = 10485760 bytes.
        long maxSize = 3145728L;
        String globalObj = ServiceDeskUtil.getInstance().getGlobalConfigValue("FileAttachment", "AttachmentSize");
        if (globalObj != null) {
            maxSize = Long.parseLong(globalObj);
            maxSize = maxSize * 1024L * 1024L;
        }
        logger.log(Level.INFO, "file maxSize : " + maxSize);
        attMap.put("maxSize", new Long(maxSize));
        String fileNames = null;
        String fileSizes = null;
        long sizeInBytes = 0L;
        boolean isMutiPart = ServletFileUpload.isMultipartContent(request);
        logger.log(Level.INFO, " isMutiPart ::: " + isMutiPart);
        String base64Data = request.getParameter("fileContent");
        logger.log(Level.INFO, " base64Data ::: " + base64Data);
        // The base64 path is taken only for non-multipart requests with a non-empty fileContent
        // parameter. Otherwise, for a non-multipart request, no file is written and the name
        // fields stay null.
        if (!isMutiPart && base64Data != null && !base64Data.equals("")) {
            int index = base64Data.indexOf("base64,");
            logger.log(Level.INFO, " index ::::: " + index);
            if (index >= 0) {
                // Skips past a data-URL style prefix; "base64," is 7 characters long. Without a
                // marker, the whole value is decoded.
                base64Data = base64Data.substring(index + 7);
            }
            byte[] fileBytes = Base64Coder.decode(base64Data);
            sizeInBytes = fileBytes.length;
            logger.log(Level.INFO, " file size in bytes ::: " + sizeInBytes);
            if (sizeInBytes > maxSize) {
                logger.log(Level.SEVERE, "File size is too large");
                attMap.put("sizeInBytes", new Long(sizeInBytes));
                attMap.put("fileNames", fileNames);
                attMap.put("fileSizes", fileSizes);
                return attMap;
            }
            ByteArrayInputStream arrst = new ByteArrayInputStream(fileBytes);
            BufferedInputStream bufFile = new BufferedInputStream(arrst);
            BufferedOutputStream bufot = null;
            try {
                String fileName = request.getParameter("fileName");
                fileName = getUTFString(fileName);
                // Falls back to this fixed name when the request carries no fileName.
                fileName = fileName != null ? fileName : "Koala.jpg";
                // keep only the last path element so the file stays inside the attachment directory
                fileName = new File(fileName).getName();
                String fileSep = File.separator;
                String dir = System.getProperty("jboss.home.dir") + File.separator + "bin" + File.separator
                        + "Attachments" + File.separator + module + File.separator + userID.toString();
                new File(dir).mkdirs();
                File uploadedFile = new File(dir + File.separator + fileName);
                bufot = new BufferedOutputStream(new FileOutputStream(uploadedFile));
                int c;
                while ((c = bufFile.read()) != -1) {
                    bufot.write(c);
                }
                bufot.close();
                fileNames = fileName;
                fileSizes = Long.toString(uploadedFile.length());
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                if (bufot != null) {
                    bufot.close();
                }
                bufFile.close();
                arrst.close();
            }
        } else if (isMutiPart) {
            // Relies on the multipart body having been parsed earlier and stored under
            // "fileItemList". This list must not be null.
            List<FileItem> items = (List) request.getAttribute("fileItemList");
            FileItem attachmentItem = null;
            String dir = System.getProperty("jboss.home.dir") + File.separator + "bin" + File.separator + "Attachments"
                    + File.separator + module + File.separator + userID.toString();
            new File(dir).mkdirs();
            for (FileItem item : items) {
                if (!item.isFormField()) {
                    try {
                        long size = item.getSize();
                        sizeInBytes += size;
                        // The running total already includes the item that went over, so the
                        // returned sizeInBytes exceeds maxSize and the caller refuses the whole
                        // batch. Items after it are not written or listed.
                        if (sizeInBytes > maxSize) {
                            break;
                        }
                        // Only the last path element of the client-supplied name is kept, so the
                        // write stays inside dir. A second file with the same name in the same
                        // call overwrites the first.
                        String fileName = new File(item.getName()).getName();
                        // Several names and sizes are joined with "##scp##" in the same order, so
                        // the n-th size belongs to the n-th name.
                        fileNames = fileNames != null ? fileNames + "##scp##" + fileName : fileName;
                        fileSizes = fileSizes != null ? fileSizes + "##scp##" + Long.toString(size)
                                : Long.toString(size);
                        File uploadedFile = new File(dir + File.separator + fileName);
                        item.write(uploadedFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        attMap.put("sizeInBytes", new Long(sizeInBytes));
        attMap.put("fileNames", fileNames);
        attMap.put("fileSizes", fileSizes);
        return attMap;
    }

    public static boolean addAttachment(Long userID, Long moduleID, HttpServletRequest request, String module) {
        boolean isAttached = false;
        try {
            HashMap attMap = getAddAttachements(userID, request, module);
            String fileNames = (String) attMap.get("fileNames");
            long maxSize = (Long) attMap.get("maxSize");
            long sizeInBytes = (Long) attMap.get("sizeInBytes");
            // Attachments are recorded only when at least one name came back and the total is
            // strictly below maxSize, so a total exactly equal to the limit is refused here too.
            if (fileNames != null && sizeInBytes < maxSize) {
                System.currentTimeMillis();
                AttachmentUtil.getInstance()
                        .addAttachments(fileNames, (String) attMap.get("fileSizes"), module, userID, moduleID,
                        System.currentTimeMillis());
                isAttached = true;
            } else {
                logger.log(Level.SEVERE, "File size is too large");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAttached;
    }

    public static Long addRequestNote(HashMap notesAddHash) throws Exception {
        Long userID = (Long) notesAddHash.get("userID");
        Long requestID = (Long) notesAddHash.get("requestID");
        String isPublic = (String) notesAddHash.get("isPublic");
        String comment = (String) notesAddHash.get("comment");
        // Technicians are always notified, and the note is always added as a technician.
        String notifyTechnician = "on";
        Long noteID = WorkOrderUtil.getInstance()
                .addNotes(requestID, comment, userID, isPublic, notifyTechnician, "technician");
        return noteID;
    }

    public static Long addAccount(HashMap accountAddHash) throws Exception {
        DataObject dataObj = CustomersUtil.getInstance().addAccountsDetails(accountAddHash);
        Long accountID = (Long) dataObj.getFirstRow("AaaOrganization").get("ORG_ID");
        return accountID;
    }

    public static Long editAccount(HashMap accountAddHash) throws Exception {
        DataObject dataObj = CustomersUtil.getInstance().saveCustomerDetails(accountAddHash);
        Long accountID = (Long) dataObj.getFirstRow("org").get("ORG_ID");
        // Runs after the save so the account ID from the saved row is available.
        CustomersUtil.getInstance().importRelatedSalesRep(accountID, (Long) accountAddHash.get("departmentID"));
        ArrayList accDetails = new ArrayList();
        HashMap updateCustDetailsMap = new HashMap();
        // Maps the account ID to its organisation name, read from the saved data object.
        updateCustDetailsMap.put(accountID.toString(), (String) dataObj.getFirstValue("org", "NAME"));
        accDetails.add(updateCustDetailsMap);
        CustomersUtil.getInstance().logAccDetails(accDetails, 2);
        return accountID;
    }

    public static DataObject addContactLogin(DataObject dataObj, String loginName, String userPwd, Object userID)
            throws Exception {
        // Each row reads its parent's generated key (LOGIN_ID, ACCOUNT_ID, PASSWORD_ID) after the
        // parent row is created, so this order of creation must be kept.
        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        r_login.set("NAME", loginName);
        dataObj.addRow(r_login);
        Row r_acc = new Row("AaaAccount");
        r_acc.set("LOGIN_ID", r_login.get("LOGIN_ID"));
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID", accProfID);
        r_acc.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        r_acc.set("SERVICE_ID", AuthenticationUtil.getServiceId("System"));
        dataObj.addRow(r_acc);
        Row r_act_status = new Row("AaaAccountStatus");
        r_act_status.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_act_status.set("EXPIREAT", new Long(-1L));
        r_act_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dataObj.addRow(r_act_status);
        Row r_pwd = new Row("AaaPassword");
        // The current time in milliseconds serves as the salt and, parsed back, as the password's
        // CREATEDTIME, so the two values are always equal.
        String salt = String.valueOf(System.currentTimeMillis());
        String password = AuthenticationUtil.getEncryptedPassword(userPwd, salt);
        r_pwd.set("PASSWORD", password);
        r_pwd.set("SALT", salt);
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL);
        Long pwdRuleID = (Long) DBUtilities.getInstance()
                .getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID", pwdRuleID);
        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID", pwdProfID);
        r_pwd.set("CREATEDTIME", new Long(salt));
        dataObj.addRow(r_pwd);
        Row r_acc_pwd = new Row("AaaAccPassword");
        r_acc_pwd.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_acc_pwd.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        dataObj.addRow(r_acc_pwd);
        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dataObj.addRow(r_pwd_status);
        Row r_auth_role = new Row("AaaAuthorizedRole");
        r_auth_role.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
        Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
        // The same SDGuest role ID is used both for the account role and for the department role
        // row below.
        r_auth_role.set("ROLE_ID", roleID);
        dataObj.addRow(r_auth_role);
        // dataObj must already hold a DepartmentUser row; the guest role is bound to that
        // department user.
        Object deptUserID = dataObj.getFirstRow("DepartmentUser").get("DEPARTMENTUSERID");
        Row dep_role = new Row("User_DepartmentRoles");
        dep_role.set("DEPARTMENTUSERID", deptUserID);
        dep_role.set("ROLEID", roleID);
        dataObj.addRow(dep_role);
        return dataObj;
    }

    public static Boolean checkAllLoginNames(String loginName, Long userID) throws Exception {
        Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        Long checkUserID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "USER_ID");
        // True when the login name belongs to some user and either no userID was given or it
        // belongs to a different user. A user keeping their own name is not a clash.
        return checkUserID != null && userID == null
                || checkUserID != null && userID != null && !checkUserID.equals(userID);
    }

    public static Boolean checkIfLoginPresent(Long userID) throws Exception {
        Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL, false);
        Long checkUserID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "USER_ID");
        return checkUserID != null;
    }

    public static Vector getDepartmentForApp(Long appID, String module, String operation) throws Exception {
        Vector departmentIDs = new Vector();
        Criteria appcrit = new Criteria(Column.getColumn("ApiAppDetails", "APIAPPDETAILSID"), appID, QueryConstants.EQUAL);
        // appID here is the ApiAppDetails key. It is resolved to the app's user ID, which is what
        // roles and departments are keyed on.
        Long userID = (Long) DBUtilities.getInstance().getResultObject("ApiAppDetails", appcrit, "APPID");
        Vector roleVector = checkRolesInSession(userID);
        String chkRolestr = operation + module;
        // Access requires a role named exactly operation + module. Without it, the result is an
        // empty vector, the same as an app with no live departments.
        if (chkRolestr != null && roleVector != null && roleVector.contains(chkRolestr)) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
            String[] baseTableColumns1 = {"DEPARTMENTID"};
            String[] referencedTableColumns1 = {"DEPARTMENTID"};
            Join join1 = new Join("DepartmentUser", "Department", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));
            sq.addSelectColumn(Column.getColumn("Department", "ISDELETED"));
            // Only departments not marked deleted are returned.
            Criteria crit1 = new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
            Criteria crit = crit1.and(crit2);
            sq.setCriteria(crit);
            DataObject appDept = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            Iterator it = appDept.getRows("DepartmentUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                departmentIDs.addElement(row.get("DEPARTMENTID"));
            }
        }
        return departmentIDs;
    }

    /**
     * The parameter holds a user ID. Roles are looked up for the first department found for that
     * user.
     */
    public static Vector checkRolesInSession(Long appID) throws Exception {
        Vector roleVector = new Vector();
        Criteria deptUserCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), appID, QueryConstants.EQUAL);
        Long departmentID = (Long) DBUtilities.getInstance()
                .getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTID");
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaImpliedRole"));
        String[] baseTableColumns1 = {"IMPLIEDROLE_ID"};
        String[] referencedTableColumns1 = {"ROLE_ID"};
        Join join1 = new Join("AaaImpliedRole", "AaaRole", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        Hashtable appRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(appID, departmentID);
        if (appRoles != null && appRoles.size() > 0) {
            Enumeration e = appRoles.keys();
            while (e.hasMoreElements()) {
                Long roleId = (Long) e.nextElement();
                String roleName = appRoles.get(roleId).toString();
                roleVector.addElement(roleName);
                Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL);
                // The same query is reused for each role, with its criteria replaced. The result
                // holds each direct role name followed by the names of the roles it implies, and
                // duplicates are possible.
                sq.setCriteria(crit);
                DataObject appRole = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                Iterator it = appRole.getRows("AaaRole");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    roleVector.addElement(row.get("NAME"));
                }
            }
        }
        return roleVector;
    }

    public static void deleteApiApp(Long appdetailsID, HttpServletRequest request) throws Exception {
        Criteria apiDetailsCrit = new Criteria(Column.getColumn("ApiAppDetails", "APIAPPDETAILSID"), appdetailsID, QueryConstants.EQUAL);
        // APPID must be read before the details row is deleted, because the role name is built
        // from it.
        Long appID = (Long) DBUtilities.getInstance().getResultObject("ApiAppDetails", apiDetailsCrit, "APPID");
        // Must match the role name built in addNewApiApp.
        String roleName = "SCPApiAppRole_" + appID;
        UserAdminUtil.getInstance().deleteContactDetails(appID, request, true);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(apiDetailsCrit);
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(roleCrit);
    }

    public static Long addApiAppAsContact(HashMap appAddHash) throws Exception {
        String name = (String) appAddHash.get("name");
        String description = (String) appAddHash.get("description");
        Long crTimeLong = new Long(System.currentTimeMillis());
        DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row r_aaUser = new Row("AaaUser");
        r_aaUser.set("FIRST_NAME", name);
        r_aaUser.set("CREATEDTIME", crTimeLong);
        if (description != null) {
            r_aaUser.set("DESCRIPTION", description);
        }
        dataObj.addRow(r_aaUser);
        Row r_user_status = new Row("AaaUserStatus");
        r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_status.set("UPDATEDTIME", crTimeLong);
        dataObj.addRow(r_user_status);
        Row r_sdUser = new Row("SDUser");
        r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
        // Marks the user as an API application rather than an ordinary contact.
        r_sdUser.set("STATUS", "APIACTIVE");
        dataObj.addRow(r_sdUser);
        Row r_contact = new Row("AaaContactInfo");
        dataObj.addRow(r_contact);
        Row r_user_contact = new Row("AaaUserContactInfo");
        r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dataObj.addRow(r_user_contact);
        // The contact rows are committed here on their own, before the role, department and key
        // rows that addNewApiApp adds afterwards.
        ResourcesUtil.getInstance().add(dataObj);
        Long contactID = (Long) dataObj.getFirstRow("AaaUser").get("USER_ID");
        return contactID;
    }

    public static Long addNewApiApp(HashMap apiAppAddHash) throws Exception {
        String appName = (String) apiAppAddHash.get("appName");
        String description = (String) apiAppAddHash.get("description");
        String requestPermission = (String) apiAppAddHash.get("requestPermission");
        String solutionPermission = (String) apiAppAddHash.get("solutionPermission");
        String accountPermission = (String) apiAppAddHash.get("accountPermission");
        Long createdByID = (Long) apiAppAddHash.get("createdByID");
        Long crTimeLong = new Long(System.currentTimeMillis());
        Vector deptIDs = (Vector) apiAppAddHash.get("assignedDepartments");
        String userType = "APIApplication";
        Vector requestVector = new Vector();
        if (requestPermission != null) {
            requestVector = StringUtil.getInstance().makeVector(requestPermission, ",");
        }
        Vector solutionVector = new Vector();
        if (solutionPermission != null) {
            solutionVector = StringUtil.getInstance().makeVector(solutionPermission, ",");
        }
        Vector accountVector = new Vector();
        if (accountPermission != null) {
            accountVector = StringUtil.getInstance().makeVector(accountPermission, ",");
        }
        HashMap appAddHash = new HashMap();
        appAddHash.put("name", appName);
        // A blank or whitespace-only description is left out rather than stored.
        if (description != null && !"".equals(description.trim())) {
            appAddHash.put("description", description);
        }
        Long appID = addApiAppAsContact(appAddHash);
        int i = 0;
        Long serID = ServiceDeskUtil.getInstance().getAaaServiceID();
        String permission = null;
        String showAssignedReqValue = "ViewUnscopedReq";
        String commonRole = "CommonRole";
        DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // The role name is tied to the new user ID; deleteApiApp rebuilds it the same way to
        // remove the role.
        String roleName = "SCPApiAppRole_" + appID;
        String roleDescription = "This a mandatory Role created for the API App " + appName;
        Row roleRow = new Row("AaaRole");
        roleRow.set("NAME", roleName);
        roleRow.set("DESCRIPTION", roleDescription);
        roleRow.set("SERVICE_ID", serID);
        dataObj.addRow(roleRow);
        for (i = 0; i < requestVector.size(); i++) {
            permission = (String) requestVector.get(i);
            dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), permission);
        }
        for (i = 0; i < solutionVector.size(); i++) {
            permission = (String) solutionVector.get(i);
            dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), permission);
        }
        for (i = 0; i < accountVector.size(); i++) {
            permission = (String) accountVector.get(i);
            dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), permission);
            // AccessAllTables is added once, after the last account permission, and only when at
            // least one account permission was given.
            if (i == accountVector.size() - 1) {
                dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), "AccessAllTables");
            }
        }
        // These two permissions are granted to every app, whatever was requested.
        dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), showAssignedReqValue);
        dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), commonRole);
        // assignedDepartments must not be null. Each department gets a DepartmentUser row for the
        // app plus a link from that row to the app role.
        for (i = 0; i < deptIDs.size(); i++) {
            Row r_user_dept = new Row("DepartmentUser");
            r_user_dept.set("DEPARTMENTID", (Long) deptIDs.get(i));
            r_user_dept.set("USERTYPE", userType);
            r_user_dept.set("USERID", appID);
            dataObj.addRow(r_user_dept);
            Row dep_role = new Row("User_DepartmentRoles");
            dep_role.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
            dep_role.set("ROLEID", roleRow.get("ROLE_ID"));
            dataObj.addRow(dep_role);
        }
        // The key is stored with the role and department rows in one add, so they are persisted
        // together.
        String apiKey = generateAPIAppKey();
        Row r_apiDetails = new Row("ApiAppDetails");
        r_apiDetails.set("APPID", appID);
        r_apiDetails.set("APIKEY", apiKey);
        r_apiDetails.set("CREATEDBY", createdByID);
        r_apiDetails.set("CREATEDDATE", crTimeLong);
        dataObj.addRow(r_apiDetails);
        dataObj = ResourcesUtil.getInstance().add(dataObj);
        return appID;
    }	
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
		Criteria apiDetailsCrit = new Criteria(Column.getColumn("ApiAppDetails","APIAPPDETAILSID"),new Long(appdetailsID),QueryConstants.EQUAL);
		Long appID =(Long)DBUtilities.getInstance().getResultObject("ApiAppDetails", apiDetailsCrit, "APPID");
		// The role name is derived from the app id. For example, app id 42 gives
		// "SCPApiAppRole_42".
		String roleName ="SCPApiAppRole_"+appID;
		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),roleName,QueryConstants.EQUAL);
		Long roleID =(Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
		 int i = 0;
		 String permission = null;
    		 String showAssignedReqValue = "ViewUnscopedReq";
    		 String commonRole = "CommonRole";
    		 // Only the role permission rewrite runs inside this transaction. The user row and the
    		 // department rows further down are written after the commit.
    		 ResourcesUtil.getInstance().getUserTransaction().begin();
		 try {
		 // deleting existing permissions for role.
		 Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole","ROLE_ID"),roleID,QueryConstants.EQUAL);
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
		 } catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Updating API Application");
			throw e;
		 }
		 Criteria appcrit = new Criteria(Column.getColumn("AaaUser","USER_ID"),appID,QueryConstants.EQUAL);
		 DataObject appDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser",appcrit);
		 if(appDO.containsTable("AaaUser")){
			appDO.set("AaaUser","FIRST_NAME",appName);
			appDO.set("AaaUser","DESCRIPTION",description);
		 }
		 ResourcesUtil.getInstance().update(appDO);
 		 Criteria deptUserCrit = new Criteria(Column.getColumn("DepartmentUser","USERID"),appID,QueryConstants.EQUAL);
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
		Criteria crit = new Criteria(Column.getColumn("AaaRole","ROLE_ID"),id,QueryConstants.EQUAL);
		sq.setCriteria(crit);
		String[] baseTableColumns = new String[]{"ROLE_ID"};
		String[] referencedTableColumns = new String[]{"ROLE_ID"};
		Join join = new Join("AaaRole","AaaImpliedRole",baseTableColumns,referencedTableColumns,Join.LEFT_JOIN);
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
		Criteria c = new Criteria(Column.getColumn("AaaRole","NAME"),permission,QueryConstants.EQUAL);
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
						crit = new Criteria(Column.getColumn(tableName,columnName),parID,QueryConstants.EQUAL);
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
	/**
	 * Matches udfValue against the pick list without regard to case and returns the caller's
	 * spelling, not the list's. A null list or no match logs a message and returns null.
	 */
	private static String checkPickListValue(List pickList,String udfValue) throws Exception{
		
		if(pickList!= null){
			int size = pickList.size();					
			for(int z=0;z<size;z++){
				String pickListItem = (String) pickList.get(z);
				if(pickListItem.equalsIgnoreCase(udfValue)){
					return udfValue;
				}
			}
		}
		logger.log(Level.INFO,"selected pick list value is not available");
		return null;
	
	}
	/**
	 * Reformats a date string from dateFormat into "dd MMM yyyy, HH:mm:ss". A blank format means
	 * the input is already in that pattern. A blank value, a failed conversion or any exception
	 * gives null.
	 */
	public static String getDateValue(String value,String dateFormat){
		try {
			
			if(value == null || "".equals(value.trim())){
				return null;
			}
			if(dateFormat == null || "".equals(dateFormat.trim())){
				dateFormat = "dd MMM yyyy, HH:mm:ss";
			}
			
		
		String date = DateTime.changeDateFormat(value,dateFormat, "dd MMM yyyy, HH:mm:ss");
		// A converted value equal to the literal "01 Jan 1970, 05:30:00" is treated the same as a
		// failed conversion, and null is returned.
		if(date != null && !"01 Jan 1970, 05:30:00".equals(date)){
			value =date.toString();
		}else{
			value =null;
		}
		}catch (Exception e) {
			e.printStackTrace();
			value =null;
		}
		return value;
	}
	/**
	 * Returns a vector holding one map of four counts as strings. Any exception is logged and an
	 * empty vector is returned. The query keeps only statuses with ISPENDING != 0.
	 */
	public static Vector getRequestOverViewCount(Long departmentID, Long ownerID) throws Exception {
		Vector woVector = new Vector();
		Connection conn = null;
		Statement stmt = null;
		ResultSet set = null;
		try {
			// Element 0 is the start and element 1 is the end of today, both as long values.
			// DueToday uses strict bounds, so a due time exactly on either bound is not counted.
			ArrayList ht= CustomReportUtil.getInstance().getFromToDate("today");
			long fromdate=(Long)ht.get(0);
			long todate=(Long)ht.get(1);
			String query = "Select count(CASE when StatusDefinition.INTERNALNAME='Open' THEN 1 ELSE NULL END) OpenReq , "+
			"count(CASE when StatusDefinition.ISPENDING = 1 THEN 1 ELSE NULL END) PendingReq, " + 
			"count(CASE when WorkOrder.DUEBYTIME > " + fromdate + " AND WorkOrder.DUEBYTIME < " + todate + " THEN 1 ELSE NULL END) as DueToday, " + 
			"count(CASE when WorkOrderStates.ISOVERDUE = 1 AND StatusDefinition.ISPENDING = 1 THEN 1 ELSE NULL END) as OVERDUE from WorkOrderStates "+
			"INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID   "+
			"LEFT JOIN WorkOrder ON WorkOrderStates.WORKORDERID = WorkOrder.WORKORDERID where Workorder.DEPARTMENTID = "+departmentID+" and WorkOrder.ISPARENT=1 and StatusDefinition.ISPENDING != 0";
			// With no owner, the counts cover the whole department.
			if(ownerID != null)
			{
				query+= " AND WorkOrderStates.OWNERID = "+ownerID;
			}

			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			set = stmt.executeQuery(query.toString());
			String openCount = "0";
			String pendingCount = "0";
			String dueTodayCount = "0";
			String dueCount = "0";
			// The aggregate query yields a single row. If no row comes back, every count stays
			// "0".
			while(set.next()){
				openCount = set.getString(1);
				pendingCount = set.getString(2);
				dueTodayCount = set.getString(3);
				dueCount = set.getString(4);
			}
			HashMap overViewMap = new HashMap();
			overViewMap.put("OpenRequests", openCount);
			overViewMap.put("PendingRequests", pendingCount);
			overViewMap.put("DueTodayRequests", dueTodayCount);
			overViewMap.put("OverDueRequests", dueCount);
			woVector.add(overViewMap);
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to execute query for overview "+e);
			e.printStackTrace();
		}
		finally{
			// Closed in reverse order of opening. Failures while closing are ignored.
			try {
				if(set != null){
				set.close();
				}
				if(stmt != null){
				stmt.close();
				}
				if(conn != null){
				conn.close();
				}
			}
			catch (Exception e) {
			}
		}
		
		return woVector;
	}
	
	public static Vector fetchRecentRequestActivity(Long woID) throws Exception 
	{
		Vector woVector = new Vector();
		LinkedHashMap convMap = new LinkedHashMap();
		HashMap config_vals = new HashMap();
		config_vals.put("req_convs",false);
		config_vals.put("sys_convs",true);
		config_vals.put("notes_convs",true);
		
		// Requester conversations are excluded; only system conversations and notes are requested.
		TreeMap converDetails =  WorkOrderUtil.getInstance().getAllConversations(woID, config_vals, null);
		if(converDetails != null && converDetails.size() > 0)
		{
			ArrayList dateArr = new ArrayList();
			ArrayList hashArr = new ArrayList();
			Set set = converDetails.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext()) 
			{
				Map.Entry entry = (Map.Entry)it.next();
				Long date = (Long)entry.getKey();
				Hashtable hash = (Hashtable) entry.getValue();
				dateArr.add(date);
				hashArr.add(hash);
			}
			// walk from the latest conversation backwards
			for( int i = hashArr.size(); i > 0; i-- ){
			Long date = (Long)dateArr.get(i-1);
			Hashtable hash = (Hashtable)hashArr.get(i-1);

				String userName = (String)hash.get("USERNAME");
				String notifyType = (String)hash.get("NOTIFICATIONTYPE");
				String thdReqID = (String)hash.get("THDWOID");
				String notifyID = (String) hash.get("NOTIFYID");
				Boolean hasAttachmentsVal = (Boolean) hash.get("HASATTACHMENTS");
				String desc = "";
				// The date is formatted for the current user, while fetchAllConversationDetails
				// passes a null user.
				Long userId=ServiceDeskUtil.getInstance().getUserId();
				String dateStr = ServiceDeskUtil.getTimeAsString(userId,date, "N/A");
				String hasAttachments = "false";
				if(hasAttachmentsVal != null && hasAttachmentsVal)
				{
					hasAttachments = "true";
				}
				// A non-empty thread ID turns the entry into a WORKORDER, and that ID replaces
				// NOTIFYID as the lookup key.
				if(thdReqID != null && !thdReqID.equals(""))
				{
					notifyType = "WORKORDER";
					notifyID = thdReqID;
				}
			
				if(convMap.size() == 0)
				{
					// Notes entries must carry NOTESID and ISPUBLIC. Their text comes from the
					// entry itself rather than from a table lookup.
					if("Notes".equals(notifyType) ){
						Long noteID = (Long) hash.get("NOTESID");
						notifyID = noteID.toString();
						desc = (String) hash.get("NOTESTEXT");
						Boolean isPublic = (Boolean) hash.get("ISPUBLIC");
						convMap.put("isPublic", isPublic.toString());			
					}
					else if("WORKORDER".equals(notifyType))
					{
						Criteria reqDes = new Criteria(new Column("ConversationDescription","CONVERSATIONID"), new Long(notifyID), QueryConstants.EQUAL); 
						desc = (String)DBUtilities.getInstance().getResultObject("ConversationDescription", reqDes,"DESCRIPTION");
						// The looked-up description is passed through getUnHTMLTrimmedString with
						// 245 as the limit.
						desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					}
					else
					{
						Criteria reqDes = new Criteria(new Column("NotificationToDescription","NOTIFICATIONID"), new Long(notifyID), QueryConstants.EQUAL); 
						desc = (String)DBUtilities.getInstance().getResultObject("NotificationToDescription", reqDes,"NOTIFICATIONDESCRIPTION");
						desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					}
				
					convMap.put("recentActivityType", notifyType);
					convMap.put("recentActivityUser", userName);
					convMap.put("recentActivityID", notifyID);
					convMap.put("recentActivityDate", dateStr);
					convMap.put("recentActivityDesc", desc);
					// The attachment flag is added for every type except Notes.
					if(!("Notes".equals(notifyType))){
						convMap.put("hasAttachments", hasAttachments);
						}
					woVector.add(convMap);
					break;
				}
			}
		}
		
		return woVector;
	}
	
	public static Vector fetchAllConversationDetails(Long woID) throws Exception 
	{
		HashMap config_vals = new HashMap();
		config_vals.put("req_convs",false);
		config_vals.put("sys_convs",true);
		config_vals.put("notes_convs",true);
		
		TreeMap converDetails =  WorkOrderUtil.getInstance().getAllConversations(woID, config_vals, null);
		Vector woVector = new Vector();
		if(converDetails != null && converDetails.size() > 0)
		{
			Set set = converDetails.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				Long date = (Long)entry.getKey();
				Hashtable hash = (Hashtable) entry.getValue();
				String userName = (String)hash.get("USERNAME");
				// A LinkedHashMap keeps the keys in the order they are put.
				HashMap convMap = new LinkedHashMap();
				String notifyType = (String)hash.get("NOTIFICATIONTYPE");
				String thdReqID = (String)hash.get("THDWOID");
				String notifyID = (String) hash.get("NOTIFYID");
				Boolean hasAttachmentsVal = (Boolean) hash.get("HASATTACHMENTS");
				
				// Unlike the recent-activity method, only null is checked here, so an empty
				// THDWOID also switches the entry to WORKORDER.
				if(thdReqID != null)
				{
					notifyType = "WORKORDER";
				}
				String desc = "";
				
				String dateStr = ServiceDeskUtil.getTimeAsString(null,date, "N/A");
				String hasAttachments = "false";
				if(hasAttachmentsVal != null && hasAttachmentsVal)
				{
					hasAttachments = "true";
				}
				// Approval entries are reported to callers under the REQREPLY type.
				if("REQ_APPROVAL".equals(notifyType))
				{
					notifyType = "REQREPLY";
				}
				convMap.put("notifyType", notifyType);
				convMap.put("recentActUser", userName);
				convMap.put("notifDate", dateStr);
				if("Notes".equals(notifyType)){
					Long noteID = (Long) hash.get("NOTESID");
					desc = (String) hash.get("NOTESTEXT");
					// The order matters. Angle brackets are escaped first, then escaped BR tags
					// and newlines are removed, because the removal pattern only matches the
					// escaped form. For example, "a<br>b\nc" becomes "a&lt;br&gt;b\nc" and then
					// "abc". Only the exact forms <BR> and <br> are removed.
					desc = desc.replaceAll("<", "&lt;");
					desc = desc.replaceAll(">", "&gt;");
					desc = desc.replaceAll("&lt;BR&gt;|&lt;br&gt;|\n", "" );
					Boolean isPublic = (Boolean) hash.get("ISPUBLIC");
					convMap.put("noteID", noteID.toString());
					convMap.put("isPublic", isPublic.toString());
				}
				else if("WORKORDER".equals(notifyType))
				{
					Criteria reqDes = new Criteria(new Column("ConversationDescription","CONVERSATIONID"), new Long(thdReqID), QueryConstants.EQUAL); 
					desc = (String)DBUtilities.getInstance().getResultObject("ConversationDescription", reqDes,"DESCRIPTION");
					desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					convMap.put("notifID", thdReqID);
					convMap.put("hasAttachments", hasAttachments);
				}
				else
				{
					Criteria reqDes = new Criteria(Column.getColumn("NotificationToDescription", "NOTIFICATIONID"),new Long(notifyID), QueryConstants.EQUAL); 
					desc = (String)DBUtilities.getInstance().getResultObject("NotificationToDescription", reqDes,"NOTIFICATIONDESCRIPTION");
					desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc,245);
					convMap.put("notifID", notifyID);
					convMap.put("hasAttachments", hasAttachments);
				}
				if(hash.get("LABEL_ID") != null)
				{
					convMap.put("label_name",(String)hash.get("LABEL_NAME"));
					// The stored colour has no leading "#", so one is prepended here.
					convMap.put("label_color","#"+(String)hash.get("LABEL_COLOR"));
				}
				
				convMap.put("notifDesc", desc);	
				woVector.add(convMap);
			}
		}
		return woVector;
	}
	
	 /**
     * Fills the form fields from the request parameters.
     * @param form
     * @param request
     * @param departmentID
     * @throws Exception
     */
    public static void setValuesInForm(WorkOrderForm form, HttpServletRequest request,Long departmentID) throws Exception{
        // Request-only path with no e-mail command.
        setValuesInForm(form,request,departmentID, null,null);
    }
    
  //e-mail command
    public static void setValuesInForm(WorkOrderForm form, HttpServletRequest request,Long departmentID,HashMap emailCommandHash,ArrayList addableFieldsForRequest) throws Exception{
        String woID = form.getWorkOrderID();
        Properties requestProp = null;
        if(request != null){
          requestProp = setRequestDetailsinProperty(request);
        }
        
        String statusName = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("status"))
        	statusName = (String)emailCommandHash.get("status");
        }else{
        	statusName = (String) requestProp.get("status");
        }
        // "0" sets the field to 0 with no lookup. Any other name is resolved to an ID, and an
        // unknown name leaves the form untouched.
        if(statusName != null && "0".equals(statusName.trim())){
        	form.setStatus("0");
        }
        else{
        Integer statusID =(Integer) checkRequestProperty("status",statusName,departmentID);
        if(statusID != null){
            form.setStatus(statusID.toString());
         }
        }
        
        String modeName= null;
        if(emailCommandHash != null)
        	modeName =null;
        else
        modeName = (String)requestProp.get("mode");
        if(modeName != null && "0".equals(modeName.trim())){
        	form.setModeID("0");
        }
        else{
        Integer modeID = (Integer)checkRequestProperty("mode",modeName,departmentID);
        if(modeID != null){
            form.setModeID(modeID.toString());
        }
        }
        String levelName = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("level"))
            levelName = (String)emailCommandHash.get("level");
        }else{
            levelName = (String) requestProp.get("level");
        }
        if(levelName != null && "0".equals(levelName.trim())){
        	form.setLevel("0");
        }
        else{
        Integer levelID = (Integer)checkRequestProperty("level",levelName,departmentID);
        if(levelID != null){
            form.setLevel(levelID.toString());
        }
        }
        boolean isProductEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Product");
        if(isProductEnabled){
        	String productName=null;
        	if(emailCommandHash != null){
        		if(addableFieldsForRequest.contains("product"))
            	productName = (String)emailCommandHash.get("product");
            }else{
                productName = (String) requestProp.get("product");
            }
        	// The lookup is tried before the "0" check. When the Product module is disabled, the
        	// product is cleared.
        	Integer productID =(Integer)checkRequestProperty("product", productName, departmentID);
        	if(productID != null){
	        	form.setProdId(productID.toString());
	        }
        	else if(productName != null && "0".equals(productName.trim())){
            	form.setProdId("0");
            }
        }else{
        	form.setProdId(null);
        }
        
        String priorityName = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("priority"))
        	priorityName = (String)emailCommandHash.get("priority");
        }else{
        	priorityName = (String) requestProp.get("priority");
        }
        if(priorityName != null && "0".equals(priorityName.trim())){
        	form.setPriority("0");
        }
        else{
        Integer priorityID = (Integer)checkRequestProperty("priority",priorityName,departmentID);
        if(priorityID != null){
            form.setPriority(priorityID.toString());
        }
        }
        String category = null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("category"))
        	category = (String)emailCommandHash.get("category");
        }else{
            category = (String) requestProp.get("category");
        }
        // Resetting the category to 0 also resets the sub category and the item.
        if(category != null && "0".equals(category.trim())){
        	form.setCategory("0");
        	form.setSubCategory("0");
        	form.setItem("0");
        }
        else{
        Integer categoryID = (Integer)checkRequestProperty("category",category,departmentID);
        if(categoryID != null){
            form.setCategory(categoryID.toString());
            String subCategory = null;
            if(emailCommandHash != null){
            	// The list entry is "subCategory", but the command key read is "sub category".
            	if(addableFieldsForRequest.contains("subCategory"))
            	subCategory = (String)emailCommandHash.get("sub category");
            }else{
                subCategory = (String) requestProp.get("subCategory");
            }
            // The sub category is resolved only within the chosen category, and the item only
            // within that sub category. When either cannot be resolved, it and everything below it
            // become "0".
            Integer subCategoryID = (Integer)checkRequestProperty("SubCategoryDefinition","NAME",subCategory,"CATEGORYID",categoryID,"ISDELETED","SUBCATEGORYID");
            if(subCategoryID != null){
                form.setSubCategory(subCategoryID.toString());
                String item = null;
                if(emailCommandHash != null){
                	if(addableFieldsForRequest.contains("item"))
                	item = (String)emailCommandHash.get("item");
                }else{
                    item = (String) requestProp.get("item");
                }
                Integer itemID = (Integer)checkRequestProperty("ItemDefinition","NAME",item,"SUBCATEGORYID",subCategoryID,"ISDELETED","ITEMID");
                if(itemID != null){
                    form.setItem(itemID.toString());
                }
                else
                	form.setItem("0");
            }
            else{
            	form.setSubCategory("0");
            	form.setItem("0");
            }
        }
        }
        String groupName= null;
        if(emailCommandHash != null){
        	if(addableFieldsForRequest.contains("group"))
        	groupName = (String)emailCommandHash.get("group");
        }
        else
        groupName = (String) requestProp.get("group");
        Long queueID =(Long) checkRequestProperty("group",groupName,departmentID);
        String technician=null;
        if(emailCommandHash != null){
        	// The list entry is "technician", but the command key read is "support rep".
        	if(addableFieldsForRequest.contains("technician"))
        	technician = (String)emailCommandHash.get("support rep");
        }else{
        technician =  (String) requestProp.get("supportRep");
        }
        Long ownerID=getUserID(technician,"SupportRep",departmentID);
        /*
         * when both group and technician are valid, they are set only if the
         * technician belongs to that group.
         */
        
        if(ownerID != null && queueID != null){
            ArrayList groupTech = WorkOrderUtil.getInstance().getGroupListForTechnician(ownerID);
            if(groupTech != null && groupTech.contains(queueID)){
            form.setGroup(queueID.toString());
            form.setTechnician(ownerID.toString());
            }
        }
        else if(queueID != null){
            form.setGroup(queueID.toString());
        }
        else if(ownerID != null){
            form.setTechnician(ownerID.toString());
        }
        else if(groupName != null && "0".equals(groupName.trim())){
        	form.setGroup("0");
        }
        else if(technician != null && "0".equals(technician.trim())){
        	form.setTechnician("0");
        }
        // The dates come from the request only. Their input format is taken from "time-format" and
        // defaults to "dd MMM yyyy, HH:mm:ss".
        if(emailCommandHash ==null){
        String dateFormat = (String) requestProp.get("time-format");
        if(dateFormat == null || "".equals(dateFormat.trim())){
        	dateFormat = "dd MMM yyyy, HH:mm:ss";
		}
        String createdDate = (String) requestProp.get("createdDate");
        if(createdDate != null && !"".equals(createdDate)){
        	createdDate = getDateValue(createdDate,dateFormat);
            form.setCreatedTime(createdDate);
        }
        String dueDate = (String)requestProp.get("dueByDate");
        if(dueDate != null && !"".equals(dueDate)){
        	dueDate = getDateValue(dueDate,  dateFormat);
            form.setDueByDate(dueDate);
        }   
        String frdueDate = (String)requestProp.get("FRdueByDate");
        if(frdueDate != null && !"".equals(frdueDate)){
        	frdueDate = getDateValue(frdueDate,  dateFormat);
            form.setFrDueByDate(frdueDate);
        }
        }
        String title = null;
        if(emailCommandHash != null){
        	title = (String)emailCommandHash.get("TITLE");
        }else{
        	title = (String) requestProp.get("subject");
        }
        if(title != null && !"".equals(title)){
            form.setTitle(title);
        }
        String description = null;
        if(emailCommandHash != null){
        	description = (String)emailCommandHash.get("DESCRIPTION");
        }else{
        	description = (String) requestProp.get("description");
        }
        if(description != null && !"".equals(description)){
            form.setDescription(description);
        }
        
        HashMap hash = new HashMap();
        // departmentID travels in the map only so setWorkOrderUDF can use it. It is removed before
        // the map is stored as the UDF map.
        hash.put("departmentID",departmentID);
        if(emailCommandHash != null)
        {
        	hash = setWorkOrderUDF(hash, null,emailCommandHash,addableFieldsForRequest);
        }
        else
        {
        	hash = setWorkOrderUDF(hash, requestProp);
        }
        
        Boolean isFcr = null;
        if(emailCommandHash != null){
        	// On the e-mail path FCR is set only when the "fcr" key is present. On the request
        	// path parseBoolean gives false for a missing parameter, so FCR is always set.
        	isFcr = emailCommandHash.containsKey("fcr") ? Boolean.parseBoolean(emailCommandHash.get("fcr").toString()) : null;
        }
        else{
        	isFcr = Boolean.parseBoolean(request.getParameter("mark_fcr"));
        }
        if(isFcr != null){
            form.setIsFcr(isFcr);
        }
        hash.remove("departmentID");
        form.setUdfMap(hash);
        if(request != null){
        // The UDFs with their values are exposed as the request attribute UDFProp only when there
        // is at least one.
        Vector udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("WorkOrder_Fields", woID, departmentID);
        if(udfVector != null && udfVector.size() > 0){
          request.setAttribute("UDFProp", udfVector);
        }
        }
        
       
    }
	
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
				Long loginID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin","USER_ID"),new Long(userID.longValue()),QueryConstants.EQUAL),"LOGIN_ID");
				String name = def_view + "_" + departmentID + "_PERSVIEW_" + loginID;
				Criteria crit = new Criteria(Column.getColumn("ACTableViewConfig","NAME"),name,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ACTableViewConfig","SORTCOLUMN"),null,QueryConstants.NOT_EQUAL));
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
		Criteria apiKeyCrit = new Criteria(Column.getColumn("SRepKeyInfo","SREPAPIKEY"),apikey,QueryConstants.EQUAL);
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
			Criteria userCrit 		= new Criteria(Column.getColumn("AaaLogin","NAME"),userName,QueryConstants.EQUAL);
			Long    user_ID         = (Long) DBUtilities.getInstance().getResultObject("AaaLogin",userCrit,"USER_ID");
			Criteria srepNameCrit 		= new Criteria(Column.getColumn("AaaUser","USER_ID"),user_ID,QueryConstants.EQUAL);
			String srepName = (String) DBUtilities.getInstance().getResultObject("AaaUser",srepNameCrit,"FIRST_NAME");
			Criteria srepCrit 		= new Criteria(Column.getColumn("SRepKeyInfo","SREPID"),user_ID,QueryConstants.EQUAL);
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
			
			Criteria depCrit = new Criteria(Column.getColumn("User_Department","USERID"),user_ID,QueryConstants.EQUAL);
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
		      statusCriteria = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL);
		      statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"),Boolean.TRUE,QueryConstants.EQUAL));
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
		    	group = request.getParameter("group");
			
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
			if("Request".equalsIgnoreCase(module))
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
					Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,QueryConstants.EQUAL);
					c = c.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"),aliasName,QueryConstants.EQUAL));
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
				Criteria crit1 = new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"),tableName,QueryConstants.EQUAL,false);
				Criteria crit2 = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),columnName,QueryConstants.EQUAL,false);
				Criteria crit3 = new Criteria(Column.getColumn("UDF_PickListValues","DEPARTMENTID"),departmentID,QueryConstants.EQUAL,false);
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
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.valueOf(false),QueryConstants.EQUAL));
		Join join1 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},Join.INNER_JOIN);
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition","DEPARTMENTID"));
		// Replaces the ISDELETED criteria set above
		Criteria crit = new Criteria(Column.getColumn("CategoryDefinition","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SubCategoryDefinition","CATEGORYID"),categoryID,QueryConstants.EQUAL));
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


    /**
     * To get the items (ITEMID to NAME) of a subcategory in a department
     */
    public static Hashtable itemDefinition(Integer subcategoryID, Long departmentID) throws Exception {
        /* Table to fetch the data */
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        /* Joins to get the Department ID */
        Join join = new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, Join.INNER_JOIN);
        Join join1 = new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.INNER_JOIN);
        sql.addJoin(join);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "DEPARTMENTID"));
        /* Criteria on the Department ID and the subcategory */
        Criteria crit = new Criteria(Column.getColumn("CategoryDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryID, QueryConstants.EQUAL));
        sql.setCriteria(crit);

        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        /* Data Object is obtained from the SQL statement by executing the query */
        Iterator iter = dataObject.getRows("ItemDefinition");
        Hashtable hash = new Hashtable();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            // Hashtable rejects null keys and values, so a row with a null NAME makes this put
            // throw.
            hash.put(row.get("ITEMID"), row.get("NAME"));
        }
        return hash;
    }

    /**
     * To get the last thread id of a workorder
     */
    public static Long getLastThreadID(Long woID) throws Exception {
        Criteria woTHCrit = new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
        sq.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
        // The second argument is the ascending flag, so false sorts THD_WOID from highest to
        // lowest and getFirstValue returns the latest thread id. The method returns null when the
        // workorder has no threads.
        SortColumn s = new SortColumn(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), false);
        sq.addSortColumn(s);
        sq.setCriteria(woTHCrit);
        DataObject woTHDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        Long longID = null;
        if (!woTHDO.isEmpty() && woTHDO.containsTable("WorkOrder_Threaded")) {
            longID = (Long) woTHDO.getFirstValue("WorkOrder_Threaded", "THD_WOID");
        }
        return longID;
    }

    /**
     * To get the workorder id for a notification
     */
    public static Long getWoIDForNotif(Long notifID) throws Exception {
        Criteria notifCrit = new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), notifID, QueryConstants.EQUAL);
        return (Long) DBUtilities.getInstance().getResultObject("Notify_WorkOrder", notifCrit, "WORKORDERID");
    }

    /**
     * To get the parent workorder id
     */
    public static Long getParentWoID(Long thredID) throws Exception {
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), thredID, QueryConstants.EQUAL);
        // This maps a thread id back to the workorder it was created under, via the same
        // WorkOrder_Threaded table used for the latest thread.
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder_Threaded", woCrit, "WORKORDERID");
    }


    /**
     * To get the addresses, subject and sender for the reply
     */
    public static HashMap getReplyProperties(Long longID, Long origId, String notifyTo) throws Exception {
        logger.log(Level.INFO, "longID :::::: " + longID);
        logger.log(Level.INFO, "origId :::::: " + origId);
        Long userID = null;
        String toAddress = null;
        String ccAddress = null;
        String title = null;
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        NotificationStringParser notifParser = NotificationStringParser.getInstance();
        boolean isConversation = false;

        // origId must not be null. A conversation is any thread id that differs from the parent
        // id; in that case dObject holds the thread and parentDO is fetched separately below.
        isConversation = !origId.equals(longID);
        SelectQuery sql = null;
        if (isConversation) {
            sql = notifFactory.getQueryForConversationThread(longID, origId);
        } else {
            sql = notifFactory.getSelectQuery("Request", longID);
        }
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        DataObject parentDO = dObject;
        if (!longID.equals(origId)) {
            sql = notifFactory.getSelectQuery("Request", origId);
            parentDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        }
        Long notifydeptID = ServiceDeskUtil.getInstance().getDepartmentForWO(origId);
        logger.log(Level.INFO, "notifydeptID :::::: " + notifydeptID);
        // get the actual title of the request for forum mails
        title = "";
        // This title is only used to detect a forum mail. Every branch except the forum one
        // replaces it with the configured subject template rendered against the request data.
        title = notifFactory.getTheRequestTitle(longID);
        // check whether the request is a forum mail
        boolean isF = notifFactory.isForumMail(title);
        // Both forward cases use the forward subject template, and every other notifyTo value uses
        // the reply template. Only NOTIFYFORWARD and NOTIFYREPLY always render against the parent
        // request.
        if (notifyTo != null && notifyTo.equals("REQFORWARD")) {
            title = notifParser.getSubjectConfiguration("RequestForward_E-Mail", notifydeptID);
            if (isConversation) {
                title = notifParser.getNotificationString(dObject, title, null, null, null, null, null, true);
            } else {
                title = notifParser.getNotificationString(parentDO, title, null, null, null, null, null, false);
            }
        } else if (notifyTo != null && notifyTo.equals("NOTIFYFORWARD")) {
            title = notifParser.getSubjectConfiguration("RequestForward_E-Mail", notifydeptID);
            title = notifParser.getNotificationString(parentDO, title);
        } else if (notifyTo != null && notifyTo.equals("NOTIFYREPLY")) {
            title = notifParser.getSubjectConfiguration("RequestReply_E-Mail", notifydeptID);
            title = notifParser.getNotificationString(parentDO, title);
        } else {
            if (isF) {

                if (title != null && title.startsWith("[FORUM : ")) {
                    //Title for forum request would be something like the following
                    //[FORUM : <topic> posted by user <name>]<NewLine>Subject
                    //Need to strip off everything except the subject
                    logger.log(Level.INFO, "title contains [FORUM : ");
                    int ind = title.indexOf("]");
                    if (ind != -1) {
                        // The forum title reads "[FORUM : <topic> posted by user <name>]", a line
                        // break, then the subject. Skipping two characters past the first "]"
                        // drops the bracket and the break, so "[FORUM : T posted by user
                        // U]\nHello" becomes "Hello". This relies on exactly one character
                        // following the bracket.
                        title = title.substring(ind + 2);
                    }
                }

                // Forum replies go to the configured forum address. For REQREPLY this value is
                // replaced whenever a requester user id is found.
                toAddress = ServiceDeskUtil.getInstance().getGlobalConfigValue("ForumConfiguration", "Email");
            } else {
                title = notifParser.getSubjectConfiguration("RequestReply_E-Mail", notifydeptID);
                if (isConversation) {
                    title = notifParser.getNotificationString(dObject, title, null, null, null, null, null, true);
                } else {
                    title = notifParser.getNotificationString(parentDO, title, null, null, null, null, null, false);
                }
            }
        }

        Vector vtr = ServiceDeskUtil.getInstance().getDeptSenderDetails(notifydeptID);
        String sendersName = "";
        String fromAddress = "";
        String sender_Name_Email = null;
        boolean isDepartmentReplyAddrConfigured = false;
        if (vtr != null && !vtr.isEmpty()) {
            // get the value of first row
            Hashtable ht = (Hashtable) vtr.elementAt(0);
            sendersName = (String) ht.get("SENDER_NAME");// NO I18N
            fromAddress = (String) ht.get("REPLY_ADDRESS");// NO I18N
            sender_Name_Email = null;

            // check if from address is not null then, department reply address configured
            if (fromAddress != null && !"".equals(fromAddress)) {
                isDepartmentReplyAddrConfigured = true;
                if (sendersName != null && !"".equals(sendersName)) {
                    sender_Name_Email = sendersName;
                }
                if (sender_Name_Email == null) {
                    sender_Name_Email = fromAddress;
                } else {
                    // With sender name "Support" and reply address R, the display value is
                    // "Support <R>". With no sender name it is just R.
                    sender_Name_Email = sender_Name_Email + " <" + fromAddress + ">";// NO I18N
                }
            }
        }

        // get the group reply address configured for the queue
        DataObject grpReplyAddrDO = null;
        boolean isGroupReplyAddrConfigured = false;
        Long qId = null;

        // A queue reply address replaces the department one entirely, including the sender name.
        // If the group row has no SENDER_NAME, the display value falls back to the bare group
        // address rather than the department name.
        if (!parentDO.isEmpty() && parentDO.containsTable("WorkOrder_Queue")) {
            // get the Queueid to which the workorder is assigned
            Row woQueueRow = parentDO.getFirstRow("WorkOrder_Queue");

            if (woQueueRow != null) {
                qId = (Long) woQueueRow.get("QUEUEID");// No I18N
            }

            // get the reply address configured for the queue
            if (qId != null) {
                Criteria grpReplyCrit = new Criteria(Column.getColumn("Group_ReplyAddress", "QUEUEID"), qId, QueryConstants.EQUAL);
                grpReplyAddrDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Group_ReplyAddress", grpReplyCrit);

                DataObject grpReplyAddrDataObject = grpReplyAddrDO;
                // a group reply address overrides the department one
                if (!grpReplyAddrDataObject.isEmpty() && grpReplyAddrDataObject != null) {
                    String grp_fromAddress = (String) grpReplyAddrDataObject.getFirstRow("Group_ReplyAddress").get("REPLY_ADDRESS");
                    // get the values to set To and from address
                    if (grp_fromAddress != null && !"".equals(grp_fromAddress)) {
                        isGroupReplyAddrConfigured = true;
                        fromAddress = grp_fromAddress;
                        sender_Name_Email = null;
                        sendersName = (String) grpReplyAddrDataObject.getFirstRow("Group_ReplyAddress").get("SENDER_NAME");
                        if (sendersName != null && !"".equals(sendersName)) {
                            sender_Name_Email = sendersName;
                        }
                        if (sender_Name_Email == null) {
                            sender_Name_Email = fromAddress;
                        } else {
                            sender_Name_Email = sender_Name_Email + " <" + fromAddress + ">";// NO I18N
                        }
                    }
                }
            }
        }

        // for mail reply to requester get the requester address and the CC address
        if ("REQREPLY".equals(notifyTo)) {
            if (isConversation) {
                userID = notifFactory.getUserIDFromWO(longID, notifyTo, true);
                // The department sender details and the group reply rows are passed on so that CC
                // building can see the reply addresses chosen above.
                ccAddress = notifFactory.getCCAddress(longID, notifydeptID, true, parentDO, dObject, vtr, grpReplyAddrDO);
            } else {
                userID = notifFactory.getUserIDFromWO(origId, notifyTo, false);
                ccAddress = notifFactory.getCCAddress(origId, notifydeptID, false, parentDO, dObject, vtr, grpReplyAddrDO);
            }
            if (userID != null) {
                toAddress = notifFactory.getNotifyToAddress(userID, "E-Mail");
            }
        } else if ("NOTIFYREPLY".equals(notifyTo)) {
            // for mail reply to notification people, TO and CC come from the notification recipients
            // get the DataObject from Department for ISAUTOCC individual notification department
            DataObject allDeparmentDO = ServiceDeskUtil.getInstance().getDepartmentsCache();
            // The department cache is filtered in memory, which avoids running a fresh query for
            // the ISAUTOCC flag.
            Criteria autoCCcrit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), notifydeptID, QueryConstants.EQUAL); // get for corresponding department
            Boolean isAutoCC = (Boolean) allDeparmentDO.getValue("Department", "ISAUTOCC", autoCCcrit); // get the value for ISAUTOCC

            // set the autocc mail address from address if reply address is configured else blank
            String autoCcEmail = (fromAddress != null && !"".equals(fromAddress)) ? fromAddress : "";

            Criteria c = new Criteria(Column.getColumn("Notification_Recipients", "NOTIFICATIONID"), longID, QueryConstants.EQUAL);
            DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get("Notification_Recipients", c);
            // When no recipient rows exist, TO stays as set earlier and only the auto-CC prefix
            // can be added to CC.
            if (dobj.containsTable("Notification_Recipients")) {

                Iterator it = dobj.getRows("Notification_Recipients");
                boolean isFirst = true;
                ccAddress = "";
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String type = (String) row.get("TO_CC_BCC");
                    String mailID = (String) row.get("RECIPIENT_EMAIL");
                    if (type != null && type.equals("TO")) {
                        if (toAddress != null) {
                            // TO recipients are joined with ", " while CC recipients are joined
                            // with "," alone. For example, two TO rows a and b give "a, b".
                            toAddress = toAddress + ", " + mailID;// No I18N
                        } else {
                            toAddress = mailID;
                        }
                    } else if (type != null && type.equals("CC")) { // No I18N
                        logger.log(Level.FINE, "CC recipients ");
                        // The reply address is dropped from the CC rows because auto-CC adds it at
                        // the front. Without this it would appear twice.
                        if (!mailID.equals(autoCcEmail)) // the reply address is not listed among the CC recipients
                        {
                            if (!isFirst) {
                                ccAddress = ccAddress + ",";// no i18n
                            }
                            ccAddress = ccAddress + mailID;
                            isFirst = false;
                        }
                    }
                }
                if (isAutoCC) {
                    // Auto-CC puts the reply address at the front of the list. With reply address
                    // R and recipients "a,b" the result is "R,a,b". With no remaining CC rows it
                    // is "R,".
                    ccAddress = autoCcEmail + "," + ccAddress; // no i18n
                }
            } else {
                logger.log(Level.FINE, "No notification recipients, hence returning null");
                if (isAutoCC) {
                    ccAddress = autoCcEmail + "," + ccAddress; // no i18n
                }
            }

        }
        // The map always holds all five keys. Missing values become empty strings, never null.
        HashMap replyHash = new HashMap();
        if (toAddress != null && !"".equals(toAddress)) {
            replyHash.put("toAddress", toAddress);
        } else {
            replyHash.put("toAddress", "");
        }
        if (ccAddress != null && !"".equals(ccAddress)) {
            replyHash.put("ccAddress", ccAddress);// no i18n
        } else {
            replyHash.put("ccAddress", "");// no i18n
        }
        if (title != null && !"".equals(title)) {
            replyHash.put("subject", title);// no i18n
        } else {
            replyHash.put("subject", "");// no i18n
        }
        if (fromAddress != null && !"".equals(fromAddress)) {
            replyHash.put("fromAddress", fromAddress);// no i18n
        } else {
            replyHash.put("fromAddress", "");// no i18n
        }
        if (sendersName != null && !"".equals(sendersName)) {
            replyHash.put("sendersName", sendersName);// no i18n
        } else {
            replyHash.put("sendersName", "");// no i18n
        }
        return replyHash;
    }


    /**
     * To get the content of the original mail
     */
    public static String getOriginalContentAPI(Long id, String orgReqIDStr, String notifyTo, Long userID) throws Exception {
        String content = "";
        DataObject dObject;
        DataObject proDObject = null;
        // The department always comes from the parent request, so orgReqIDStr must parse as a long
        // here even when id is given.
        Long notifydeptID = ServiceDeskUtil.getInstance().getDepartmentForWO(new Long(orgReqIDStr)); // get the parent workorder department
        Long longID = null;    // thread or parent requestId
        // A null id means the parent request itself is being answered.
        if (id == null) {
            longID = new Long(orgReqIDStr);
        } else {
            longID = new Long(id.longValue());    // thread requestId
        }
        Long origId = null;    // Parent id
        if (orgReqIDStr != null && !orgReqIDStr.equals("")) {
            origId = new Long(orgReqIDStr);
        } else {
            origId = longID;
        }
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        NotificationStringParser notifParser = NotificationStringParser.getInstance();
        SelectQuery sql = null;
        Boolean isConversation = false;

        if (!origId.equals(longID)) {
            isConversation = true;
            sql = notifFactory.getQueryForConversationThread(longID, origId);
        } else {
            sql = notifFactory.getSelectQuery("Request", longID);
        }

        dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        DataObject parentDO = dObject;
        // fetch the parent request
        if (longID != origId) {
            sql = notifFactory.getSelectQuery("Request", origId);
            parentDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        }
        // Product placeholders are filled only when the request has both an account and a product
        // row, each with a non-null id.
        if (!dObject.isEmpty() && dObject.containsTable("WorkOrder_Product") && dObject.containsTable("WorkOrder_Account")) {
            Row r = dObject.getFirstRow("WorkOrder_Account");
            Long accID = null;
            Object obj = null;
            if (r != null) {
                accID = (Long) r.get("ACCOUNTID");    // accountid
            }
            Row proRow = dObject.getFirstRow("WorkOrder_Product");
            if (proRow != null) {
                obj = proRow.get("PRODUCT_ID");    // Product id
            }
            if (accID != null && obj != null) {
                SelectQuery proSql = notifFactory.getSelectQuery("Product", obj, accID);
                proDObject = ResourcesUtil.getInstance().getPersistenceRemote().get(proSql);
            }

        }
        if (notifyTo != null && notifyTo.equals("REQFORWARD")) // forwarded workorder
        {
            // Product fields are substituted before the general placeholder pass so that pass sees
            // the template with product values already filled.
            content = notifParser.getContentConfiguration("RequestForward_E-Mail", notifydeptID);// Get the forward mail contents and parses the contents based on functions
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            if (isConversation) {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, true);
            } else {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, false);
            }
        } else if (notifyTo != null && notifyTo.equals("NOTIFYFORWARD")) // notify Mail people
        {
            content = notifParser.getContentConfiguration("RequestForward_E-Mail", notifydeptID);
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            // Both notification cases use the "NOTIFYFORWARD" rendering mode with the thread id,
            // so id must be non-null here.
            content = notifParser.getNotificationString(dObject, content, null, null, null, new Long(id.longValue()), "NOTIFYFORWARD");
        } else if (notifyTo != null && notifyTo.equals("NOTIFYREPLY")) // notify Mail people
        {
            content = notifParser.getContentConfiguration("RequestReply_E-Mail", notifydeptID);
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            content = notifParser.getNotificationString(dObject, content, null, null, null, new Long(id.longValue()), "NOTIFYFORWARD");
        } else {
            content = notifParser.getContentConfiguration("RequestReply_E-Mail", notifydeptID);
            if (proDObject != null) {
                content = notifParser.replaceProFields(proDObject, content, null);
            }
            if (isConversation) {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, true);
            } else {
                content = notifParser.getNotificationString(dObject, content, null, null, null, null, null, false);
            }
        }

        // The signature is chosen by the user id passed in, not by the request owner.
        content = includeSignatureAPI(content, userID);
        return content;
    }


    /**
     * To include the user's signature before the content
     */
    public static String includeSignatureAPI(String content, Long sigId) {
        String signature = null;
        try {
            // Any failure here, including a null sigId, leaves content unchanged because the
            // exception is swallowed.
            Criteria sigcriteria = new Criteria(Column.getColumn("SDUserProfile", "USERID"), new Long(sigId.longValue()), QueryConstants.EQUAL);    // signature user criteria
            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get("SDUserProfile", sigcriteria);// user profile
            if (!dobj1.isEmpty()) {
                signature = (String) dobj1.getFirstRow("SDUserProfile").get("SIGNATURE");
            }
            if (signature != null) {
                // With signature S and content C the result is "<br />S<br /><br />C". A user with
                // no profile row or no signature gets the content back as is.
                content = "<br />" + signature + "<br /><br />" + content;
            }
        } catch (Exception e) {
        }
        return content;
    }

	public static HashMap getDefaultModuleFilter(Long moduleID, Long departmentID,SDResourceBundle bnd) throws Exception
	{
		// LinkedHashMap keeps insertion order, and the insertion order here is the order the views
		// are listed in.
		HashMap viewList = new LinkedHashMap();

		// Each moduleID branch adds a fixed set of default views. Any other moduleID returns an
		// empty map.
		if(new Long(1).equals(moduleID))
		{
			viewList.put("MyOpen_Or_Unassigned",bnd.getString("sdp.requests.viewrequest.myopenorunassigned"));
			viewList.put("Unassigned_System",bnd.getString("sdp.requests.viewrequest.unassignedrequests"));
			viewList.put("Open_User",bnd.getString("sdp.requests.viewrequest.myopenrequests"));
			viewList.put("Onhold_User",bnd.getString("sdp.requests.viewrequest.myrequestsonhold"));
			viewList.put("Overdue_User",bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
			viewList.put("All_Pending_User",bnd.getString("sdp.requests.viewrequest.allmypendingrequests"));
			viewList.put("Due_Today_User",bnd.getString("sdp.requests.viewrequest.myrequestsduetoday"));
			viewList.put("Resolved_User",bnd.getString("sdp.requests.viewrequest.myresolvedrequests"));
			viewList.put("All_Completed_User",bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"));
			viewList.put("Open_System",bnd.getString("sdp.requests.viewrequest.openrequests"));
			viewList.put("Onhold_System",bnd.getString("sdp.requests.viewrequest.requestsonhold"));
			viewList.put("Overdue_System",bnd.getString("sdp.requests.viewrequest.overduerequests"));
			viewList.put("Overdue_System_Today",bnd.getString("sdp.requests.viewrequest.requestsduetoday"));
			viewList.put("All_Pending",bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
			viewList.put("Resolved_System",bnd.getString("sdp.requests.viewrequest.resolvedrequests"));
			viewList.put("All_Completed",bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
			viewList.put("All_Requests",bnd.getString("sdp.requests.viewrequest.allrequests"));
			viewList.put("Unavailable_SR_Requests",bnd.getString("scp.scheduler.request.left.view"));
			viewList.put("FCR_Requests",bnd.getString("scp.fcr.request.left.view"));
		}
		else if(new Long(11).equals(moduleID))
		{
			viewList.put("RecentSolutions",bnd.getString("sdp.solution.listview.recentsolutions"));
			viewList.put("AllSolutions",bnd.getString("sdp.solution.listview.allsolutions"));
			viewList.put("AllApprovedSolutions",bnd.getString("sdp.solution.listview.approvedsolutions"));
			viewList.put("Approval_PendingSolutions",bnd.getString("sdp.solution.listview.approvalpendingsolutions"));
			viewList.put("AllUnApprovedSolutions",bnd.getString("sdp.solution.listview.unapprovedsolutions"));
			viewList.put("RejectedSolutions",bnd.getString("sdp.solution.listview.rejectedsolutions"));
			viewList.put("ExpiredSolutions",bnd.getString("scp.solutions.expiredsolutions"));
			viewList.put("Solutions_Expiring_In_7days",bnd.getString("sdp.contract.conViewAct.sel3"));
		} else if(new Long(8).equals(moduleID)) {
            viewList.put("All_Accounts",bnd.getString("sdp.accounts.customview.allaccounts"));
            viewList.put("Recent_Accounts",bnd.getString("sdp.accounts.customview.recentaccounts"));
            // The contract-based account view is offered only while the Contracts module is
            // enabled.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
            viewList.put("Accounts_Contract",bnd.getString("sdp.accounts.customview.accountswithcontract"));
            }
            viewList.put("Accounts_Subaccount",bnd.getString("sdp.accounts.customview.accountswithsubacc"));
            viewList.put("Active_Accounts",bnd.getString("scp.accounts.customView.activeAccount"));
            viewList.put("Inactive_Accounts",bnd.getString("scp.accounts.customView.inactiveAccount"));
        } else if(new Long(9).equals(moduleID)) {
            viewList.put("All_Contacts",bnd.getString("sdp.contacts.allcontacts"));
            viewList.put("Recent_Contacts",bnd.getString("sdp.contacts.customview.recentcontacts"));
            viewList.put("Contacts_Without_Account",bnd.getString("sdp.contacts.customview.contactswithoutacc"));
            viewList.put("Primary_Contacts",bnd.getString("sdp.contacts.customview.primarycontacts"));
            viewList.put("UnApproved_Contacts",bnd.getString("sdp.contacts.defaultview.unapproved"));
            if(ServiceDeskUtil.getInstance().isModuleEnabled("SelfServicePortal")){
            viewList.put("UnRegistered_Contacts",bnd.getString("sdp.contacts.customview.unregistered"));
            }
        }
		return viewList;
	}
	public static HashMap getModuleFilters(Long userID, Long moduleID, Long departmentID,String language) throws Exception
	{
		HashMap viewList = new LinkedHashMap();
		// en_US is used when no language is given, and also when the language string cannot be
		// turned into a locale.
		Locale locale = new Locale("en","US");
		if(language != null && !"".equals(language)) {
			locale = ResourcesUtil.getInstance().getLocaleFromString(language);
			if(locale == null) {
				locale = new Locale("en","US");
			}

		}
		SDResourceBundle bnd =  new SDResourceBundle(locale);
		HashMap def_viewList = getDefaultModuleFilter(moduleID,departmentID,bnd);
		// Each saved view is mapped to a display name in the saved order. The default map is only
		// used to look up labels.
		viewList = getReOrderedRViews(userID,moduleID,departmentID,def_viewList);
		// An empty result means the user has no saved order, so the defaults are used and the
		// user's custom filters are added after them. When a saved order exists, only the saved
		// views are returned and no other custom filters are added.
		if(viewList.size()<1){
			viewList.putAll(def_viewList);
			getCustomFilters(viewList,userID,departmentID,moduleID);
		}

		return viewList;
	}

	private static HashMap getReOrderedRViews(Long userID, Long moduleID, Long departmentID,HashMap def_viewList) throws Exception{
		HashMap viewList = new LinkedHashMap();
		DataObject dObj = ServiceDeskUtil.getInstance().getCustomFilterDoForUser(userID,moduleID,departmentID);
		// With no saved rows the map stays empty, which tells getModuleFilters to fall back to the
		// defaults.
		if(!dObj.isEmpty()){
			Iterator it = dObj.getRows("CustomFilter_Order");
			while(it.hasNext()){
				Row r = (Row) it.next();
				String viewName = (String) r.get("VIEWNAME");
				// Blank view names are skipped so they never become empty entries in the list.
				if(viewName !=null && !"".equals(viewName.trim())){
					viewList.put(viewName,getCustomDisplayNameForViewName(viewName,def_viewList,departmentID));
				}
			}
		}

		return viewList;
	}

	private static String getCustomDisplayNameForViewName(String viewName,HashMap def_viewList,Long departmentID) throws Exception
	{
		DataObject dObj = null;
		Row r = null;
		String displayName = null;
		dObj = ServiceDeskUtil.getInstance().getCustomFilterDO(departmentID);
		// The check is "> 0", not "!= -1", so a name that starts with "MyView" is looked up among
		// the default views instead.
		if(viewName.indexOf("MyView")>0){
			int lastIndex = viewName.lastIndexOf("MyView");
			int ind = 0;
			// views shared across all business units carry an "AllBU_" prefix
			if(viewName.indexOf("AllBU_")!=-1)
			{
				departmentID = null;
				ind = 6;
			}
			// Custom view names end in "_MyView" and may start with "AllBU_", so this cuts out the
			// query id between them. For example, "42_MyView" gives lastIndex 3 and id "42", and
			// "AllBU_42_MyView" gives ind 6, lastIndex 9 and id "42". The "- 1" drops the
			// underscore before "MyView".
			String queryId = viewName.substring(ind, lastIndex-1);
			if(dObj!= null && !dObj.isEmpty() && dObj.containsTable("CustomFilter_Details")){
				// Finds the filter whose CustomFilter_SQL query id matches, joined to
				// CustomFilter_Details on FILTERID, and reads its FILTER_NAME.
				r = dObj.getRow("CustomFilter_Details",new Criteria(Column.getColumn("CustomFilter_SQL", "QUERYID"),queryId,QueryConstants.EQUAL),new Join(new Table("CustomFilter_Details"),new Table("CustomFilter_SQL"),new String[] { "FILTERID" },new String[] { "FILTERID" },Join.LEFT_JOIN));
				if(r != null){
					displayName = (String) r.get("FILTER_NAME");
				}
			}
		}
		else{
			displayName = (String) def_viewList.get(viewName);
		}
		// If nothing matched, the raw view name is shown, so a saved view that has since been
		// removed still shows up under its key.
		displayName = (displayName != null) ? displayName : viewName;
		return displayName;
	}

	private static HashMap getCustomFilters(HashMap viewList, Long userID, Long departmentID, Long moduleID) throws Exception
	{
		DataObject dObj = null;
		dObj = ServiceDeskUtil.getInstance().getCustomFilterDO(departmentID);
		Criteria ownerCrit = new Criteria(Column.getColumn("CustomFilter_Details","OWNERID"),userID,QueryConstants.EQUAL);
		Criteria trueCrit = new Criteria(Column.getColumn("CustomFilter_Details","IS_PUBLIC"),true,QueryConstants.EQUAL);
		Criteria falseCrit = new Criteria(Column.getColumn("CustomFilter_Details","IS_PUBLIC"),false,QueryConstants.EQUAL);
		Criteria moduleCrit = new Criteria(Column.getColumn("CustomFilter_Details","MODULE_ID"),moduleID,QueryConstants.EQUAL);
		// Matches filters the user owns or public ones, limited to this module.
		trueCrit = ownerCrit.or(trueCrit);
		Criteria crit = trueCrit.and(moduleCrit);
		if(dObj!= null && !dObj.isEmpty() && dObj.containsTable("CustomFilter_Details"))	{
			Iterator it  = dObj.getRows("CustomFilter_Details",crit);
			while(it.hasNext()){
				Row r = (Row) it.next();
				Long id = (Long) r.get("FILTERID");
				if(id!=null)
				{
					Row queryRow = dObj.getRow("CustomFilter_SQL",new Criteria(Column.getColumn("CustomFilter_SQL","FILTERID"),id,QueryConstants.EQUAL));
					if(queryRow !=null){
						Long queryID = (Long) queryRow.get("QUERYID");
						String str = (String) r.get("FILTER_NAME");
						// The key "<queryID>_MyView" is the format getCustomDisplayNameForViewName
						// parses back. A filter matched by both loops keeps a single entry because
						// the key is the same.
						viewList.put(queryID+"_MyView",str);
					}
				}
			}
			Criteria crit1 = falseCrit.and(ownerCrit).and(moduleCrit);
			Iterator it1  = dObj.getRows("CustomFilter_Details",crit1);
			while(it1.hasNext()){
				Row r = (Row) it1.next();
				Long id = (Long) r.get("FILTERID");
				if(id!=null)
				{
					Row queryRow = dObj.getRow("CustomFilter_SQL",new Criteria(Column.getColumn("CustomFilter_SQL","FILTERID"),id,QueryConstants.EQUAL));
					if(queryRow !=null){
						Long queryID = (Long) queryRow.get("QUERYID");
						String str = (String) r.get("FILTER_NAME");
						viewList.put(queryID+"_MyView",str);
					}
				}
			}
		}
		return viewList;
	}

	/**
	 * Adds a new product.
	 * @param prodHash
	 * @return the ID of the added product
	 */
	public static Integer addProduct (HashMap prodHash) throws Exception
	{
		String productName = (String) prodHash.get("productName");
		Integer productTypeID = (Integer) prodHash.get("productTypeID");
		String partNo = (String) prodHash.get("partNo");
		String comments = (String) prodHash.get("comments");
		Integer warrantyYears = (Integer) prodHash.get("warrantyYears");
		Integer warrantyMonths = (Integer) prodHash.get("warrantyMonths");
		Double unitPrice = (Double) prodHash.get("unitPrice");
		Long departmentID = (Long) prodHash.get("departmentID");

		// Warranty is stored in months, so 2 years and 3 months gives 27. Both values must be
		// non-null or this throws.
		Integer warrantyPeriod = new Integer((12* warrantyYears.intValue())+warrantyMonths.intValue());

		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row componentRow = new Row("ComponentDefinition");
			componentRow.set("COMPONENTNAME", productName);
			componentRow.set("COMPONENTTYPEID", productTypeID);
			componentRow.set("PARTNO", partNo);
			componentRow.set("COMMENTS" , comments);
			componentRow.set("WARRANTY_PERIOD", warrantyPeriod);
			if(unitPrice != null)
				componentRow.set("UNIT_PRICE", ServiceDeskUtil.getDouble2Dec(new Double(unitPrice.doubleValue())));
			componentRow.set("DEPARTMENTID", departmentID);
			dobj1.addRow(componentRow);
		DataObject prodWO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().add(dobj1);
		// The new id is read from the DataObject returned by add, not from the one that was built.
		Integer productID = (Integer) prodWO.getFirstValue("ComponentDefinition","COMPONENTID");

		return productID;
	}

	public static Integer editProduct (HashMap prodHash) throws Exception
	{
		Integer productID = (Integer) prodHash.get("productID");
		String productName = (String) prodHash.get("productName");
		Integer productTypeID = (Integer) prodHash.get("productTypeID");
		String partNo = (String) prodHash.get("partNo");
		String comments = (String) prodHash.get("comments");
		Integer warrantyYears = (Integer) prodHash.get("warrantyYears");
		Integer warrantyMonths = (Integer) prodHash.get("warrantyMonths");
		Double unitPrice = (Double) prodHash.get("unitPrice");
		Long departmentID = (Long) prodHash.get("departmentID");
		Integer warrantyPeriod = new Integer((12* warrantyYears.intValue())+warrantyMonths.intValue());


		DataObject dobj1 = ProductUtil.getInstance().getProductDetail(productID,departmentID);
		// If the product is not found, nothing is written, but the given productID is still
		// returned.
		if( !dobj1.isEmpty() && dobj1.containsTable("ComponentDefinition")){
			Row componentRow = dobj1.getFirstRow("ComponentDefinition");
			componentRow.set("COMPONENTNAME", productName);
			componentRow.set("COMPONENTTYPEID", productTypeID);
			componentRow.set("PARTNO", partNo);
			componentRow.set("COMMENTS" , comments);
			componentRow.set("WARRANTY_PERIOD", warrantyPeriod);
			if(unitPrice != null)
				componentRow.set("UNIT_PRICE", ServiceDeskUtil.getDouble2Dec(new Double(unitPrice.doubleValue())));
			dobj1.updateRow(componentRow);
			ResourcesUtil.getInstance().update(dobj1);

		}
		return productID;
	}

	/**
	 * Adds a new product type.
	 * @param prodTypeHash
	 * @return the ID of the added product type
	 */
	public static Integer addProductType (HashMap prodTypeHash) throws Exception
	{
		String productTypeName = (String) prodTypeHash.get("productTypeName");
		String comments = (String) prodTypeHash.get("comments");
		Long departmentID = (Long) prodTypeHash.get("departmentID");

		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row comRow  = new Row("ComponentType");
			comRow.set("COMPONENTTYPENAME", productTypeName);
			comRow.set("DEPARTMENTID", departmentID);
			comRow.set("DESCRIPTION", comments);
			dobj1.addRow(comRow);

		DataObject addProdDO = ResourcesUtil.getInstance().add(dobj1);
		Integer productID = (Integer)addProdDO.getFirstValue("ComponentType","COMPONENTTYPEID");

		return productID;
	}

	/**
	 * This method is used to add the sales details of a product.
	 * @param salesHash
	 * @return the ID of the added sales record.
	 */
	public static Long addSalesDetails (HashMap salesHash) throws Exception
	{
		Integer productID = (Integer) salesHash.get("productID");
		Long accountID = (Long) salesHash.get("accountID");
		Double unitPrice = (Double) salesHash.get("unitPrice");
		Double noOfUnits = (Double) salesHash.get("noOfUnits");
		Double discount = (Double) salesHash.get("discount");
		Double tax = (Double) salesHash.get("tax");
		Integer warrantyYears = (Integer) salesHash.get("warrantyYears");
		Integer warrantyMonths = (Integer) salesHash.get("warrantyMonths");
		String comments = (String) salesHash.get("comments");
		Long salesDate = (Long) salesHash.get("salesDate");

		Double netPrice = new Double(0);
		if(unitPrice!= null)
		{
			// Net price is (unit price × units − discount) with tax added as a percentage. For
			// example, 10 × 3 − 5 = 25, and with tax 8 this gives 25 × 1.08 = 27. When unitPrice
			// is set, noOfUnits, discount and tax must also be non-null. Without unitPrice, the
			// net price stays 0.
			netPrice = new Double((unitPrice.doubleValue() * noOfUnits.doubleValue()-discount.doubleValue()));
			netPrice = new Double((netPrice.doubleValue()*(1+0.01*tax.doubleValue())));
		}
		Row custProd = new Row("Customer_Product");
		custProd.set("CUSTOMER_ID",accountID);
		custProd.set("PRODUCT_ID",productID);
		custProd.set("SOLD_DATE", "0");

		if (warrantyYears != null || warrantyMonths != null)
		{
			// Years and months are each optional here. For example, 1 year and no months gives 12.
			// The warranty column is left unset only when both are null.
			int wp = (warrantyYears != null ? warrantyYears.intValue() * 12 : 0) + (warrantyMonths != null ? warrantyMonths.intValue() : 0);
			custProd.set("WARRANTY_PERIOD", new Integer(wp));
		}
		custProd.set("NO_OF_UNITS", noOfUnits);
		custProd.set("UNIT_PRICE", unitPrice);
		custProd.set("TAX_RATE", tax);
		custProd.set("DISCOUNT",discount);
		custProd.set("NET_SP", netPrice);
		custProd.set("COMMENTS", comments);
		custProd.set("SOLD_DATE", salesDate);
		DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		dataObj.addRow(custProd);
		dataObj = ResourcesUtil.getInstance().getPersistenceRemote().add(dataObj);

		Long salesID = (Long) custProd.get("CUSTOMER_PRODUCT_ID");
		return salesID;
	}

	/**
	 * To add a new industry with the industryName and the Industry Description.
	 * @param industryName
	 * @param industryDescription
	 * @return The IndustryID of the added Industry.
	 */
	public static Long addIndustry (String industryName, String industryDescription)
	{
		// Any failure is swallowed and null is returned, so callers must check for null.
		Long industryID = null;
		try {
			DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row r_industry = new Row("Industry_Definition");
				r_industry.set("INDUSTRY_NAME", industryName);
				r_industry.set("INDUSTRY_DESC", industryDescription);
				dobj1.addRow(r_industry);
			DataObject induDO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
			industryID = (Long) induDO.getFirstValue("Industry_Definition", "INDUSTRY_ID");
		}
		catch (Exception e)
		{}

		return industryID;
	}

	/**
	 * Returns the details of a note, request or conversation; notifyType selects which kind id refers to.
	 */
	public static HashMap fetchRequestConversationDetails(Long woID, String id, String notifyType, boolean htmlFormat) throws Exception{
		HashMap hash = new HashMap();
		if("Notes".equalsIgnoreCase(notifyType))
		{
			// id must parse as a Long, otherwise a NumberFormatException is thrown. If the note is
			// not found, an empty map is returned.
			Criteria notescrit = new Criteria(Column.getColumn("Notes", "NOTESID"), new Long(id),QueryConstants.EQUAL);
			DataObject noteDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Notes", notescrit);
			if(!noteDO.isEmpty() && noteDO.containsTable("Notes")){
				Row row = noteDO.getFirstRow("Notes");
				hash = getNoteHash(row,htmlFormat);
			}
		}
		else if("WORKORDER".equalsIgnoreCase(notifyType))
		{
			hash = WorkOrderUtil.getInstance().getConverToRequestDetails(id);
			// Plain-text output converts the HTML description with getText. Otherwise the
			// description is left as HTML.
			if(!htmlFormat){
				String desc = (String) hash.remove("DESCRIPTION");
				desc = ServiceDeskUtil.getInstance().getText(desc);
				hash.put("DESCRIPTION", desc);
			}
			// Internal entries are removed from the result. Attachment details are reduced to a
			// "hasAttachments" flag that is present only when at least one attachment exists.
			Boolean displayStatus = (Boolean) hash.remove("DISPLAYSTATUS");
			Hashtable attDetails = (Hashtable) hash.remove("CONATTDETAILS");
			if(attDetails!=null && attDetails.size() > 0)
			{
				hash.put("hasAttachments", "true" );
			}
		}
		else
		{
			hash = WorkOrderUtil.getInstance().getRequestConversationDetails(id);
			// Conversation details store the text under "DESC". It is moved to "DESCRIPTION" so
			// every branch returns the same key.
			String desc = (String) hash.remove("DESC");
			if(!htmlFormat){
				desc = ServiceDeskUtil.getInstance().getText(desc);
			}
			hash.put("DESCRIPTION", desc);
			Boolean displayStatus = (Boolean) hash.remove("DISPLAYSTATUS");
			Hashtable attDetails = (Hashtable) hash.remove("CONATTDETAILS");
			if(attDetails!=null && attDetails.size() > 0)
			{
				hash.put("hasAttachments", "true" );
			}

		}
		return hash;
	}

    /**
     * Resolves a contact ID by email first, then by name, creating a contact in the department
     * only when the name matches nothing. The ID is returned as a string.
     */
    public static String checkForUser(String userName,String email,String phone,String mobile,Long departmentID)
    throws Exception
    {
        
        String userIDStr=null;
        String newContact="false";
        try
        {
            Long id=null;
            
            // A null or empty email skips the email lookup, but a non-empty email that fails
            // validation aborts the whole call.
            if(email!=null && !email.equals(""))
            {
                if (!validateEmail(email))
                {
                    throw new Exception("Email is not valid");
                }
                
                Long emailuserid=ServiceDeskUtil.getInstance().getContactIDFromEmail(email);
                if(emailuserid!=null)
                {
                    id=emailuserid;
                }
            }
           
            // The name is consulted only when the email found no contact, so an email match wins
            // even if the name belongs to someone else.
            if(id==null && userName!=null && !"".equals(userName))
            {
                id=ServiceDeskUtil.getInstance().getContactID(userName);
                
                if(id==null)
                {
                    id=ServiceDeskUtil.getInstance().addNewUser(userName, departmentID);
                }
            }
           
            if(id!=null)
            {
                userIDStr=id.toString();
                
            }
            else if((userName==null || "".equals(userName)) &&(email==null || "".equals(email)))
            {
                // This is thrown only when both name and email are null or empty.
                throw new Exception("Neither Contact name nor email provided.");
            }
            logger.log(Level.INFO," Inside checkForUser User ID " +userIDStr);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while checkForUser ",e);
            // Every failure above, validation included, is rethrown as a new Exception that
            // carries only this prefix and the original message.
            throw new Exception("Exception while adding/getting contact " + e.getMessage());
        }

        // Failures while updating the contact's details are logged and swallowed, so the ID is
        // still returned.
        try {
            logger.log(Level.INFO," Editing requester details"); 
                  Row editUserRow = new Row("AaaUser");
                  editUserRow.set("USER_ID",new Long(userIDStr));
                  DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser",editUserRow);


                  if(editUserDO.containsTable("AaaUser"))
                  {
                      editUserDO.set("AaaUser", "FIRST_NAME", userName);
                  }
                  if(editUserDO.containsTable("AaaUserContactInfo"))
                  {
                      Long editContID= (Long)editUserDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
                      if(editContID!=null)
                      {
                          Row editContRow = new Row("AaaContactInfo");
                          editContRow.set("CONTACTINFO_ID",editContID);
                          DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                          Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");

                          // Null, empty and "-" all mean "leave the stored value unchanged".
                          // Emails are stored in lower case.
                          if(email!=null && !email.equals("") && !email.equals("-"))
                          {
                              editContactInfoRow.set("EMAILID", email.toLowerCase());
                          }
                          if(phone!=null && !phone.equals("") && !phone.equals("-"))
                          {
                              editContactInfoRow.set("LANDLINE", phone);
                          }
                          if(mobile!=null && !mobile.equals("") && !mobile.equals("-"))
                          {
                              editContactInfoRow.set("MOBILE", mobile);
                          }
                          editContactDO.updateRow(editContactInfoRow);
                          ResourcesUtil.getInstance().update(editContactDO);
                      }
                  }
                  ResourcesUtil.getInstance().update(editUserDO);
                  ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Update", new Long(userIDStr), departmentID);
            }
            catch(Exception e)
            {
                  logger.log(Level.SEVERE,"Exception while editing Contact Info details in checkForUser",e);
            }
            // Links the contact to the department only when it has no DepartmentUser row there
            // yet. It imports the contact's accounts and indexes it as added, and failures here
            // are only logged.
            if("false".equals(newContact)) {
                 Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(userIDStr), QueryConstants.EQUAL);
                Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                Criteria deptCrit = deptCrit1.and(deptCrit2);        
                Long deptUserCheck = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",deptCrit,"USERID");
                if(deptUserCheck==null) {
                    try {

                        CustomersUtil.getInstance().importRelatedAccounts(new Long(userIDStr), departmentID);
                        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add",new Long(userIDStr), departmentID);	
                    }
                    catch(Exception deptuser){
                        logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
                        deptuser.printStackTrace();
                    }
                }    
            }
            return userIDStr;
    }
   
   /**
    * Resolves the account for a request and writes accountID and subAccountID into woAddHash,
    * which is returned after being changed in place.
    */
   public static HashMap checkForAccount(HashMap woAddHash,String customerName,Long userID,Long departmentID)
   throws Exception
   {
       Long custID=null;
       Long subAccountID=null;
       try
       {
           logger.log(Level.INFO," Inside checkForUser check customer");
           
           custID = ServiceDeskUtil.getInstance().getOrganizationID(customerName);
           if(custID!=null) {
                try {
                CustomersUtil.getInstance().importAccountAndSubAccount(custID, departmentID) ;
                Long parentAccID=null;

                // If the named account is a sub-account, its parent becomes the account and the
                // named one becomes the sub-account. For example, naming sub-account 7 under
                // parent 3 gives custID 3 and subAccountID 7.
                Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID,QueryConstants.EQUAL);
                Long issubacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
                if(issubacc!=null){
                    subAccountID = custID;
                    custID = issubacc;
                }
            }catch(Exception deptacc){
                logger.log(Level.SEVERE,"Exception Occured while importing the existing Account and assosiated subaccounts to the department");
                deptacc.printStackTrace();
            }
            }
           // A non-empty name that matches no organization creates one, together with its address,
           // contact-info, customer and department link rows, in a single add.
           if(custID==null && customerName!=null && !customerName.equals(""))
           {
               logger.log(Level.INFO," If ID null add customer");
               DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
               Row r_org = new Row("AaaOrganization");
               r_org.set("NAME", customerName);
               r_org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
               dobj1.addRow(r_org);
               Row r_address = new Row("AaaPostalAddress");
               r_address.set("POSTALADDR_ID", r_org.get("ORG_ID"));
               dobj1.addRow(r_address);
               Row r_org_address = new Row("AaaOrgPostalAddr");
               r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
               r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
               dobj1.addRow(r_org_address);
               //contact Info
               Row r_contact = new Row("AaaContactInfo");
               dobj1.addRow(r_contact);
               Row r_org_contact = new Row("AaaOrgContactInfo");
               r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
               r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
               dobj1.addRow(r_org_contact);
               //customer
               Row r_cust = new Row("Customer");
               r_cust.set("CUSTOMER_ID", r_org.get("ORG_ID"));
               dobj1.addRow(r_cust);
               //dept
               Row r_dept_acc = new Row("Department_Account");
               r_dept_acc.set("DEPARTMENTID", departmentID);
               r_dept_acc.set("ACCOUNTID", r_cust.get("CUSTOMER_ID"));
               dobj1.addRow(r_dept_acc);
               ResourcesUtil.getInstance().add(dobj1);

               custID=(Long)r_org.get("ORG_ID");
               ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", custID, departmentID);
           }
           else if(customerName==null || customerName.equals(""))
           {
               custID=null;
           }
           logger.log(Level.INFO," custID "+custID);
           
           Long dbCustID = null;
           HashMap accHash = ServiceDeskUtil.getInstance().getAccNSubAccForContact(userID);
           // An existing association of the contact overrides subAccountID, even when a different
           // account was named.
           if(accHash.size()>0)
           {
               dbCustID = (Long)accHash.get("accountID");
               subAccountID = (Long)accHash.get("subAccountID");
           }
           
           // With no account named, the contact's stored account is used.
           if(custID==null && dbCustID!=null)
           {
               custID = dbCustID;
           }
           // The contact is linked to the resolved account only when it has no stored account, so
           // an existing link is never replaced.
           if(custID!=null && dbCustID==null)
           {
               logger.log(Level.INFO," If custID not null & dbCustID null");
               DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
               Row r_custUser = new Row("Customer_Requester");
               r_custUser.set("CUSTOMER_ID", custID);
               r_custUser.set("REQUESTER_ID", userID);
               dobj1.addRow(r_custUser);
               Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"),userID, QueryConstants.EQUAL);
               Criteria crit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
               Criteria crit4 = crit2.and(crit3);
               Long user_deptID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",crit4,"DEPARTMENTUSERID");
               Row r_Requester = new Row("Requester");
               r_Requester.set("DEPARTMENTUSERID", user_deptID);
               r_Requester.set("USERSTATUS", "User");
               dobj1.addRow(r_Requester);
               ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
           }
       }
          catch(Exception e)
       {
           // Errors are logged and not rethrown, so woAddHash still receives whatever custID and
           // subAccountID held at the point of failure.
           logger.log(Level.SEVERE,"Exception while checkForCustomer in checkForUser",e);
       }
          woAddHash.put("accountID",custID);
          woAddHash.put("subAccountID",subAccountID);
       return woAddHash;
   }
   
   /**
    * Resolves category, then subcategory, then item, each scoped to its parent's ID. A level is
    * looked up only if the level above resolved, and keys that do not resolve are left out of
    * woAddHash.
    */
   public static HashMap checkCSIRelation(HashMap woAddHash, HashMap csiMap) {
       Long departmentID=(Long)woAddHash.get("departmentID");
       String category = (String)csiMap.get("category");
       Integer categoryID= (Integer)checkRequestProperty("category",category,departmentID);
       if(categoryID!=null){
           woAddHash.put("categoryID",categoryID);
           String subCategory = (String)csiMap.get("subCategory");
           Integer subCategoryID= (Integer)checkRequestProperty("SubCategoryDefinition", "NAME", subCategory, "CATEGORYID", categoryID, "ISDELETED", "SUBCATEGORYID");
           if(subCategoryID!=null){
               woAddHash.put("subCategoryID",subCategoryID);
               String item = (String)csiMap.get("item");
               Integer itemID= (Integer)checkRequestProperty("ItemDefinition", "NAME", item, "SUBCATEGORYID", subCategoryID, "ISDELETED", "ITEMID");
               if(itemID!=null){
                   woAddHash.put("itemID",itemID);
               }
           }
       }
       return woAddHash;
   }
   
   /**
    * Module names are matched case-sensitively, and an unknown module yields an empty role.
    * Contact and account share ViewAccounts.
    */
   public static String getSearchRoleBasedOnModule(String module)throws Exception{
       String role="";
       if("request".equals(module)){
           role="ViewRequests";
       }else if ("contact".equals(module)){
           role="ViewAccounts";
       }else if ("account".equals(module)){
           role="ViewAccounts";
       }else if ("product".equals(module)){
           role="DepartmentAdmin";
       }else if ("solution".equals(module)){
           role="ViewSolutions";
       }else if ("contract".equals(module)){
           role="ViewServiceContract";
       }
       return role;
   }
   public  static Long getNoteAddUserID(Long noteId) throws Exception{
    	  Criteria notescrit = new Criteria(Column.getColumn("Notes","NOTESID"),noteId,QueryConstants.EQUAL);
        Long noteAddedUserId=(Long)DBUtilities.getInstance().getResultObject("Notes",notescrit,"USERID");
        
        return noteAddedUserId;
  }
}
