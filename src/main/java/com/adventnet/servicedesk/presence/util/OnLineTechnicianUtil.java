/*
 * Reads and updates technician presence through the persistence layer and hands technician details
 * to the view as request attributes. getInstance returns one shared instance, created on its first
 * call. getTechnicianAvailability may first insert or update one Presence row. It then runs the
 * query built by getTechSelectQuery for the request's department and stores each technician's
 * name, job title, contact details and status in a Hashtable keyed per user id. Last, it stores
 * the ordered list of ids, or the string "Nodata" if anything throws.
 */
package com.adventnet.servicedesk.presence.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class OnLineTechnicianUtil{

    /**
     * Instance logger; it traces request parameters, each technician's collected data and the
     * failure that ends the fetch.
     */
    private Logger logger = Logger.getLogger(OnLineTechnicianUtil.class.getName());
    private static OnLineTechnicianUtil util = null;

    /**
     * Lazily creates the shared instance on the first call, and every later call returns that same
     * object.
     */
    public static OnLineTechnicianUtil getInstance() {
        if(util == null) {
            util  = new OnLineTechnicianUtil();
        }
        return util;
    }

    /**
     * Optionally updates the presence status of one technician, then puts the
     * details of the technicians of the current department into the request.
     */
    public void getTechnicianAvailability(HttpServletRequest request) {
		// All work sits in one try block, so any failure replaces "ArrayListID" with the string
		// "Nodata". Attributes already set by then stay on the request.
		try{
            String otherParent = request.getParameter("otherParent");
            // Only the presence of the parameter matters; any value, even an empty one, sets the
            // attribute to "true".
            if(otherParent != null) {
                request.setAttribute("otherParent", "true");
            }
            String Ch_Id = request.getParameter("changeId");
            String Ch_To = request.getParameter("changeTo");

            logger.log(Level.INFO,"Data Ch_Id  : {0}", Ch_Id);
            logger.log(Level.INFO,"Data Ch_To  : {0}", Ch_To);
            logger.log(Level.INFO,"Data otherParent  : {0}", otherParent);
            // The presence change runs only when changeId is sent. The new status is true only for
            // the exact value "in": for example changeTo=out, changeTo=IN or a missing changeTo
            // all store false.
            if(Ch_Id != null) {
                boolean stat = false;
                if(Ch_To != null && Ch_To.equals("in")){
                    stat = true;
                }
                Criteria ch_crit = new Criteria(new Column("Presence","USER_ID"),Ch_Id,QueryConstants.EQUAL);
                DataObject ch_DO = ResourcesUtil.getInstance().getPersistenceRemote().get("Presence",ch_crit);
                // An upsert keyed on USER_ID: an existing Presence row gets its STATUS
                // overwritten, otherwise a new row with USER_ID and STATUS is added to the empty
                // DataObject.
                if(ch_DO.containsTable("Presence")){
                    ch_DO.set("Presence","STATUS",stat);
                    ResourcesUtil.getInstance().getPersistenceRemote().update(ch_DO);
                }else{
                    Row ch_row;
					ch_row = new Row("Presence");
                    ch_row.set("USER_ID",Ch_Id);
                    ch_row.set("STATUS",stat);
                    ch_DO.addRow(ch_row);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(ch_DO);
                }
            }
			// The change above is saved before this query runs, so the list built below already
			// shows the new status.
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            SelectQuery sqImpl = this.getTechSelectQuery(departmentID);
            DataObject techDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
            // The loop below advances IDIterator, while the two request attributes come from
            // separate get calls rather than from it.
            Iterator IDIterator = techDO.get("AaaUser", "USER_ID");
            Iterator test = techDO.get("AaaUser", "USER_ID");
            request.setAttribute("Iterator", techDO.get("AaaUser", "USER_ID"));
            request.setAttribute("TestIterator", test);
            logger.log(Level.FINE,"Data id itetator : {0}",IDIterator);
		    logger.log(Level.FINE,"Data DataObject : {0}",techDO);
            // Collects user ids in the order the query returns them, which is sorted on
            // FIRST_NAME. It is published only after the loop finishes.
            ArrayList aaa = new ArrayList();
            while(IDIterator.hasNext()) {
                Long UserId = (Long)IDIterator.next();

                aaa.add(UserId);
                String SessionStatus = "CLOSED";
                Criteria crit = new Criteria(new Column("AaaLogin","USER_ID"), UserId, QueryConstants.EQUAL);
                Long LogId = (Long)techDO.getValue("AaaLogin", "LOGIN_ID",crit);

                Criteria c1 = new Criteria(new Column("AaaUser", "USER_ID"), UserId, QueryConstants.EQUAL);
                Criteria c2 = new Criteria(new Column("Presence", "USER_ID"), UserId, QueryConstants.EQUAL);
                // Contact details are found in two steps: this user's CONTACTINFO_ID from
                // AaaUserContactInfo, then the AaaContactInfo row with that id.
                Criteria c31 = new Criteria(new Column("AaaUserContactInfo", "USER_ID"), UserId, QueryConstants.EQUAL);
                Long ConId = (Long)techDO.getValue("AaaUserContactInfo", "CONTACTINFO_ID",c31);
                Criteria c3 = new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"), ConId, QueryConstants.EQUAL);
                Criteria c4 = new Criteria(new Column("SDUser", "USERID"), UserId, QueryConstants.EQUAL);
                // Lookups run against the DataObject already fetched, with no further queries.
                // Rows from left-joined tables can be null, so each one is checked before use.
                Row row = techDO.getRow("AaaUser",c1);
                Row row1 = techDO.getRow("Presence",c2);
                Row row2 = techDO.getRow("AaaContactInfo",c3);
                Row row3 = techDO.getRow("SDUser",c4);
                // Hashtable rejects null values, so each field is put only when present. The view
                // therefore has to handle absent keys such as "Phone" or "Status".
                Hashtable ht = new Hashtable();
                if(row != null) {
                    String nameVal = (String)row.get("FIRST_NAME");
                    if(nameVal != null) {
                        ht.put("Name",nameVal);
                    }
                }
                if(row3 != null) {
                    String jobTitleVal = (String)row3.get("JOBTITLE");
                    if(jobTitleVal != null) {
                        ht.put("JobTitle",jobTitleVal);
                    }
                }
                if(row2 != null) {
                    String emailVal = (String)row2.get("EMAILID");
                    String phoneVal = (String)row2.get("LANDLINE");
                    String mobileVal = (String)row2.get("MOBILE");
                    if(emailVal != null) {
                        ht.put("Email",emailVal);
                    }
                    if(phoneVal != null) {
                        ht.put("Phone",phoneVal);
                    }
                    if(mobileVal != null) {
                        ht.put("Mobile",mobileVal);
                    }
                }
                // STATUS true maps to "ACTIVE" and false to "CLOSED". A technician with no
                // Presence row gets no "Status" key at all.
                if(row1 != null) {
                    Boolean Stat_Boolean = (Boolean)row1.get("STATUS");
                    String statusVal = "CLOSED";
                    if(Stat_Boolean) {
                        statusVal = "ACTIVE";
                    }
                    ht.put("Status",statusVal);

                }
                // Builds one attribute per technician, for example user id 42 gives "ViewHash42",
                // which the view can look up with the ids in "ArrayListID".
                String htName = "ViewHash" + (UserId.toString());
                logger.log(Level.INFO,"Data for user : {0}",UserId);
                logger.log(Level.INFO,"Data for user HashTable -------: {0}",ht);
                logger.log(Level.INFO,"Data for user Name: {0}",htName);
                if(ht!=null){
                    request.setAttribute(htName,ht);
                }
                else{
                    request.setAttribute(htName,"NoData");
                }

            }
            request.setAttribute("ArrayListID",aaa);

        }catch(Exception e) {
            logger.log(Level.INFO,"Exception occured while fetching data : {0}",e);
            request.setAttribute("ArrayListID","Nodata");
        }

    }

    /**
     * Builds the query for the active support technicians of the given department
     * with their contact, login and presence details.
     */
    private  SelectQuery getTechSelectQuery(Long departmentID) throws Exception{
        // Builds a query rooted at AaaUser, limited by Range(1, 500) and sorted on FIRST_NAME.
        Table tb = new Table("AaaUser");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Range range = new  Range(1,500);
        sqImpl.setRange(range);
        SortColumn sc = new SortColumn(new Column("AaaUser", "FIRST_NAME"), true);
        sqImpl.addSortColumn(sc);
        String[] baseTableColumns1 = { "USER_ID" };
        String[] referencedTableColumns1 = { "USERID" };
        // Left joins keep users who lack department, contact or presence rows. The inner joins on
        // SDUser and AaaLogin below drop users without a row in either table.
        Join join1 = new Join("AaaUser", "UserDepartment", baseTableColumns1, referencedTableColumns1,Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        String[] baseTableColumns2 = { "USER_ID" };
        String[] referencedTableColumns2 = { "USER_ID" };
        Join join2 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns2, baseTableColumns2,Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        String[] baseTableColumns3 = { "CONTACTINFO_ID" };
        String[] referencedTableColumns3 = { "CONTACTINFO_ID" };
        Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns3, referencedTableColumns3,Join.LEFT_JOIN);
        sqImpl.addJoin(join3);
        String[] baseTableColumns4 = { "DEPTID" };
        String[] referencedTableColumns4 = { "DEPTID" };
        // DepartmentDefinition is joined but selects no column and takes no criterion.
        Join join4 = new Join("UserDepartment", "DepartmentDefinition", baseTableColumns4, referencedTableColumns4,Join.LEFT_JOIN);
        sqImpl.addJoin(join4);
        String[] baseTableColumns5 = { "USER_ID" };
        String[] referencedTableColumns5 = { "USERID" };
        Join join5 = new Join("AaaUser", "SDUser", baseTableColumns5, referencedTableColumns5,Join.INNER_JOIN);
        sqImpl.addJoin(join5);
        String[] baseTableColumns7 = { "USER_ID" };
        String[] referencedTableColumns7 = { "USER_ID" };
        Join join7 = new Join("AaaUser", "AaaLogin", baseTableColumns7, referencedTableColumns7,Join.INNER_JOIN);
        sqImpl.addJoin(join7);
        String[] baseTableColumns8 = { "USER_ID" };
        String[] referencedTableColumns8 = { "USER_ID" };
        Join join8 = new Join("AaaUser", "Presence", baseTableColumns8, referencedTableColumns8,Join.LEFT_JOIN);
        sqImpl.addJoin(join8);
        String[] baseTableColumns9 = { "USERID" };
        String[] referencedTableColumns9 = { "USERID" };
        // DepartmentUser is reached through SDUser.USERID. Its DEPARTMENTID and USERTYPE are the
        // columns the filter below uses.
        Join join9 = new Join("SDUser", "DepartmentUser", baseTableColumns9, referencedTableColumns9,Join.LEFT_JOIN);
        sqImpl.addJoin(join9);


        // Key columns of each joined table are selected so that getTechnicianAvailability can find
        // rows per table by USER_ID or CONTACTINFO_ID. Aliases such as "FullName" do not change
        // those lookups, which use table column names.
        sqImpl.addSelectColumn(new Column("AaaUser", "USER_ID", "USER_ID"));
        sqImpl.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "FullName"));
        sqImpl.addSelectColumn(new Column("AaaLogin", "LOGIN_ID", "LoginId"));
        sqImpl.addSelectColumn(new Column("AaaLogin", "NAME", "LoginName"));
        sqImpl.addSelectColumn(new Column("AaaLogin", "USER_ID", "USER_ID"));
        sqImpl.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
        sqImpl.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
        sqImpl.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID", "Con_Id"));
        sqImpl.addSelectColumn(new Column("AaaContactInfo", "EMAILID", "Email"));
        sqImpl.addSelectColumn(new Column("AaaContactInfo", "LANDLINE", "Phone"));
        sqImpl.addSelectColumn(new Column("AaaContactInfo", "MOBILE", "Mobile"));
        sqImpl.addSelectColumn(new Column("Presence", "USER_ID", "USER_ID"));
        sqImpl.addSelectColumn(new Column("Presence", "STATUS", "STATUS"));
        sqImpl.addSelectColumn(new Column("SDUser", "USERID", "SDUSERID"));
        sqImpl.addSelectColumn(new Column("SDUser", "JOBTITLE", "JobTitle"));
        sqImpl.addSelectColumn(new Column("DepartmentUser", "USERID"));
        sqImpl.addSelectColumn(new Column("DepartmentUser", "DEPARTMENTID"));
        sqImpl.addSelectColumn(new Column("DepartmentUser", "DEPARTMENTUSERID"));

        // All three conditions are ANDed: SDUser status "ACTIVE", DepartmentUser in the given
        // department and user type "SupportRep". Because they test DepartmentUser columns in the
        // WHERE clause, users without a matching DepartmentUser row are excluded despite the left
        // join.
        Criteria crit2 =  new Criteria(new Column("SDUser", "STATUS"), "ACTIVE",QueryConstants.EQUAL );
        Criteria crit3 = new Criteria(new Column("DepartmentUser", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
        Criteria crit5 =  new Criteria(new Column("DepartmentUser", "USERTYPE"), "SupportRep",QueryConstants.EQUAL );
        Criteria crit4 = crit2.and(crit3);
        crit4 = crit4.and(crit5);
        sqImpl.setCriteria(crit4);
        logger.log(Level.FINE,"Select Query impl: {0}",sqImpl);

        logger.log(Level.FINE,"Criteria : {0}",crit2);
        return sqImpl;
    }
}
