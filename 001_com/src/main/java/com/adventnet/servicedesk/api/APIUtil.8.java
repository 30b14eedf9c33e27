package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APIUtil {
    public static Logger logger = Logger.getLogger(APIUtil.class.getName());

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
        Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"), Boolean.valueOf(true), 0);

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
        Criteria deptcrit = new Criteria(Column.getColumn("wo", "DEPARTMENTID"), deptids, 8);
        crit = crit.and(deptcrit);

        if(account != null)
        {
            Criteria acccrit1 = new Criteria(Column.getColumn("woacc", "ACCOUNTID"), account, 0);
            Criteria acccrit2 = new Criteria(Column.getColumn("woacc", "SUBACCOUNTID"), account, 0);
            Criteria acccrit3 = acccrit1.or(acccrit2);
            crit = crit.and(acccrit3);
        }

        if(contact != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("wo", "REQUESTERID"), contact, 0));
        }

        // The value "unassigned" (any case, surrounding spaces ignored) selects requests with no
        // owner. A numeric string is taken as the owner's user ID, and any other text is looked up
        // as a name.
        if(supportrep != null && !"".equals(supportrep))
        {
            String supportrepstr = supportrep.trim().toLowerCase();
            if(supportrepstr != null && !"".equals(supportrepstr) && "unassigned".equals(supportrepstr))
            {
                Criteria srepcrit = new Criteria(Column.getColumn("wos", "OWNERID"), null, 0);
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
                    Criteria srepcrit1 = new Criteria(Column.getColumn("wos", "OWNERID"), supportRepID, 0);
                    crit = crit.and(srepcrit1);
                }
            }
        }

        if(status != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("std", "STATUSNAME"), status, 0, false));
        }

        if(level != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("lvd", "LEVELNAME"), level, 0, false));
        }

        if(priority != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("pd", "PRIORITYNAME"), priority, 0, false));
        }
	
	if(mode != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("mdd", "MODENAME"), mode, 0, false));
        }

        if(group != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("queue", "QUEUENAME"), group, 0, false));
        }

        if(product != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), product, 0, false));
        }

        if(producttype != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), producttype, 0, false));
        }

        if(category != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("cd", "CATEGORYNAME"), category, 0, false));
        }

        if(subcategory != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("scd", "NAME"), subcategory, 0, false));
        }

        if(item != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("ItemDefinition", "NAME"), item, 0, false));
        }

        if(contract != null)
        {
            crit = crit.and(new Criteria(Column.getColumn("contract", "CONTRACTNAME"), contract, 0, false));
        }

        if(subject != null)
        {
            // Wraps the term in '*' on both sides, for example "printer" becomes "*printer*", so
            // the pattern can match the term anywhere in TITLE.
            subject = "*" + subject + "*";
            crit = crit.and(new Criteria(Column.getColumn("wo", "TITLE"), subject, 2, false));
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

                Criteria createdcrit1 = new Criteria(Column.getColumn("wo", "CREATEDTIME"), frmdate, 5);
                Criteria createdcrit2 = new Criteria(Column.getColumn("wo", "CREATEDTIME"), todate, 7);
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

                Criteria createdcrit1 = new Criteria(Column.getColumn("wo", "DUEBYTIME"), frmdate, 5);
                Criteria createdcrit2 = new Criteria(Column.getColumn("wo", "DUEBYTIME"), todate, 7);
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

                Criteria createdcrit1 = new Criteria(Column.getColumn("wo", "COMPLETEDTIME"), frmdate, 5);
                Criteria createdcrit2 = new Criteria(Column.getColumn("wo", "COMPLETEDTIME"), todate, 7);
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
            Join j = new Join("AaaUser", "DepartmentUser", r, b, 1);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERTYPE"));

            Criteria crit1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0, false);
            Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), userType, 0);
            if(departmentID != null)
            {
                crit2 = crit2.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0));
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
            Criteria crit1 = new Criteria(Column.getColumn(tableName, columnName), columnValue, 0, false);
            if(depIDColumn != null && departmentID != null)
            {
                crit1 = crit1.and(new Criteria(Column.getColumn(tableName, depIDColumn), departmentID, 0));
            }
            if(deleteColumn != null)
            {
                crit1 = crit1.and(new Criteria(Column.getColumn(tableName, deleteColumn), Boolean.valueOf(false), 0));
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
        Join j11 = new Join("AaaContactInfo","AaaUserContactInfo",r11,b11, 2);
        sqq1.addJoin(j11);

        sqq1.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqq1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sqq1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));

        Column cl1 = Column.getColumn("AaaContactInfo", "EMAILID");
        Criteria ct1 = new Criteria(cl1, emailAddress, 0,false);
        sqq1.setCriteria(ct1);

        DataObject contactDo = ResourcesUtil.getInstance().getPersistenceRemote().get(sqq1);
        if(!contactDo.isEmpty() && contactDo.containsTable("AaaUserContactInfo"))
        {
            contactID = (Long)contactDo.getFirstValue("AaaUserContactInfo", "USER_ID");
        }
        else
        {
            Column cl2 = Column.getColumn("SDUser", "SECONDEMAILID");
            Criteria ct2 = new Criteria(cl2, emailAddress, 0,false);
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
        Criteria deptcrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), departmentName, 0, false);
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


}
