package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds request-list query criteria for API calls.
 */
public class APIUtil {
	
	public static Logger logger = Logger.getLogger(APIUtil.class.getName());

	/**
	 * Narrows sq to the requests of the named view for userID in departmentID, then to what the
	 * user's permissions allow. viewName matches case-insensitively against either the internal
	 * key or the English label.
	 */
	public static SelectQuery setRequestCriteriaForView(String viewName, Long userID, Long departmentID, SelectQuery sq) throws Exception {
        // Fallback used when viewName is null or names no known custom view. It puts a fixed
        // criterion on WORKORDERID instead of leaving theCrit null, so an unrecognised view never
        // gets the unfiltered All_Requests result.
        Criteria nullCrit = new Criteria(Column.getColumn("wo", "WORKORDERID"), new Long("0"), 0);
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
             Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis),7);
             Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis1),5);
             Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
             Criteria crit_due_today_system = crit_open.and(crr_timefactor);
             theCrit = crit_due_today_system;
        }else if(viewName.equalsIgnoreCase("Overdue_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.overduerequests"))){
        	        Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
	    	        // Overdue is read from the ISOVERDUE flag rather than compared against
	    	        // DUEBYTIME.
	    	        Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), (Object)true, 0);
	                Criteria crit_overdue_open = crit_overdue.and(crit_open);
	                theCrit =  crit_overdue_open ; 		    		
	    }else if(viewName.equalsIgnoreCase("Open_System" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.openrequests"))){
	    	        // Status IDs are looked up per department, so the same view can match a
	    	        // different STATUSID in each department.
	    	        Integer opid = SelectQueryUtil.getInstance().getStatusID("Open", departmentID);
		            Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
		            theCrit = open_c;
	    }else if(viewName.equalsIgnoreCase("Onhold_System" ) || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.requestsonhold"))){
            		Integer opid = SelectQueryUtil.getInstance().getStatusID("Onhold", departmentID);
		            Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
		            theCrit = onhold_c;
		            
	    }else if(viewName.equalsIgnoreCase("Closed_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.closedrequests"))){
	    	        Integer clid = SelectQueryUtil.getInstance().getStatusID("Closed",departmentID);
		            Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
		            theCrit = cl_c;
	    }else if(viewName.equalsIgnoreCase("Resolved_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.resolvedrequests"))){  	
	    	     Integer clid = SelectQueryUtil.getInstance().getStatusID("Resolved",departmentID);
		         Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
		         theCrit = cl_c;
	    }else if(viewName.equalsIgnoreCase("Unassigned_System") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.unassignedrequests"))){
        	Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
            // Unassigned is matched by a null USER_ID on the ti alias.
            Criteria crit_unassigned = new Criteria(Column.getColumn("ti", "USER_ID"), null, 0);
    		Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
	        theCrit = crit_unassigned_system;
	    }else if(viewName.equalsIgnoreCase("MyOpen_Or_Unassigned") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myopenorunassigned"))){
        	// Owned requests must be in the exact Open status, while unassigned ones may be in any
        	// pending status. The two sides are ORed.
        	Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
            Integer opid = SelectQueryUtil.getInstance().getStatusID("Open",departmentID);
            Criteria crit_open = new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
            crit_owner = crit_owner.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("ti", "USER_ID"), null, 0);
            Criteria crit_allPending = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
    		Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned;
	    }else if(viewName.equalsIgnoreCase("All_Completed_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"))){
	        	Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
	            Criteria crit_closed = SelectQueryUtil.getInstance().getStatusCriteria("closed",departmentID);
	            Criteria crit_All_com_user = crit_closed.and(crit_owner);
	            theCrit = crit_All_com_user;
	    }
	    else if(viewName.equalsIgnoreCase("Due_Today_User") || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myrequestsduetoday"))){
            	// Same today window as Overdue_System_Today, further limited to requests the user
            	// owns.
            	Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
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
	            Criteria crit_curr_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis1),5);
	            Criteria crit_end_time = new Criteria(Column.getColumn("wo", "DUEBYTIME"),new Long(timeMillis),7);
	            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
	            Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
	            Criteria crit_due_today_user = crit_open.and(crr_timefactor_owner);
	            theCrit = crit_due_today_user;
	    }else if(viewName.equalsIgnoreCase("All_Pending_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.allmypendingrequests"))){
	    	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
                    Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
                    Criteria crit_All_pe_user = crit_open.and(crit_owner);
		            theCrit = crit_All_pe_user;
	    }else if(viewName.equalsIgnoreCase("Overdue_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myoverduerequests"))){
        	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
                    Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
                    Criteria crit_overdue = new Criteria(Column.getColumn("wos", "ISOVERDUE"), (Object)true, 0);
                    Criteria crit_overdue_open = crit_overdue.and(crit_open);
                    Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
		            theCrit = crit_overdue_open_user;
	    }else if(viewName.equalsIgnoreCase("Onhold_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myrequestsonhold"))){
        	       Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
                   Integer ohid = SelectQueryUtil.getInstance().getStatusID("Onhold",departmentID);
		           Criteria onhold_c = new Criteria(Column.getColumn("wos", "STATUSID"), ohid, 0);
		           Criteria crit_onhold_user = onhold_c.and(crit_owner);
		           theCrit = crit_onhold_user;  
	    }else if(viewName.equalsIgnoreCase("Closed_User")||  viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myclosedrequests"))){
        	       Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
  	               Integer clid = SelectQueryUtil.getInstance().getStatusID("Closed",departmentID);
		           Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
		           Criteria crit_cl_user = cl_c.and(crit_owner);
		           theCrit = crit_cl_user;
	    }else if(viewName.equalsIgnoreCase("Open_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myopenrequests"))){
        	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
                    Integer opid = SelectQueryUtil.getInstance().getStatusID("Open",departmentID);
                    Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
                    Criteria crit_open_user = open_c.and(crit_owner);
                    theCrit = crit_open_user;
	    }else if(viewName.equalsIgnoreCase("Resolved_User")  || viewName.equalsIgnoreCase(bnd.getString("sdp.requests.viewrequest.myresolvedrequests"))){  	
	    	        Criteria crit_owner = new Criteria(Column.getColumn("ti", "USER_ID"), userID, 0);
   	                Integer clid = SelectQueryUtil.getInstance().getStatusID("Resolved",departmentID);
		            Criteria cl_c = new Criteria(Column.getColumn("wos", "STATUSID"), clid, 0);
		            Criteria crit_cl_user = cl_c.and(crit_owner);
		            theCrit = crit_cl_user;
	    }else if(viewName.equalsIgnoreCase("Unavailable_SR_Requests") || viewName.equalsIgnoreCase(bnd.getString("scp.scheduler.request.left.view"))){
             	
             	/*First fetch all technicians who are on leave*/
             	long currentTime = System.currentTimeMillis();
        	    // A leave row counts when the current time falls between its START_DATE and
        	    // END_DATE, read once so both bounds use the same instant.
        	    Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo","START_DATE"),new Long(currentTime),6);
        	    crit = crit.and(new Criteria(Column.getColumn("TechLeaveInfo","END_DATE"),new Long(currentTime),4));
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
        	    theCrit = new Criteria(Column.getColumn("wos", "OWNERID"),list.toArray(),8);
	    	    theCrit = theCrit.and(new Criteria(Column.getColumn("wos","OWNERID"),null,1));
	    	    Criteria crit_open = SelectQueryUtil.getInstance().getStatusCriteria("pending",departmentID);
	    	    theCrit = theCrit.and(crit_open);
	    }else if (viewName.equalsIgnoreCase("FCR_Requests") || viewName.equalsIgnoreCase(bnd.getString("scp.fcr.request.left.view"))) {
	        theCrit = new Criteria(Column.getColumn("wos", "ISFCR"), true, 0);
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
									baseTableColumns10, "wot", "wo", 2);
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
						Criteria udf = new Criteria(new Column("dep_tech", "DEPARTMENTID"), departmentID, 0);
						if(theCrit != null){	
							theCrit = theCrit.and(udf);
						}
						else{
							theCrit = udf;
						}	
					}
					if (hasCUST2CUSTF) {
						Criteria udf = new Criteria(new Column("dep_acc", "DEPARTMENTID"), departmentID, 0);
						if(theCrit != null){	
							theCrit = theCrit.and(udf);
						}
						else{
							theCrit = udf;
						}
					}
					if (hasWO2REQF) {
						Criteria udf = new Criteria(new Column("dep_req", "DEPARTMENTID"), departmentID, 0);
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
	        	Criteria ownerCrit = new Criteria(Column.getColumn("wos","OWNERID"), userID, 0);
	        	// With no queues for the technician, only the OWNERID criterion applies.
	        	if(v.size() > 0){
	        		Criteria qTechCrit = new Criteria(Column.getColumn("wo_queue","QUEUEID"), v.toArray(), 8);
	        		ownerCrit = qTechCrit.or(ownerCrit);
	        	}
	        	// Permission criteria are ANDed onto the view filter, or stand alone when the view
	        	// added none.
	        	theCrit = theCrit != null ? theCrit.and(ownerCrit) : ownerCrit;
	        }else if(isUserPermitted(userID, departmentID, "ViewScopedReq")){
	        	Criteria ownerCrit = new Criteria(Column.getColumn("wos","OWNERID"), userID, 0);
	        	Criteria requesterCrit = new Criteria(Column.getColumn("wo","REQUESTERID"), userID, 0);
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

}
