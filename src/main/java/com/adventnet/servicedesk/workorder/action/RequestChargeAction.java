/*
 * Serves the request charge (time entry) screens and writes a tab-separated IIF export of selected
 * charges. execute dispatches first on the "action" parameter (mark charges billed, or show
 * timesheet views) and then on "rcMode" (add, edit or delete a charge). Any other mode goes
 * through setData, which fills the form and request attributes from the stored charge via
 * getDataObjectForRC, before user-defined fields are loaded and the charge page is shown.
 * generatingIIFFile is not called from execute: it queries the charges for given ids and writes
 * one line per charge into a file named from the current time. Besides the lazily created
 * singleton, all state is per request.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.RequestChargeForm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class RequestChargeAction extends Action {
    private static Logger logger = Logger.getLogger(RequestChargeAction.class.getName());
    /**
     * Holds the single instance handed out by getInstance; it is separate from the instances
     * Struts creates to serve execute.
     */
    private static RequestChargeAction requestChargeAction = null;

    /**
     * Synchronized so that two concurrent first calls cannot each create and store their own
     * instance.
     */
    public static synchronized RequestChargeAction getInstance() throws Exception {
        if (requestChargeAction == null) {
            requestChargeAction = new RequestChargeAction();
        }
        return requestChargeAction;
    }

    @Override
	public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse res) throws Exception{
        // "action" is tested before "rcMode", so a billing update or timesheet request returns
        // before any charge mode is looked at.
        String mode = request.getParameter("rcMode");
        String reqtimeEntryId = request.getParameter("RCID");
        RequestChargeForm f = (RequestChargeForm)form;
        // Only logged here; the delete branch reads the same form value again on its own.
        String timeEntryId = f.getRequestCostID();
        logger.log(Level.INFO, "The timeEntry Id iss"+timeEntryId);
        // The department id comes from the request's work order and scopes the user-defined time
        // entry fields loaded at the end.
        Long woIDFromHttpRequest = ServiceDeskUtil.getInstance().getWOIDFromHttpRequest(request);
        Long departmentID = ServiceDeskUtil.getInstance().getWODepartmentId(woIDFromHttpRequest,request); 
        Long userID = (Long)request.getSession().getAttribute("userID");
        String action = request.getParameter("action");
		// Splits "ids" on commas, for example "5,9" into {"5","9"}, and sets CHARGETYPE to
		// "Billed" on those rows, then writes "true". If "ids" is missing, split throws a
		// NullPointerException, which is caught and logged, and nothing is written to the
		// response.
		if("updateBillingStatus".equals(action))
		{
			try{
				String reqChIds = request.getParameter("ids");
				String billableIDs[] = reqChIds.split(",");
				String billingStatus = "Billed";
				Criteria editCrit = new Criteria(Column.getColumn("RequestCharges", "REQUESTCHARGEID"), billableIDs, QueryConstants.IN);
		    	DBUtilities.getInstance().updateColumnStatus("RequestCharges", "CHARGETYPE", billingStatus, editCrit);
		    	res.setContentType("text/xml");
		        res.setCharacterEncoding("UTF-8");
		        PrintWriter out = res.getWriter();
				out.print("true");
		        out.close();
			}catch(Exception e){
				logger.log(Level.INFO, "problem in Updating Billing status ::::::::::::: ", e);
			}
			// A null forward is returned because the reply body has already been written here.
			return map.findForward(null);
		}
		// The view comes from the "viewName" parameter, else from the stored user preference. It
		// is saved as the preference only when ViewChanged is "true", and falls back to "Billable"
		// when neither source gives one.
		if ("timesheets".equals(action)) {
			TreeMap views = getDefaultViews(request);
			request.setAttribute("defaultViews", views);
			
			String viewChanged = request.getParameter("ViewChanged");
			String viewName = request.getParameter("viewName");
			if (viewName == null) {
				 viewName = ServiceDeskUtil.getInstance().getUserPreference(request, "TIMESHEETS_VIEWNAME");
			}
			if (viewChanged != null && "true".equals(viewChanged)) {
				ServiceDeskUtil.getInstance().setUserPreference(request, "TIMESHEETS_VIEWNAME", viewName);
			}
			
			if (viewName == null) {
				viewName = "Billable"; // No I18N
			}
			request.setAttribute("viewName", viewName);
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.header.timesheets"));
			return map.findForward("timesheetsList"); 
		}
        // On failure the error is stored as a request attribute and a failure message. Control
        // then continues to the charge page instead of returning.
        if ("new_cost".equals(mode)) {
            try {
				WorkOrderUtil.getInstance().addRequestCharges(request, f);
			} catch (Exception e) {
				e.printStackTrace();
				request.setAttribute("operationFaild", "Unable to add request charges");
				logger.log(Level.SEVERE, "problem in adding new request cost entry", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requesterrmsg"), true);
			}
        } else if ("edit_cost".equals(mode)) {
            try {
				WorkOrderUtil.getInstance().updateRequestCharges(request,f);
				request.setAttribute("action", "edit");
			} catch (Exception e) {
				e.printStackTrace();
				request.setAttribute("operationFaild", "Unable to update request charge");
				logger.log(Level.SEVERE, "problem in updating request charge entry", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requesterrmsg"), true);
			}
		}else if ("delete_cost".equals(mode)) {
			String rcIDstr = f.getRequestCostID();
			String msg = "failure";
			if((rcIDstr != null) && !("".equals(rcIDstr))){
				try {
					WorkOrderUtil.getInstance().deleteRequestCharge(new Long(rcIDstr),userID);
					msg = "success";
				} catch (Exception e) {
				e.printStackTrace();
				request.setAttribute("operationFaild", "Unable to delete this request charge");
				logger.log(Level.SEVERE, "problem in deleting request charge entry", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requesterrmsg"), true);
				}
			}
			res.setContentType("text/plain");
			PrintWriter out = res.getWriter();
			out.print(msg);
	        out.close();
			return map.findForward(null);
		}else {
            // Covers "editRC" and requests without a known mode. setData fills the form shown on
            // the charge page.
            setData(f,request, form);
        }
        try{
            Vector udfFields = null;
            System.out.println("The reqtimeEntryId  is "+reqtimeEntryId);
			// With an RCID, the fields come with the values stored for that entry. Otherwise only
			// the field definitions for the department are loaded. The attribute is set only when
			// at least one field exists.
			if(reqtimeEntryId != null)
			{
                System.out.println("Inside getUDFWithVCalues");
				udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("TimeEntry_Fields",reqtimeEntryId,departmentID );
			}
			else
			{
                udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("TimeEntry_Fields",departmentID);
			}
            if(udfFields.size()>0 ){
				request.setAttribute("timeEntryUDFProps", udfFields);
			}
        }catch(Exception e){
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.addproduct.failure.udf"), true);
			logger.log(Level.SEVERE,"Error while fetching the Time Entry User Defined fields : ",e);
        }
        // Reached after add, edit or the default path. Delete and the "action" branches have
        // already returned.
        return map.findForward("showRequestCostPage");
        
    }
    
    /**
     * In "editRC" mode, fills the form from the stored charge. Otherwise, fills it for a new entry
     * from the technicianID and workOrderID parameters. Any exception is printed and logged and
     * sets "operationFaild", so the page still renders with whatever was set before the failure.
     */
    private void setData(RequestChargeForm f, HttpServletRequest request,ActionForm form) {
        try {
            String mode = request.getParameter("rcMode");
            String createdBy = null;
            String workOrderID = request.getParameter("workOrderID");
            // createdTime "0" and executedTime "-1" mark "not loaded from the database". The
            // checks after the if/else replace them with the current time.
            String requestCostID = null, createdTime = "0", costperhour=null, cost=null, addCost=null, name = null;
            String executedTime = "-1";
            String time = null, title = null, workHours=null;
            Long contractID = null;
			String contractName = null, supportPlanName=null;
			Double costperhr=null, costperincident=null;
			String supportPlanTypeName = null;
			Long supportPlanTypeID = null;
			Long woID = null;
			// woID stays null when the parameter is absent, and that null is passed on for the
			// department lookup.
			if (workOrderID!=null){
				woID= new Long(workOrderID);
			}
			Long departmentID = ServiceDeskUtil.getInstance().getWODepartmentId(woID,request); 
			Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            if(mode!=null && mode.equals("editRC"))
            {
                requestCostID = request.getParameter("RCID");
				if(requestCostID != null){
					DataObject dob = getDataObjectForRC(new Long(requestCostID));
					// Fields are filled only when the query returned a RequestCharges row. An
					// unknown RCID leaves the form as it was.
					if(dob!=null && dob.containsTable("RequestCharges")){
						Long rc_id = (Long)dob.getFirstValue("RequestCharges","REQUESTCHARGEID");
						f.setRequestCostID(rc_id.toString());
						Long cre_date = (Long)dob.getFirstValue("RequestCharges","DATETIME");
						if(cre_date!=null){
							createdTime = cre_date.toString();
						}
						f.setCreatedTime(ServiceDeskUtil.getTimeAsString(userId,cre_date,"dd MMM yyyy, HH:mm:ss","-"));
					
						Long cre_by = (Long)dob.getFirstValue("RequestCharges","OWNERID");
						f.setCreatedBy(cre_by.toString());
					    
						Long req_Type = (Long)dob.getFirstValue("RequestCharges","REQUESTCHARGETYPEID");
						System.out.println("request Charge Type I do view is "+req_Type);
						if(req_Type!=null){
							f.setRequestType(req_Type.toString());
						}
						
						// User-defined field values are copied into the form, which must also be a
						// UDFForm, keyed by the charge id.
						Vector udfVector =  ServiceDeskUtil.getInstance().getUserDefinedFields("TimeEntry_Fields",departmentID);
	                    if(udfVector.size()>0) {
			            ServiceDeskUtil.getInstance().setUDFColumValues("TimeEntry_Fields",udfVector,new Long(requestCostID) ,(UDFForm) form);
			            }
						Double addCharge = (Double)dob.getFirstValue("RequestCharges","ADDCOST");
						 f.setAddCost(addCharge.toString());
						Double amount = (Double)dob.getFirstValue("RequestCharges","AMOUNT");
						// Rounds to two decimals. For example, 12.345 becomes 1234.5, Math.round
						// gives 1235, and dividing by 100.0 gives 12.35.
						amount= Math.round(amount*100.0)/100.0;
						f.setCost(amount.toString());
						Long exe_time = (Long)dob.getFirstValue("RequestCharges","EXECUTEDTIME");
						if(exe_time!= null)
						{
							executedTime = exe_time.toString();
						}
						Long rateTypeID = (Long)dob.getFirstValue("RequestCharges","RATETYPEID");
						if(rateTypeID!= null){
							f.setRateTypeID(rateTypeID.toString());	
							request.setAttribute("rateTypeID", rateTypeID.toString());
						}
						Long w_id = (Long)dob.getFirstValue("WorkOrder","WORKORDERID");
						workOrderID = w_id.toString();
						f.setWorkOrderID(w_id.toString());
						title = (String)dob.getFirstValue("WorkOrder","TITLE");
						f.setTitle(title);
						String desc = (String)dob.getFirstValue("RequestCharges","DESCRIPTION");
                        if(desc != null)
                        {
                            // Stored descriptions hold <BR> markers, literal or HTML-escaped. Both
                            // are turned back into newlines for editing.
                            desc = desc.replaceAll("<BR>", "\n");
                            desc = desc.replaceAll("&lt;BR&gt;", "\n");
                            f.setDescription(desc);
                        }
                        Long workTime = (Long)dob.getFirstValue("RequestCharges","MM2COMPLETEREQUEST");
						// Splits the stored milliseconds into hours and minutes. For example,
						// 5,400,000 ms is 5400 s, then 90 min, then 1 hour, and min %= 60 leaves
						// 30. Hours are not reduced, so 25 hours stays 25.
						long sec = workTime / 1000L;
						long min = sec / 60L;
						long hours = min / 60L;
						
						min %= 60L;
				        
						f.setWorkMinutes(new Long(min).toString());
						f.setWorkHours(new Long(hours).toString());
                        // The raw millisecond value is also kept, alongside the split hours and
                        // minutes.
                        f.setEditWorkTime(workTime.toString());
                        // These values come from the left joins in getDataObjectForRC, so only the
                        // first technician row found is shown.
                        Long tech_id = (Long)dob.getFirstValue("AaaUser","USER_ID");
						f.setTechnicianID(tech_id.toString());
						String tech_name = (String)dob.getFirstValue("AaaUser","FIRST_NAME");
						f.setTechnicianName(tech_name);
						String billingStatus = (String)dob.getFirstValue("RequestCharges","CHARGETYPE");
						request.setAttribute("billingStatus", billingStatus);
					}
                }               
            }else{
				// New entry: rate type defaults to "0", and the title is read from WorkOrder. A
				// missing or non-numeric workOrderID makes new Long throw, which lands in the
				// outer catch.
				String technicianID = request.getParameter("technicianID");
				if(technicianID != null){
					f.setTechnicianID(technicianID);
				}
				workOrderID = request.getParameter("workOrderID");
				request.setAttribute("rateTypeID", "0");
				f.setWorkOrderID(workOrderID);
				Criteria crit_wo = new Criteria(new Column("WorkOrder","WORKORDERID"),(new Long(workOrderID)),QueryConstants.EQUAL);
				title = (String)DBUtilities.getInstance().getResultObject("WorkOrder",crit_wo,"TITLE");
				f.setTitle(title);
			}
			// Still "0" for a new entry or a stored null DATETIME. The current time is used both
			// for the form and for the displayed value.
			if(("0").equals(createdTime)){
				Date dt = Calendar.getInstance(Locale.US).getTime();
				f.setCreatedTime(String.valueOf(dt.getTime()));
				createdTime = String.valueOf(dt.getTime());
			}
			request.setAttribute("createdTime",ServiceDeskUtil.getTimeAsString(userId,new Long(createdTime),"dd MMM yyyy, HH:mm:ss","-"));
            // The execution time defaults to now unless a stored value was loaded.
            if(!(("").equals(executedTime)) && !(("-1").equals(executedTime))){
				f.setExecutedTime( ServiceDeskUtil.getTimeAsString(userId, new Long(executedTime),"dd MMM yyyy, HH:mm:ss","-"));
			}else{
				f.setExecutedTime(ServiceDeskUtil.getTimeAsString(userId, new Long(System.currentTimeMillis()),"dd MMM yyyy, HH:mm:ss","-"));
			}
			// A null or "-1" creator falls back to the session user, and that id is resolved to
			// the displayed name.
			if((f.getCreatedBy()== null) || (f.getCreatedBy().equals("-1"))){
				f.setCreatedBy(request.getSession().getAttribute("userID").toString());
			}
			String userName =ServiceDeskUtil.getInstance().getUserName(new Long(f.getCreatedBy()));
			request.setAttribute("createdBy",userName);
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
			// Technician names and costs and the time entry types are loaded for the department.
			// getAsArrayList stores each under the attribute name given.
			Hashtable tech_name = ServiceDeskUtil.getInstance().getAllTechnician(departmentID);
            ServiceDeskUtil.getInstance().getAsArrayList(tech_name,request,"techniciansName");
            Hashtable tech_cost = WorkOrderUtil.getInstance().getAllTechniciansCost(departmentID);
            ServiceDeskUtil.getInstance().getAsArrayList(ServiceDeskUtil.getInstance().getTimeEntryTypes(departmentID),request,"reqTypeArrayList");
			
			String woIDch = f.getWorkOrderID();
			// Contract values come from the work order when one is known. Otherwise the form's
			// cost per hour is exposed directly.
			if(woIDch != null){
				WorkOrderUtil.getInstance().setContractValues(new Long(woIDch),request,true);
                                
			}else{
				request.setAttribute("costperhour",f.getCostperhour());
			}
            // Form values are mirrored as request attributes so that the page can read them
            // whether they came from the database or the parameters.
            request.setAttribute("techniciansCost", tech_cost);
            request.setAttribute("requestCostID",f.getRequestCostID());
			request.setAttribute("workOrderID", workOrderID);
            request.setAttribute("technicianID", f.getTechnicianID());
            request.setAttribute("requestCostID", f.getRequestCostID());
            request.setAttribute("description", f.getDescription());
            request.setAttribute("technicianName", f.getTechnicianName());
            request.setAttribute("workHours", f.getWorkHours());
            request.setAttribute("workMinutes", f.getWorkMinutes());
            request.setAttribute("addCost", f.getAddCost());
            request.setAttribute("cost", f.getCost());
            request.setAttribute("title", f.getTitle());
            request.setAttribute("editWorkTime", f.getEditWorkTime());
			
        } catch (Exception e) {
        	e.printStackTrace();
            System.out.println("Excepiton while fetching technicians. {0}");
            logger.log(Level.SEVERE, "problem in fetching request charge details", e);
            request.setAttribute("operationFaild", "Unable to fetch request charge details");
        }
    }
	
	/**
	 * Loads one charge by id, with its work order and technicians. Left joins keep the charge row
	 * even when it has no work order or technician entries. setData reads only the first value of
	 * each table from the result.
	 */
	public DataObject getDataObjectForRC(Long rcID)throws Exception{
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("RequestCharges"));
        Column col = new Column("RequestCharges", "REQUESTCHARGEID");
        Join j1 = new Join("RequestCharges","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN); 
        sqi.addJoin(j1);
		Range range = new Range(1,0);
		sqi.setRange(range);
		sqi.addSelectColumn(new Column("RequestCharges","WORKORDERID","Woid"));
		sqi.addSelectColumn(new Column("RequestCharges","REQUESTCHARGEID","Rcid"));
		sqi.addSelectColumn(new Column("AaaUser","USER_ID","TechnicianID"));
		sqi.addSelectColumn(new Column("AaaUser","FIRST_NAME","TechnicianName"));
		sqi.addSelectColumn(new Column("RequestCharges","DESCRIPTION","Desc"));
		sqi.addSelectColumn(new Column("RequestCharges","MM2COMPLETEREQUEST","HHMM"));
		sqi.addSelectColumn(new Column("RequestCharges","AMOUNT","AMT"));
		sqi.addSelectColumn(new Column("RequestCharges","OWNERID","RequesterID"));
		sqi.addSelectColumn(new Column("RequestCharges","DATETIME","DateTime"));
		sqi.addSelectColumn(new Column("RequestCharges","EXECUTEDTIME"));
		sqi.addSelectColumn(new Column("RequestCharges","ADDCOST","ADDCOST"));
		sqi.addSelectColumn(new Column("RequestCharges","REQUESTCHARGETYPEID"));
		sqi.addSelectColumn(new Column("RequestCharges","CHARGETYPE"));
        sqi.addSelectColumn(new Column("RequestCharges","RATETYPEID")); 
		sqi.addSelectColumn(new Column("WorkOrder","WORKORDERID"));
		sqi.addSelectColumn(new Column("WorkOrder","TITLE"));
		
		String[] baseTblCol2 = {"REQUESTCHARGEID"};
		String[] refTblCol2 = {"REQUESTCHARGEID"};
		Join join2 = new Join("RequestCharges", "RCTechnicianIDs", baseTblCol2, refTblCol2, Join.LEFT_JOIN);
		sqi.addJoin(join2);
		
		String[] baseTblCol1 = {"TECHNICIANID"};
        String[] refTblCol1 = {"USER_ID"};
        // Technician ids in RCTechnicianIDs are joined to AaaUser to get each user's id and first
        // name.
        Join join1 = new Join("RCTechnicianIDs", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
		sqi.addJoin(join1);

        col = new Column("RequestCharges", "REQUESTCHARGEID");
        Criteria criteria = new Criteria(col, rcID, QueryConstants.EQUAL);
        sqi.setCriteria(criteria);

        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        return dob;
    }
	
	/**
	 * Keys are the view names the timesheets branch stores and defaults to ("Billable"), and
	 * values are their localized labels. Ordering is set by CompareImpl.
	 */
	public TreeMap getDefaultViews( HttpServletRequest request ) throws Exception {
		TreeMap viewList = new TreeMap(new CompareImpl());
		viewList.put("All_Timesheets", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.timesheets.alltimesheets"));
		viewList.put("Billable", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.timesheets.billable"));
		viewList.put("Non-Billable", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.timesheets.nonbillable"));
		viewList.put("Billed", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.timesheets.billed"));
		logger.log(Level.FINE, "TimeSheets DefaultViews {0}", viewList);
		return viewList;
	}
	
	/**
	 * Every id is parsed before any file work, so a non-numeric id throws NumberFormatException
	 * and no file is created. Returns the file name without ".iif", "empty" when no charges match,
	 * or "false" when the directory is missing.
	 */
	public String generatingIIFFile (Long loggedInuserID,String[] billableIDs, SDResourceBundle bnd)throws Exception{
		Writer output = null;
		Long[] billIDs = new Long[billableIDs.length];
		for(int i=0;i<billableIDs.length;i++){
			billIDs[i]=Long.valueOf(billableIDs[i]);
		}
		DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
		Calendar cal = Calendar.getInstance();
		String dateTimeFName = dateFormat1.format(cal.getTime());
		// Slashes, the space and colons become underscores, giving a yyyy_MM_dd_HH_mm_ss name. Two
		// exports within the same second share a name.
		dateTimeFName = dateTimeFName.replaceAll("/", "_");
		dateTimeFName = dateTimeFName.replaceAll(" ", "_");
		dateTimeFName = dateTimeFName.replaceAll(":", "_"); 
		(new File("../IIF_File")).mkdir();
		File file1 = new File("../IIF_File");
		boolean exist = file1.exists();
		if(exist){
			File file = new File("../IIF_File/" + dateTimeFName+".iif");
			output = new BufferedWriter(new FileWriter(file));
			try {
			
			SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestCharges"));
			String[] joinCol1 = {"REQUESTCHARGEID"};
            String[] joinCol2 = {"REQUESTCHARGEID"};
            // Left joins keep charges that lack technician, charge type or rate type rows. The
            // rate type names are looked up in memory further down.
            Join j = new Join("RequestCharges", "RCTechnicianIDs", joinCol1, joinCol2, Join.LEFT_JOIN);
            sq.addJoin(j);
			
			String[] joinCol11 = {"REQUESTCHARGETYPEID"};
            String[] joinCol21 = {"REQUESTCHARGETYPEID"};
            Join j1 = new Join("RequestCharges", "RequestChargeType", joinCol11, joinCol21, Join.LEFT_JOIN);
            sq.addJoin(j1);
			
			String[] joinCol12 = {"RATETYPEID"};
            String[] joinCol22 = {"RATETYPEID"};
            Join j2 = new Join("RequestCharges", "RateTypeDefinition", joinCol12, joinCol22, Join.LEFT_JOIN);
            sq.addJoin(j2);
			
			Criteria c1 = new Criteria(Column.getColumn("RequestCharges","REQUESTCHARGEID"),billIDs,QueryConstants.IN);
			sq.setCriteria(c1);
			sq.addSelectColumn(Column.getColumn("RequestCharges","*"));
			sq.addSelectColumn(Column.getColumn("RCTechnicianIDs", "*"));
			sq.addSelectColumn(Column.getColumn("RequestChargeType","REQUESTCHARGETYPEID"));
			sq.addSelectColumn(Column.getColumn("RequestChargeType","REQUESTCHARGETYPENAME"));
			sq.addSelectColumn(Column.getColumn("RateTypeDefinition","RATETYPEID"));
			sq.addSelectColumn(Column.getColumn("RateTypeDefinition","RATETYPENAME"));
			
			DataObject reqChargesDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			Iterator it = reqChargesDO.getRows("RequestCharges");
			// IIF header line for time activity records
			output.write("\"!TIMEACT\"\t"+"\"DATE\"\t"+"\"JOB\"\t"+"\"EMP\"\t"+"\"ITEM\"\t"+"\"DURATION\"\t"+"\"NOTE\"\t"+"\"BILLINGSTATUS\"\n");
			// The header is written before this check, so an "empty" result still leaves a file
			// containing only the header line.
			if(!reqChargesDO.isEmpty() && (reqChargesDO != null)){
				while(it.hasNext()){
					Row reqCHRow = (Row) it.next();
					Long reqChID = (Long) reqCHRow.get("REQUESTCHARGEID");
					Long date = (Long) reqCHRow.get("DATETIME");
					Long woID = (Long) reqCHRow.get("WORKORDERID");
					Long ownID = (Long) reqCHRow.get("OWNERID");
					Long mm = (Long)reqCHRow.get("MM2COMPLETEREQUEST");
					Long rateTypeID = (Long)reqCHRow.get("RATETYPEID");
					
					String dateFormat = null;
					String fmt="MM/dd/yyyy";
					SimpleDateFormat formatter = new SimpleDateFormat(fmt,Locale.US);
					Date theCreatedDate = new Date(date);
					dateFormat = formatter.format(theCreatedDate);
					// Formats the duration as hours:minutes. For example, 5,400,000 ms gives
					// toHours 1 and toMinutes 90 minus 60, so "01:30". Hours over 99 print in
					// full.
					String timeToComplete =  String.format("%02d:%02d",TimeUnit.MILLISECONDS.toHours(mm),TimeUnit.MILLISECONDS.toMinutes(mm) -  
							TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mm)));

					
					// Each row makes its own database lookups: the title and requester from
					// WorkOrder, the customer via Customer_Requester, and the account name from
					// AaaOrganization. The account stays blank when the requester has no customer.
					Criteria reqTitleCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woID,QueryConstants.EQUAL);
					String title = (String)DBUtilities.getInstance().getResultObject("WorkOrder", reqTitleCrit, "TITLE");
					Long requesterID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", reqTitleCrit, "REQUESTERID");
					Criteria cust_Req_Crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), requesterID, QueryConstants.EQUAL);
					Long accID = (Long)DBUtilities.getInstance().getResultObject("Customer_Requester", cust_Req_Crit, "CUSTOMER_ID");
					String accName = "";
					if(accID!=null){
						Criteria aaaOrgCrit = new Criteria(Column.getColumn("AaaOrganization","ORG_ID"),accID,QueryConstants.EQUAL);
						accName = (String)DBUtilities.getInstance().getResultObject("AaaOrganization", aaaOrgCrit, "NAME");
					}
						
					Criteria rcSupCrit = new Criteria(Column.getColumn("RCTechnicianIDs","REQUESTCHARGEID"),reqChID,QueryConstants.EQUAL);
					// The technician comes from the already fetched DataObject. When a charge has
					// several technicians, only the first matching row is used.
					Row RCSuRow = reqChargesDO.getRow("RCTechnicianIDs",rcSupCrit);
					Long supportID = (Long) RCSuRow.get("TECHNICIANID");
					Criteria aaaCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), supportID,QueryConstants.EQUAL);
					String supName = (String)DBUtilities.getInstance().getResultObject("AaaUser", aaaCrit, "FIRST_NAME");
					
					String rateType = "";
					if(rateTypeID != null){
						Criteria rTypeCrit = new Criteria(Column.getColumn("RateTypeDefinition","RATETYPEID"),rateTypeID,QueryConstants.EQUAL);
						Row RTypeRow = reqChargesDO.getRow("RateTypeDefinition",rTypeCrit);
						rateType = (String) RTypeRow.get("RATETYPENAME");
						// Rate type names starting with "sdp." are resource keys and are replaced
						// by their localized text from bnd.
						if(rateType.startsWith("sdp."))
						{
							rateType = bnd.getString(rateType);
						}
					}
					// The note combines the request id and title, for example "RequestID:42
					// Printer jam". It is sanitized so that quotes or line breaks in the title
					// cannot split the record.
					String qbNote = iifValue("RequestID:"+woID+" "+title);
					// Fields follow the header order. Each is quoted and tab-separated, and
					// BILLINGSTATUS is always 1.
					output.write("\"TIMEACT\""+"\t"+"\""+dateFormat+"\""+
					"\t"+
					"\""+iifValue(accName)+"\""+"\t"+"\""+iifValue(supName)+"\""+
					"\t"+
					"\""+iifValue(rateType)+"\""+"\t"+"\""+timeToComplete+"\""+
					"\t"+"\""+qbNote+"\""+"\t"+
					"1"+"\n"
					);
				}
				output.close();
				return dateTimeFName;
			}else{
				return "empty";
			}
			} finally {
				output.close();
			}
		}else
		{
			return "false";
		}
	}

	/**
	 * Replaces double quotes, tabs, carriage returns and line feeds with spaces, so that a value
	 * cannot end its quoted field or line early. For example, a"b becomes a b. A null input is
	 * returned as null, and string concatenation prints it as "null".
	 */
	private static String iifValue(String value) {
		return value == null ? null : value.replaceAll("[\"\\t\\r\\n]", " ");
	}
        
}
