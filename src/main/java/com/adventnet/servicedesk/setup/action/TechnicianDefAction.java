/*
 * Struts action behind the support rep (technician) admin pages, dispatching on the "action" and
 * "mode" request parameters and on the add/update button values of TechnicianDefForm. Quick checks
 * (license counts, name and e-mail suggestions, API key generation, login disabling, deletion by
 * JSON) write plain text or JSON straight to the response and return without a page. Page actions
 * fill request attributes and the form through private helpers, then forward to a named mapping.
 * Saves route through addUpdateSupportRepDetails, which turns the form into a HashMap for
 * UserAdminUtil inside a user transaction. Deletes remove department membership and role grants
 * and hand open work orders back with a DISSOCIATED history row.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import org.apache.struts.util.ResponseUtils;

/**
 * All state lives in the request, the form and the database; the only instance field is the shared
 * UserAdminUtil reference, and execute is the single public method, with every other method a
 * private helper reached from it.
 */
public class TechnicianDefAction extends Action
{
   private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
   /**
    * Taken once per action instance from UserAdminUtil.getInstance and used for loading user data
    * objects, counting technicians, saving, adding, updating and deleting users, and resetting
    * form values.
    */
   UserAdminUtil userUtil = UserAdminUtil.getInstance();
   
    
   /**
    * Checks run in a fixed order: view mode first, then each action name, then the form-driven
    * save branches, and finally the default BU list page. A request that matches nothing earlier
    * always ends on "technicianPage" after setForSupportRep. Handlers that answer with text or
    * JSON close the writer themselves before returning.
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)throws Exception
	{

       logger.log(Level.INFO, "Inside TechnicianDefAction ......... ");
    
	   // Set for every request, including those answered with plain text, so any page reached
	   // below carries the admin header label.
	   request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));	
          TechnicianDefForm f = (TechnicianDefForm)form;
       String action =  request.getParameter("action");
     
	   logger.log(Level.INFO, "Action is " + action);

	   String techniID = request.getParameter("id");
       String mode = request.getParameter("mode");
       // View mode wins over any action value; "id" must be a numeric user ID, and setTechDetails
       // throws a no-data ServiceDeskException when the user has no record, which leaves execute.
       if("view".equals(mode)){
       	  setTechDetails(request,new Long(techniID));
       	  setForGlobalSupportRep(request);
       	  request.setAttribute("task","globalTechnician");
          return mapping.findForward("globalTechView");
       }

       

        // Global rep list: a failure while loading UDFs, departments or global roles is only
        // logged, so the page still renders, and techLeft then adds the remaining license seats.
        if("showAllSupportRep".equals(action)){
            logger.log(Level.INFO,"INSIDE AllSupport Rep.");
            try{
            setForGlobalSupportRep(request); 
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
            }
            techLeft(request, f);
            request.setAttribute("task","globalTechnician");
            return mapping.findForward("allTechnicians");
        }
        // Builds the per-business-unit role lists for the units picked on the global edit page;
        // any failure is logged and the "buroleslist" page is still shown with whatever attributes
        // were set.
        if("getBURoles".equals(action)){
            logger.log(Level.INFO,"INSIDE getBURoles");
            try{
                getRolesForSelectdDepartments(request); 
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while getting the roles for selected departments"+e);
                e.printStackTrace();
              
            }
            return mapping.findForward("buroleslist");
        }
        
        if("generateSREPKEY".equals(action)){
            
            // A random version 4 UUID in upper case, 36 characters in the usual 8-4-4-4-12 hex
            // grouping, returned as the new API key proposal; nothing is stored until the rep is
            // saved.
            String key = UUID.randomUUID().toString().toUpperCase();
            String value = key;
                

             response.setCharacterEncoding("UTF-8");
             response.setContentType("text/plain");
             PrintWriter out = response.getWriter();
             out.print(value);
             out.close();
            return mapping.findForward(null);
            
        }

        // BU-level rep list: the roles and UDFs for the current department are put on the request,
        // then the remaining license seat count.
        if("showSupportRep".equals(action)){
			try
			{
				setForSupportRep(request);
			}
			catch(Exception e)
			{
			   logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
			} 
		   techLeft(request, f);
		   request.setAttribute("task","technician");
			return mapping.findForward("technicianPage");
		}

		// Answers "true" when another technician fits the license, otherwise a localized message
		// naming the allowed count.
		if("checkSupportRepCount".equals(action)){
			String value = checkSupportRepCount(request);
			response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
		}

		// Decides, for a rep being edited, whether the edit would take a new license seat; the
		// answer is "true" unless checkSupportRepCount is consulted and refuses. Four facts are
		// gathered: whether the user is already a HelpDeskCrew member, whether the user holds the
		// SDGuest role in this department, whether the user has any role row in this department,
		// and whether the user is a support rep in any other department.
		if("checkSupportRepCountEdit".equals(action)){
			String value = "true";
			String supportRepID = request.getParameter("supportRepID");
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			Criteria crit = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), new Long(supportRepID),QueryConstants.EQUAL);
			// Null when the user has no HelpDeskCrew row, which sends the decision below straight
			// to the license check.
			Long techPresent = (Long)DBUtilities.getInstance().getResultObject("HelpDeskCrew",crit,"TECHNICIANID");

			Criteria crit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest",QueryConstants.EQUAL);
			Long guestID = (Long)DBUtilities.getInstance().getResultObject("AaaRole",crit1,"ROLE_ID");

			Long srepIDchk =null;
			// Left join, so a DepartmentUser row in this department is returned even when it has
			// no role rows; the criteria then keep only memberships whose role is SDGuest.
			SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
		   	String[] joinCol1 = {"DEPARTMENTUSERID"};
       		String[] joinCol2 = {"DEPARTMENTUSERID"};
       		Join j = new Join("DepartmentUser","User_DepartmentRoles",joinCol1,joinCol2,Join.LEFT_JOIN);
       		sq.addJoin(j);
		   	   
		   	   
		   	Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID),QueryConstants.EQUAL);
		   	Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
		   	Criteria deptusercrit3 = new Criteria(Column.getColumn("User_DepartmentRoles", "ROLEID"), guestID,QueryConstants.EQUAL);
		   		
		   	Criteria deptusercrit = deptusercrit1.and(deptusercrit2);
		   	deptusercrit = deptusercrit.and(deptusercrit3);
		   		
		   	sq.setCriteria(deptusercrit);
		   
		   	sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"));
		   	sq.addSelectColumn(Column.getColumn("DepartmentUser","USERID"));
		   	sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTID"));
		   	sq.addSelectColumn(Column.getColumn("User_DepartmentRoles","DEPARTMENTUSERID"));
		   	sq.addSelectColumn(Column.getColumn("User_DepartmentRoles","ROLEID"));
		   	DataObject userIDDO =  ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		   	// Any returned row means the user is a guest here; the loop keeps the last USERID, so
		   	// srepIDchk is non-null exactly when such a row exists.
		   	Iterator it = userIDDO.getRows("DepartmentUser");
		   	while(it.hasNext())
		   	{
		    	Row row =(Row)it.next();
		      	srepIDchk = (Long)row.get("USERID");
		   	}

		   	// Same join and user/department filter but without the guest role test, so
		   	// user_deprole becomes non-null when the user has any role row in this department.
		   	Criteria deptrolecrit = deptusercrit1.and(deptusercrit2);
		   	SelectQueryImpl sq1 = new SelectQueryImpl(new Table("DepartmentUser"));
		   	sq1.addJoin(j);
		   	sq1.setCriteria(deptrolecrit);
		   		
		   	sq1.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"));
		   	sq1.addSelectColumn(Column.getColumn("DepartmentUser","USERID"));
		   	sq1.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTID"));
		   	sq1.addSelectColumn(Column.getColumn("User_DepartmentRoles","DEPARTMENTUSERID"));
		   	sq1.addSelectColumn(Column.getColumn("User_DepartmentRoles","USER_DEPARTMENTROLESID"));
		   	DataObject userIDDO1 =  ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
		   	Long user_deprole =null;
		   	Iterator it1 = userIDDO1.getRows("User_DepartmentRoles");
		   	while(it1.hasNext())
		   	{
		    	Row row1 =(Row)it1.next();
		       	user_deprole = (Long)row1.get("USER_DEPARTMENTROLESID");
		   	}
		   		
		   	// Memberships of this user as "SupportRep" in departments other than the current one;
		   	// an empty vector means the user is not a rep anywhere else.
		   	Criteria deptusercrit4 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep",QueryConstants.EQUAL);
		   	deptusercrit4 = deptusercrit4.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID ,QueryConstants.NOT_EQUAL));
		   	Criteria deptusercrit5 = deptusercrit1.and(deptusercrit4);
		   	Vector supVec = DBUtilities.getInstance().getResultVector("DepartmentUser",deptusercrit5,"DEPARTMENTUSERID");
			// Existing crew members only go through the license check when they are a guest here,
			// or have no role here and are not a rep elsewhere; for example a crew member who is
			// already a rep in another department keeps value "true" without any count.
			if(techPresent !=null)
             		{
             			if(((srepIDchk !=null) || (user_deprole==null && supVec.size()<=0))){
             				value = checkSupportRepCount(request);
             			}

			}
			else
			{
				value = checkSupportRepCount(request);
			}
			response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
		}

		// Same contract as checkSupportRepCount but against the CTI (telephony) user allowance.
		if("checkCTISupportRepCount".equals(action)){
			String value = checkCTISupportRepCount(request);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}

		// Loads the rep into the form for the BU edit page. The three catch blocks differ only in
		// how the message is chosen: ServiceDeskException and DataAccessException pass their error
		// code and a table of keyed messages to AdminUtil.handleException, anything else adds the
		// default failure message directly. Any failure sets errorType to "Exception" but the edit
		// page is still returned.
		if("editSupportRep".equals(action)){
			String errorType="Success";
			String supportRepID = request.getParameter("supportRepID");
			try
			{
				setTechDetailsInForm(request,new Long(supportRepID),form,false);
				request.setAttribute("technicianID",new Long(supportRepID));
			}
			catch(ServiceDeskException sde)
			{
				// Message table keyed by error name, with a "Default_Message" entry, handed to
				// AdminUtil.handleException together with the exception's error code.
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"ServiceDesk Exception while fetching the Technician details {0}",sde);
				errorType = "Exception";
			}
			catch(DataAccessException dae)
			{	
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.SEVERE,"Data Access Exception while fetching the Technician details {0}",dae);
				errorType = "Exception";
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")), true);
				logger.log(Level.SEVERE," Exception while trying to get the Technician details : ",e);
				errorType = "Exception";
			}
			try
			{
				// UDF loading is a separate try so that a failure here keeps the details already
				// put in the form; if the rep has no DepartmentUser row in the current department,
				// deptuserID is null, the toString call throws, and the catch below reports the
				// UDF failure.
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);  
				Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
				Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), supportRepID,QueryConstants.EQUAL);
				Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
				Criteria deptusetcrit = deptusetcrit1.and(deptusetcrit2);
				Long deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",deptusetcrit,"DEPARTMENTUSERID");
   				Vector udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Technician_Fields",deptuserID.toString(),departmentID);
   				if(udfFields.size() > 0){
   	   				request.setAttribute("techUDFProps",udfFields);
   				}
   				
   				// Global UDFs belong to the SCP configuration department and are keyed by the user
   				// ID itself, while BU UDFs above are keyed by the department membership ID.
   				Vector globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalSupportRep_Fields",supportRepID, scpConfigDeptID);
   				if(globaludfFields.size() > 0){
   	   				request.setAttribute("globaltechUDFProps",globaludfFields);
   				}
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.udf"), true);
				logger.log(Level.SEVERE,"Error while fetching the Technician's User Defined fields : {0}",e);
				errorType="Exception";
			}
			// addButton and updateButton are what the save branches further down test for "save",
			// so they are cleared before the edit page is shown.
			f.setAddButton(null);
			f.setUpdateButton(null);
			request.setAttribute("errorType",errorType);
			request.setAttribute("task","technician");
			return mapping.findForward("edit_sr");
		}
        
        // Global counterpart of editSupportRep: the form is filled by setGlobalTechDetailsInForm
        // and only the global UDFs are loaded, then "edit_g_sr" is shown with the same errorType
        // handling.
        if("editGlobalSupportRep".equals(action)){
            String errorType="Success";
            String supportRepID = request.getParameter("supportRepID");
            try
            {
                setGlobalTechDetailsInForm(request,new Long(supportRepID),form);
                request.setAttribute("technicianID",new Long(supportRepID));
            }
            catch(ServiceDeskException sde)
            {
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
                ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
                AdminUtil.handleException(sde.getErrorCode(),request,ht);
                logger.log(Level.SEVERE,"ServiceDesk Exception while fetching the Technician details {0}",sde);
                errorType = "Exception";
            }
            catch(DataAccessException dae)
            {   
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
                AdminUtil.handleException(dae.getErrorCode(),request,ht);
                logger.log(Level.SEVERE,"Data Access Exception while fetching the Technician details {0}",dae);
                errorType = "Exception";
            }
            catch(Exception e)
            {
                ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")), true);
                logger.log(Level.SEVERE," Exception while trying to get the Technician details : {0}",e);
                errorType = "Exception";
            }
            try
            {
                Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
                Vector globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalSupportRep_Fields",supportRepID, scpConfigDeptID);
                if(globaludfFields.size() > 0){
                    request.setAttribute("globaltechUDFProps",globaludfFields);
                }
            }
            catch(Exception e)
            {
                ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.udf"), true);
                logger.log(Level.SEVERE,"Error while fetching the Technician's User Defined fields : {0}",e);
                errorType="Exception";
            }
            f.setAddButton(null);
            f.setUpdateButton(null);
            request.setAttribute("errorType",errorType);
            request.setAttribute("task","globalTechnician");
            return mapping.findForward("edit_g_sr");
        }
        
		// Removes a rep's login. The login name is read first only for the system log text; then
		// toRemoveLoginDetail deletes the login and its linked rows. The response is "true" on
		// success or a localized failure message, and a system log entry is written in both cases.
		if("disableLogin".equals(action)){
			String errLogMsg = "Error while disabling support rep login";
			int typeInfo = 1;
			String cause = "Not Defined";
			String value = "true";
			String loginID = request.getParameter("loginID");
			String supportRepID = request.getParameter("supportRepID");
			logger.log(Level.INFO,"loginID ::: "+loginID);
			logger.log(Level.INFO,"supportRepID ::: "+supportRepID);
           String loginSupportRepName=null;
            try{
                // The query goes through a raw RelationalAPI connection, which the finally block
                // closes even when executeQuery fails; a failed name lookup is logged and the
                // removal still proceeds with a null name.
                Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginID,QueryConstants.EQUAL);
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaLogin"));
                sqi.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                sqi.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
                sqi.setCriteria(crit);
                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = relapi.getConnection();
                try{
                    DataSet ds = relapi.executeQuery(sqi,conn);
                    while(ds.next()){
                        // Column 2 is NAME, the second select column added above; if several rows
                        // come back the last one wins.
                        loginSupportRepName = (String)ds.getValue(2);
                    }
                    ds.close();
                } 
                catch(Exception e) {
                    logger.log(Level.INFO,"Exception while getting category name   {0}",e);  
                   
                }  
                finally{
                    try{
                        if (conn != null) {
                            conn.close();
                        }
                    }catch (Exception e){
                        logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);   
                    }
                }
                    // These three steps only run when the removal did not throw, so errLogMsg and
                    // typeInfo keep their failure values otherwise.
                    toRemoveLoginDetail(supportRepID,loginID);
                    errLogMsg = "Login for "+loginSupportRepName+" disabled";
                    typeInfo = 2;
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while deleting the Technician's Login details "+e);
				value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.deletelogin.failure.defaulterror");
				cause = e.toString();
			}
			// Written after both outcomes; cause stays "Not Defined" on success and holds the
			// exception text on failure.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Support Rep",errLogMsg,cause,typeInfo,2);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}

          // Deletes or anonymizes one or more reps from a JSON payload in "input_data", which must
          // carry is_single_del, user_type, dept_id, len and a user array of objects with id, name
          // and, when anonymizing, anonymize_name. The response is the JSON returned by the delete
          // helper, an empty object when that helper throws, or a denial object when permission
          // fails.
          if("anonymizeUser".equals(action))
        {
            String input = request.getParameter("input_data");
            JSONObject json = new JSONObject(input);
            JSONObject resultJson = new JSONObject();
            String isSingleUser = json.getString("is_single_del");
            String delUserType = json.getString("user_type");
            boolean isDeletionAllowed = true;
            // True when user_type begins with "G-SR", i.e. indexOf returns 0; such requests go to
            // the global delete helper instead of the department one.
            boolean isGlobalDel = delUserType.indexOf("G-SR")==0?true:false;
            boolean isGlobalAdmin = SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin");
            // Bulk deletion (is_single_del "false") and any global deletion are only allowed for
            // GlobalAdmin; a single department deletion keeps isDeletionAllowed true for any
            // caller that reaches this action.
            if("false".equals(isSingleUser))
            {                
                 isDeletionAllowed =  isGlobalAdmin;
            }
            if(isGlobalDel)
            {
                isDeletionAllowed = isGlobalAdmin;
            }
            if(isDeletionAllowed)
            {
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                int typeInfo = 1;
                String cause = "Not Defined";
                // The global "Privacy_Conf"/"Anon_User" setting chooses between anonymizing and
                // plain deletion; only the exact string "true" turns it on.
                String isAnonUserEnabled= sdUtil.getGlobalConfigValue("Privacy_Conf", "Anon_User");
                boolean isAnonymizeUser = "true".equals(isAnonUserEnabled)?true:false;
                // Added to the request JSON because both delete helpers read "is_privacy_enabled"
                // from it rather than from the configuration.
                json.put("is_privacy_enabled", isAnonymizeUser);
                String deptID = json.getString("dept_id");
                Long deptId = new Long(deptID);
                JSONArray userArray = json.getJSONArray("user");
                // "len" drives the loop, not the user array's own length; a len larger than the
                // array makes getJSONObject throw.
                int len = json.getInt("len");
                JSONArray idArray = new JSONArray();
                JSONArray anonNameArray = new JSONArray();
                JSONArray nameArray = new JSONArray();
                  for(int i=0;i<len;i++)
                {
                    JSONObject userJson = userArray.getJSONObject(i);
                    String id = userJson.getString("id");
                    idArray.put(id);
                    String name = userJson.getString("name");
                    nameArray.put(name);
                    if(isAnonymizeUser)
                    {
                        String anonUserName = userJson.getString("anonymize_name");
                        // Only when the literal "<script>" appears are all angle brackets in the
                        // anonymized name replaced, each "<" by "&lt" and each ">" by "&gt".
                        if(anonUserName.contains("<script>")){
                            anonUserName = anonUserName.replaceAll("<", "&lt");
                            anonUserName = anonUserName.replaceAll(">","&gt");
                        }
                        anonNameArray.put(anonUserName);
                    }
                }
                // The name, anon_name and id arrays are filled in the same loop, so entry i of
                // each refers to the same user; the delete helpers rely on this when they pick
                // anon_name by the index of the id.
                json.put("name", nameArray);
                json.put("anon_name", anonNameArray);
                json.put("id", idArray);
                logger.log(Level.INFO, "input object for delete support rep ::::  {0}",json);
                // Department name for the log text comes from the cached departments data object,
                // filtered by dept_id.
                DataObject deptDobj = sdUtil.getDepartmentsCache();
                Criteria crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), deptId,QueryConstants.EQUAL);
                String deptName = (String)deptDobj.getValue("Department", "DEPARTMENTNAME", crit);
                // Any exception from a helper leaves resultJson as the empty object built above,
                // typeInfo at 1 and cause holding the exception text.
                try
                {
                    if(isGlobalDel)
                    {
                        resultJson = deleteGlobalSupportRep(request, json);                        
                    }
                    else
                    {
                        resultJson = deleteSupportRep(request, json);
                    }
                    typeInfo = 2;
                }
                catch(Exception e)
                {
                  logger.log(Level.INFO,"Exception while deleting support rep  {0}",e.toString());  
                   cause = e.toString(); 
                }
                if(isAnonymizeUser)
                {
                    // JSONArray.toString renders the lists as JSON, so two reps give text such as
                    // ["Ann","Bo"] inside the bold tags.
                    String errMsg = "Support rep(s) <b>"+nameArray+"</b> anonymized and names replaced with <b>"+anonNameArray+"</b>";
                    if(isGlobalDel)
                    {
                        errMsg = errMsg + " globally";
                    }
                    else
                    {
                        errMsg = errMsg + " in business unit<b>: "+deptName;
                    }
                    sdUtil.populateSystemLog("Admin","Support Rep",errMsg,cause,typeInfo,3);    
                }
                else
                {
                    String errMsg = "Support rep(s) <b>"+nameArray+"</b> deleted";
                    if(isGlobalDel)
                    {
                        errMsg = errMsg + " globally";
                    }
                    else
                    {
                        errMsg = errMsg + " from business unit<b>: "+deptName;
                    }
                    sdUtil.populateSystemLog("Admin","Support Rep",errMsg,cause,typeInfo,3);    
                }                    
            } else {
                // "status" is put twice, so the denial message replaces "failure" and the response
                // is a single status entry holding the message text.
                SDResourceBundle bnd = new SDResourceBundle(request);
                resultJson.put("status", "failure");
                resultJson.put("status", bnd.getString("sdp.permission.denied.fullmessage"));
            }
            response.setContentType("text/json");
            PrintWriter out = response.getWriter();
            out.print(resultJson);
            out.close();
            return mapping.findForward(null);
        }
        
		// Single BU delete from the list page. For module "GlobalSupportRep" the department comes
		// from the deptID parameter, otherwise from the session's current department. The rep's
		// name is read for the log, then deleteSupportRep does the work and the matching list page
		// is forwarded.
		if("deleteSupportRep".equals(action)){
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			int typeInfo = 1;
			String cause = "Not Defined";
			String supportRepID = request.getParameter("id");
			String module = request.getParameter("module");
			logger.log(Level.INFO,"module ::: "+module);
			String deptID = request.getParameter("deptID");
			logger.log(Level.INFO,"deptID :::: "+deptID);
			Long departmentID = null;
			if("GlobalSupportRep".equals(module)){
				departmentID = new Long(deptID);
			}
			else{
			    departmentID = sdUtil.getDepartmentID(request);
			}
			// The department name is used only in the system log text.
			DataObject deptDobj = sdUtil.getDepartmentsCache();
			Criteria crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
			String deptName = (String)deptDobj.getValue("Department", "DEPARTMENTNAME", crit);
			// The shared helper takes an array of IDs, so the single ID is wrapped in a
			// one-element array.
			String[] strArray = new String[]{supportRepID};
			
			
			String supportRepName = null;
			// Name lookup through a raw connection closed in the finally block; a lookup failure
			// leaves supportRepName null, which then appears as "null" in the log text.
			crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(supportRepID),QueryConstants.EQUAL);
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaUser"));
			sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sqi.setCriteria(crit);
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = relapi.getConnection();
			try{
				DataSet ds = relapi.executeQuery(sqi,conn);
				while(ds.next()){
					supportRepName = (String)ds.getValue(2);
				}
                ds.close();
			} 
			catch(Exception e) {
				logger.log(Level.INFO,"Exception while getting support rep name   {0}",e);  
			}			   
			finally{
				try{
					if (conn != null) {
						conn.close();
					}
				}catch (Exception e){
					logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);   
				}
			}
			
			try
			{
				// The helper catches its own database and general exceptions and reports them on
				// the request, so this catch only sees errors raised before its internal try
				// blocks.
				deleteSupportRep(departmentID,module,f,request,strArray);
				typeInfo = 2;
			}
			catch(Exception e)
			{
				logger.log(Level.INFO,"Exception while deleting support rep "+e.toString());
				cause = e.toString();
			}
			typeInfo = 2;	
			logger.log(Level.INFO,"departmentID ::: "+departmentID);
			String errMsg = "Support rep <b>"+supportRepName+"</b> deleted from business unit<b>: "+deptName;
			sdUtil.populateSystemLog("Admin","Support Rep",errMsg,cause,typeInfo,3);
			if("GlobalSupportRep".equals(module)){
				request.setAttribute("task","globalTechnician");
				return mapping.findForward("allTechnicians");
			}
			else{
				request.setAttribute("task","technician");
				return mapping.findForward("technicianListPage");
			}
		}
		// Bulk BU delete from a comma-separated "userList". Only GlobalAdmin callers delete
		// anything; for others the list page is shown and the log is still written with typeInfo
		// 1. The logged-in user is skipped inside deleteSupportRep.
		if("deleteSupportReps".equals(action)){
			logger.log(Level.INFO,"deleteSupportReps");
			int typeInfo = 1;
			String cause = "Not Defined";
			String[] selectCon = null;
			String userList = request.getParameter("userList");
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			selectCon = userList.split(",");
			String finalUserNames = null;
			boolean isGlobalAdmin = SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin");
			if(isGlobalAdmin){
				try{
					if (selectCon !=null){
						int len = selectCon.length;
						Long[] userIds = new Long[len];
						for(int i=0; i<len; i++){
							userIds[i] = new Long(selectCon[i]);
						}
						// One IN query fetches all first names for the log text before any
						// deletion removes the rows.
						Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIds,QueryConstants.IN);
						SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
						sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
						sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
						sqi.setCriteria(crit);
						DataObject userDObj = DataAccess.get(sqi);
						StringBuffer supportRepName = new StringBuffer();
						supportRepName.append("");
						Iterator<?> itr = userDObj.getRows("AaaUser");
						while (itr.hasNext()){
							Row userRow = (Row) itr.next();
							String userName = (String)userRow.get("FIRST_NAME");
							supportRepName.append(userName+", ");
						}
						// Each name is followed by ", ", so the last two characters are cut: "Ann,
						// Bo, " becomes "Ann, Bo"; when no user row is found the buffer stays
						// empty and finalUserNames stays null.
						if(!"".equals(supportRepName.toString())) {
							finalUserNames = (supportRepName.toString()).substring(0, (supportRepName.toString()).length()-2);
						}
						deleteSupportRep(departmentID,"BUSupportRep",f,request,selectCon);
						typeInfo = 2;
					}
				}
				catch(Exception e)
				{
				e.printStackTrace();
				}
			}
			request.setAttribute("task","technician");
			// Structured log entry: operation 3 is the value every delete path here passes, and
			// typeOfInfo is 2 only when the delete call returned.
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			errMsgMap.put("id",userList);
			errMsgMap.put("name",finalUserNames);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","Support Rep");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation",3);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("technicianListPage");
		}
		// Single global delete by "supportRepID": reads the first name for the log, calls the
		// global delete helper, which handles its own exceptions, then refreshes the global list
		// attributes.
		if("deleteGlobalSupportRep".equals(action)){
			int typeInfo = 1;
			String cause = "Not Defined";
			String supportRepID = request.getParameter("supportRepID");
			String supportRepName = null;
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(supportRepID),QueryConstants.EQUAL);
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaUser"));
			sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sqi.setCriteria(crit);
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = relapi.getConnection();
			try{
				DataSet ds = relapi.executeQuery(sqi,conn);
				while(ds.next()){
					supportRepName = (String)ds.getValue(2);
				}
                ds.close();
			} 
			catch(Exception e) {
				logger.log(Level.INFO,"Exception while getting support rep name   {0}",e);  
				   
			}			   
			finally{
				try{
					if (conn != null) {
						conn.close();
					}
				}catch (Exception e){
					logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);  
				}
			}
			deleteGlobalSupportRep(supportRepID,f,request);
			typeInfo = 2;
			try
			{
				// List refresh failure is shown as a failure message but does not change the log
				// entry's type.
				setForGlobalSupportRep(request);
			}
			catch(Exception e)
			{
                logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
                ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportrep.failure.fetch.supportreplist"),false);	
			}
			request.setAttribute("task","globalTechnician");
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			errMsgMap.put("id",supportRepID);
			errMsgMap.put("name",supportRepName);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","Support Rep");
			errMsgMap.put("global","Global");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation",3);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("allTechnicians");
		}
		
		
		// Bulk global delete from a comma-separated "userList", for GlobalAdmin callers only.
		// Names for the log are collected first, then each ID is trimmed and deleted one by one,
		// except the logged-in user. A success message is added after each deleted rep, whatever
		// the helper reported on the request.
		if("deleteGlobalSupportReps".equals(action))
		{
			int typeInfo = 1;
			String cause = "Not Defined";
			String[] selectCon = null;
			String userList = request.getParameter("userList");
			selectCon = userList.split(",");
			String finalUserNames = null;
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			boolean isGlobalAdmin = SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin");
			if(isGlobalAdmin){
				try{
					if (selectCon !=null){
						int len = selectCon.length;
						Long[] userIds = new Long[len];
						for(int i=0; i<len; i++){
							userIds[i] = new Long(selectCon[i]);
						}
						Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIds,QueryConstants.IN);
						SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
						sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
						sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
						sqi.setCriteria(crit);
						DataObject userDObj = DataAccess.get(sqi);
						StringBuffer supportRepName = new StringBuffer();
						Iterator<?> itr = userDObj.getRows("AaaUser");
						while (itr.hasNext()){
							Row userRow = (Row) itr.next();
							String userName = (String)userRow.get("FIRST_NAME");
							supportRepName.append(userName+", ");
						}
						// The trailing ", " after the last name is cut, so "Ann, Bo, " becomes
						// "Ann, Bo"; with no names found the substring call throws and the catch
						// below only prints the stack trace.
						finalUserNames = (supportRepName.toString());
						int nameLen = finalUserNames.length();
						finalUserNames = finalUserNames.substring(0, nameLen-2);
						for(int i=0; i<len; i++){
							String supportRepID = new String();
							supportRepID = selectCon[i];
							supportRepID = supportRepID.trim();
							// the logged-in user is never deleted
							if(!supportRepID.equals(userID.toString())){
								deleteGlobalSupportRep(supportRepID,f, request);
								typeInfo = 2;
								String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.apiv2.module.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.users.technician"));
								ServiceDeskUtil.addSuccessMessage(request,message);
				                 request.setAttribute("errorType","Success");
							}
						}
					}
				}
				catch(Exception e)
				{
				e.printStackTrace();
				}
			}
			try
			{
				setForGlobalSupportRep(request);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportrep.failure.fetch.supportreplist"),false);
				// cause is only set when the list refresh fails; failures inside
				// deleteGlobalSupportRep are reported on the request by the helper itself.
				cause = e.toString();
			}
			request.setAttribute("task","globalTechnician");
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			errMsgMap.put("id",userList);
			errMsgMap.put("name",finalUserNames);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","Support Rep");
			errMsgMap.put("global","Global");
			errMsgMap.put("probCause",cause);
			errMsgMap.put("operation",3);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		   return mapping.findForward("allTechnicians");
		}
		// Name suggestion while typing: the value is pulled from the raw query string rather than
		// getParameter, then URL-decoded as UTF-8. If several parameters start with
		// "supportRepName" the last one wins. A missing value leaves supportRepName null, which
		// makes checkSupportRepName's trim throw inside its try and answer "false".
		if("checkSupportRepName".equals(action)){
			String value = "false";
			String supportRepName=null;
            String [] str = (request.getQueryString()).split("&");                  // No I18N
            for(int i=0; i<str.length; i++)
            {
                if(str[i].startsWith("supportRepName"))  //No I18N
                {
                	supportRepName = URLDecoder.decode(str[i].split("=")[1], "UTF-8");
                }
            }
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			value = checkSupportRepName(supportRepName,departmentID);
			response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
			// Returns a null forward directly; the answer has already been written and closed.
			return null;
		}

		// E-mail clash check: without a primaryEmail the answer is "false" with no lookup.
		// supportRepID, when given, names the rep being edited so that rep is left out of the
		// matches. Lookup failures are only logged, and then nothing is written to the response.
		if("checkSupportRepEmail".equals(action)) {
                   String value = "false";
                   String supportRepID = request.getParameter("supportRepID");
                   String primaryEmail = request.getParameter("primaryEmail");
                   Long editSupportRepID = null;
                   if(supportRepID != null && !supportRepID.equals(""))
                   {
                       editSupportRepID = Long.parseLong(supportRepID);
                   }
                   logger.log(Level.INFO, "supportRepID : "+supportRepID);
                   logger.log(Level.INFO, "primaryEmail : "+primaryEmail);
                   logger.log(Level.INFO, "editSupportRepID : "+editSupportRepID);

                   try {
                           if(primaryEmail!=null && !primaryEmail.equals("")) {
                                value = checkSupportRepEmail(primaryEmail, editSupportRepID);
                           }
                           response.setCharacterEncoding("UTF-8");
                           response.setContentType("text/plain");
                           PrintWriter out = response.getWriter();
                           out.print(value);
                           out.close();
                   }
                   catch (Exception e) {

                           logger.log(Level.SEVERE, "Exception while fetching all supportRep's Email suggest : "+ e);

                   }
               return mapping.findForward(null);
        }
        
		// Same query-string parsing as checkSupportRepName; the global variant differs only in the
		// onclick it emits, which passes true as a second argument to editSupportRep.
		if("checkGlobalSupportRepName".equals(action))
		{
			String value = "false";
			String supportRepName=null;
            String [] str = (request.getQueryString()).split("&");
            for(int i=0; i<str.length; i++)
            {
                if(str[i].startsWith("supportRepName"))
                {
                	supportRepName = URLDecoder.decode(str[i].split("=")[1], "UTF-8");
                }
            }
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			value = checkGlobalSupportRepName(supportRepName,departmentID);
			response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
			return mapping.findForward(null);
		}

		// Global counterpart of checkSupportRepEmail; same blank-email and self-exclusion rules,
		// different onclick in the returned list.
		if("checkGlobalSupportRepEmail".equals(action)) {
                   String value = "false";
                   String supportRepID = request.getParameter("supportRepID");
                   String primaryEmail = request.getParameter("primaryEmail");
                   Long editSupportRepID = null;
                   if(supportRepID != null && !supportRepID.equals(""))
                   {
                       editSupportRepID = Long.parseLong(supportRepID);
                   }
                   logger.log(Level.INFO, "supportRepID : "+supportRepID);
                   logger.log(Level.INFO, "primaryEmail : "+primaryEmail);
                   logger.log(Level.INFO, "editSupportRepID : "+editSupportRepID);

                   try {
                           if(primaryEmail!=null && !primaryEmail.equals("")) {
                                value = checkGlobalSupportRepEmail(primaryEmail, editSupportRepID);
                           }
                           response.setCharacterEncoding("UTF-8");
                           response.setContentType("text/plain");
                           PrintWriter out = response.getWriter();
                           out.print(value);
                           out.close();
                   }
                   catch (Exception e) {

                           logger.log(Level.SEVERE, "Exception while fetching all supportRep's Email suggest : "+ e);

                   }
               return mapping.findForward(null);
        }

    
    String technicianID = f.getUserID();
    logger.log(Level.INFO,"technicianID : {0}",technicianID);

    // The add and edit pages submit "save" in one of these two fields, which selects the add or
    // the update branch below.
    String updateButton = f.getUpdateButton();
    logger.log(Level.INFO,"updateButton : {0}",updateButton);

    String addButton = f.getAddButton();
    logger.log(Level.INFO,"addButton : {0}",addButton);
    
    
    String provideLogin = f.getProvideLogin();
    logger.log(Level.FINEST,"provideLogin : {0}",provideLogin);

    String isAdmin = f.getRoleType();
    logger.log(Level.FINEST,"isAdmin : {0}",isAdmin);

    String[] assignedRoles = f.getAssignedRoles();
    logger.log(Level.FINEST,"assignedRoles : {0}",assignedRoles);

    String[] availableRoles = f.getAvailableRoles();
    logger.log(Level.FINEST,"availableRoles : {0}",availableRoles);
    
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin");
        // Both save branches require the SDAdmin permission; without it a submitted save falls
        // through to the default list page.
        boolean isSDAdmin = SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin");
         // Gives AD-imported reps a login and role. "userList" is a comma-separated list of user
         // IDs and "adRole" the role ID to grant. techLeft runs before the logins are created, so
         // the seat count it puts on the request is taken before this batch.
         if ("EnableADLogin".equals(action)) {

			String userList = request.getParameter("userList");
			String adRole = request.getParameter("adRole");
                        techLeft(request, f);
                        enableADLogin(userList, adRole, request, response, f, departmentID);
                        
   		try
			{
				setForSupportRep(request);
			}
			catch(Exception e)
			{
			   logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
			} 
                   request.setAttribute("task","technician");
		   return mapping.findForward("technicianListPage");
               
         }

    // Answers with the number of listed reps lacking a complete login, as text; "0" is sent when
    // the count fails.
    if("checkSrepLoginCount".equals(action)){

			String userList = request.getParameter("userList");
			String srepWithoutLogin = "0";
			try{
			  srepWithoutLogin = getSupportRepCount(userList, request);
                        }catch(Exception e){
                            e.printStackTrace();
                            logger.log(Level.SEVERE, " Exception while in getting support rep list for license check"+e);
                        
                        }
			 response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print(srepWithoutLogin);
        out.close();
        return mapping.findForward(null);
		}
    
    // Add path: the user is created inside a user transaction. A DataAccessException is reported
    // as a duplicate login, any other exception as a generic save failure, and both roll back. The
    // answer is JSON of the form {"status":"success"|"failure","message":...}, and the structured
    // log uses operation 1.
    if("save".equals(addButton) && isSDAdmin)
    {
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	String saveGlobal = request.getParameter("saveGlobal");
    	int typeInfo = 1;
        String cause = "Not Defined";
        Long userId = null;
        String name = f.getFullName();
        JSONObject statusJson = new JSONObject();
        // Preset to the success text; the catch blocks replace it, so the JSON message always
        // matches the status.
        String msg = MessageFormat.format(bnd.getString("scp.apiv2.module.add.success"), bnd.getString("sdp.common.technician"));
        statusJson.put("status","success");
    	try
    	{
    		ResourcesUtil.getInstance().getUserTransaction().begin();
    		userId=addUpdateSupportRepDetails(f,request,"Add");    		    		
    		ResourcesUtil.getInstance().getUserTransaction().commit();
    		typeInfo = 2;
    	}
    	catch(DataAccessException dae)
    	{
    		ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Technician.");
    	    logger.log(Level.SEVERE,"Exception while adding the technician details  {0}",dae);
    	    cause = dae.toString();
    	    msg = bnd.getString("sdp.admin.technician.addtechnician.failure.duplicatelogin");
    	    statusJson.put("status","failure");
    	}
    	catch(Exception e)
    	{
    		ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Technician.");
    		logger.log(Level.SEVERE," Exception while adding the technician details : {0}",e);
    		cause = e.toString();
    		msg = MessageFormat.format(bnd.getString("sdp.admin.common.save.failure.defaulterror"),bnd.getString("sdp.common.technician"));    		
    		statusJson.put("status","failure");
    	}
    	statusJson.put("message",msg);
    	HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
		// The ID is only logged when the add returned one; the name comes from the form either
		// way.
		if (userId!=null)
			errMsgMap.put("id",userId.toString());
		errMsgMap.put("name",name);
		errMsgMap.put("module","Admin");
		errMsgMap.put("subModule","Support Rep");
		// The "saveGlobal" request parameter marks saves from the global page, which adds the
		// "Global" marker to the log entry.
		if ("saveGlobal".equals(saveGlobal)){
			errMsgMap.put("global","Global");
		}
		errMsgMap.put("probCause",cause);
		errMsgMap.put("operation",1);
		errMsgMap.put("typeOfInfo",typeInfo);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		response.setContentType("text/json");
		PrintWriter out =  response.getWriter();
		out.print(statusJson);
		out.close();
		return mapping.findForward(null);
    }

	// Update path, with the same JSON answer and operation 2 in the log. Only
	// addUpdateSupportRepDetails runs inside the transaction; the commit comes before the
	// follow-up steps, so those steps are not part of it.
	if("save".equals(updateButton) && isSDAdmin)
    {
    	int typeInfo = 1;
        String cause = "Not Defined";
        Long userID = null;
        String fullName = f.getFullName();
        String saveGlobal = request.getParameter("saveGlobal");
		SDResourceBundle bnd =  new SDResourceBundle(request);
		JSONObject statusJson = new JSONObject();
        String msg = MessageFormat.format(bnd.getString("scp.apiv2.module.update.success"), bnd.getString("sdp.common.technician"));
        statusJson.put("status","success");
    	try
    	{
    	  	Long loggedUID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);   		
    		ResourcesUtil.getInstance().getUserTransaction().begin();
    		userID=addUpdateSupportRepDetails(f,request,"Update");
    		
    		logger.log(Level.INFO,"update SupportRep Id::::::::::  {0}",userID);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            typeInfo = 2;
	    	
            // Removes every User_Department row for the user, across all departments, after the
            // update has been committed.
            Criteria user_deptCrit = new Criteria(Column.getColumn("User_Department", "USERID"),userID,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(user_deptCrit);
            
			String userName=null;
			Criteria critContact = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userID,QueryConstants.EQUAL);  
			DataObject userDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", critContact);
			if(!userDO.isEmpty()){
				userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
			
			}
			// Keeps the session's "userName" attribute in step with the saved name when
			// administrators edit their own record.
			if(userID.equals(loggedUID) && (userName != null)) {
				HttpSession session = request.getSession();
				session.setAttribute("userName", userName);
			    
			 }
			Criteria tabCrit = new Criteria(Column.getColumn("UserTabOrder", "USERID"),userID,QueryConstants.EQUAL);
			
			DataObject tabDO = DataAccess.get("UserTabOrder",tabCrit);
			// Stored tab preferences are reset when the edited user is the caller or when a
			// UserTabOrder row exists for the user.
			if(userID.equals(loggedUID) || tabDO.containsTable("UserTabOrder"))
			{
				ServiceDeskUtil.getInstance().deleteExistingTabPreference(userID);
			}

    	}
    	catch(ServiceDeskException sde)
    	{
			// ServiceDeskException comes from a missing record, so the no-data message is used;
			// DataAccessException is reported as a duplicate login name.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
    		cause = sde.toString();
    		msg = bnd.getString("sdp.admin.common.save.failure.nodata");
    		statusJson.put("status","failure");			
    		
    	}
    	catch(DataAccessException dae)
    	{
			ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
    		logger.log(Level.SEVERE,"Data Access Exception while saving the technician details {0}",dae);
    		cause= dae.toString();
    		msg = bnd.getString("sdp.admin.technician.savetechnician.failure.duplicatelogin");
    		statusJson.put("status","failure");
    	}
    	catch(Exception e)
    	{
			ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
    		logger.log(Level.SEVERE," Exception while saving the technician details : {0}",e);
    		cause= e.toString();
    		msg = bnd.getString("sdp.admin.common.save.failure.defaulterror"); 
    		statusJson.put("status","failure");
    	}
    	statusJson.put("message",msg);
    	HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
		if(userID!=null)
			errMsgMap.put("id",userID.toString());
		errMsgMap.put("name",fullName);
		errMsgMap.put("module","Admin");
		errMsgMap.put("subModule","Support Rep");
		if ("saveGlobal".equals(saveGlobal)){
			errMsgMap.put("global","Global");
		}
		errMsgMap.put("probCause",cause);
		errMsgMap.put("operation",2);
		errMsgMap.put("typeOfInfo",typeInfo);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		response.setContentType("text/json");
		PrintWriter out = response.getWriter();
		out.print(statusJson);
		out.close();
		return mapping.findForward(null);
    
		
    }

		// Default: any request not handled above shows the BU rep page; a setup failure is only
		// logged.
		try
		{
			setForSupportRep(request);
		}
		catch(Exception e)
		{
		   logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
		}
		request.setAttribute("task","technician");
			return mapping.findForward("technicianPage");
    }


    /**
     *
     * The checkSupportRepName method checks for support rep names
     *
     * @param supportRepName
     * @param departmentID
     * @return An HTML list of active support reps whose names match
     * 'supportRepName' or one of its words, or "false" if none match.
     *
     */
    private String checkSupportRepName(String supportRepName, Long departmentID) throws Exception {
        // Returns "false" both when nothing matches and when anything throws, including a null
        // name. Matching uses LIKE criteria on FIRST_NAME: the whole name, and the name with a "*"
        // placed before or after it so it can also match as a leading or trailing word; each word
        // of a multi-word input is added the same way. Results are limited to active users with an
        // SDUser row.
        String value = "false";
        try {
            String userDetails = null;
            String supportRepName1 = "* " + supportRepName.trim();
            String supportRepName2 = supportRepName.trim() + " *";
            Criteria criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName, QueryConstants.LIKE, false);
            Criteria criteria2 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName1, QueryConstants.LIKE, false);
            Criteria criteria3 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName2, QueryConstants.LIKE, false);
            criteria1 = criteria1.or(criteria2);
            Criteria crit = criteria1.or(criteria3);
            // Names of one character skip word splitting, so "A" only matches through the three
            // whole-name criteria.
            if (supportRepName.length() > 1) {
                // split the name at blanks and match each word as well
                String sName = supportRepName;
                int blankSpace = supportRepName.indexOf(" ");
                Vector sNamevtr = new Vector();
                // Word split trace: "Ann Lee Ray" adds "Ann", trims the rest to "Lee Ray", adds
                // "Lee", then the rest "Ray" has no blank and is added too. A single word, or a
                // name starting with a blank (indexOf 0), never enters the loop, so no word
                // criteria are added.
                while (blankSpace > 0) {
                    int sNamelen = sName.length();
                    sNamevtr.addElement(sName.substring(0, blankSpace));
                    sName = sName.substring(blankSpace, sNamelen);
                    sName = sName.trim();
                    blankSpace = sName.indexOf(" ");
                    if (blankSpace == -1) {
                        sNamevtr.addElement(sName);
                    }
                }
                for (int i = 0; i < sNamevtr.size(); i++) {
                    String sNamestr = (String) sNamevtr.get(i);
                    // One-letter words are skipped so that a stray initial does not widen the
                    // match to every name containing that letter pattern.
                    if (sNamestr.length() > 1) {
                        String check1 = "* " + sNamestr;
                        String check2 = sNamestr + " *";
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), sNamestr, QueryConstants.LIKE, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check1, QueryConstants.LIKE, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check2, QueryConstants.LIKE, false));
                    }
                }
            }
            logger.log(Level.INFO, "Criteria crit : " + crit);
            String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            // Inner join to SDUser keeps only users with an SDUser row, which the ACTIVE status
            // filter then reads; the two left joins add e-mail when contact info exists.
            Join join1 = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
            sq.addJoin(join1);
            String[] joinCol21 = {"USER_ID"};
            String[] joinCol22 = {"USER_ID"};
            Join join2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
            sq.addJoin(join2);
            String[] joinCol31 = {"CONTACTINFO_ID"};
            String[] joinCol32 = {"CONTACTINFO_ID"};
            Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, Join.LEFT_JOIN);
            sq.addJoin(join3);
            Criteria crit1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
            crit = crit.and(crit1);
            logger.log(Level.INFO, "Criteria crit : " + crit);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.setCriteria(crit);
            // Only the first 25 matches, sorted by first name ascending, are returned to keep the
            // suggestion list short.
            Range range = new Range(1, 25);
            sq.setRange(range);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    String mail = "";
                    // E-mail is found by following user to contact info inside the same data
                    // object; users without contact rows get no e-mail part.
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, QueryConstants.EQUAL));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    // A blank e-mail adds nothing; otherwise it is escaped with
                    // ResponseUtils.filter and shown in parentheses after the name.
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    // The first match opens the "<ul>", later ones append "<li>" items, and the
                    // list is closed below only if at least one user matched; names are escaped
                    // with ResponseUtils.filter.
                    if (userDetails != null) {
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all supportRep Names to suggest : " + e);
            value = "false";
        }
        return value;
    }

    /**
     *
     * The checkSupportRepEmail method checks for support rep email addresses
     *
     * @param primaryEmail
     * @param editSupportRepID
     * @return An HTML list of the users found for 'primaryEmail', other than
     * 'editSupportRepID', or "false" if there are none.
     * @throws Exception if the e-mail lookup fails.
     *
     */
    private String checkSupportRepEmail(String primaryEmail, Long editSupportRepID) throws Exception {
        // Unlike the name check, this method has no catch of its own; lookup failures reach
        // execute, which logs them. A null result from checkUserEmail, or no remaining rows, gives
        // "false".
        String value = "false";
        String userDetails = null;
        DataObject reqDO = ServiceDeskUtil.getInstance().checkUserEmail(primaryEmail, null);
        if (reqDO != null) {
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    // The row of the rep being edited is skipped, so editing a rep does not report
                    // its own address as a clash; with no edit ID every matching user is listed.
                    if (editSupportRepID != null && (editSupportRepID == null || usrID.equals(editSupportRepID))) {
                        continue;
                    }
                    String mail = "";
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, QueryConstants.EQUAL));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    if (userDetails != null) {
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\");'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        }
        return value;
    }


    /**
     *
     * The checkGlobalSupportRepName method checks for Global support rep names
     *
     * @param supportRepName
     * @param departmentID
     * @return An HTML list of active support reps whose names match
     * 'supportRepName' or one of its words, or "false" if none match.
     *
     */
    private String checkGlobalSupportRepName(String supportRepName, Long departmentID) throws Exception {
        // Same matching, joins, 25-row limit and HTML building as checkSupportRepName; only the
        // emitted onclick differs.
        String value = "false";
        try {
            String userDetails = null;
            String supportRepName1 = "* " + supportRepName.trim();
            String supportRepName2 = supportRepName.trim() + " *";
            Criteria criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName, QueryConstants.LIKE, false);
            Criteria criteria2 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName1, QueryConstants.LIKE, false);
            Criteria criteria3 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), supportRepName2, QueryConstants.LIKE, false);
            criteria1 = criteria1.or(criteria2);
            Criteria crit = criteria1.or(criteria3);
            if (supportRepName.length() > 1) {
                // split the name at blanks and match each word as well
                String sName = supportRepName;
                int blankSpace = supportRepName.indexOf(" ");
                Vector sNamevtr = new Vector();
                while (blankSpace > 0) {
                    int sNamelen = sName.length();
                    sNamevtr.addElement(sName.substring(0, blankSpace));
                    sName = sName.substring(blankSpace, sNamelen);
                    sName = sName.trim();
                    blankSpace = sName.indexOf(" ");
                    if (blankSpace == -1) {
                        sNamevtr.addElement(sName);
                    }
                }
                for (int i = 0; i < sNamevtr.size(); i++) {
                    String sNamestr = (String) sNamevtr.get(i);
                    if (sNamestr.length() > 1) {
                        String check1 = "* " + sNamestr;
                        String check2 = sNamestr + " *";
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), sNamestr, QueryConstants.LIKE, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check1, QueryConstants.LIKE, false));
                        crit = crit.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), check2, QueryConstants.LIKE, false));
                    }
                }
            }
            logger.log(Level.INFO, "Criteria crit : " + crit);
            String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            Join join1 = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
            sq.addJoin(join1);
            String[] joinCol21 = {"USER_ID"};
            String[] joinCol22 = {"USER_ID"};
            Join join2 = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
            sq.addJoin(join2);
            String[] joinCol31 = {"CONTACTINFO_ID"};
            String[] joinCol32 = {"CONTACTINFO_ID"};
            Join join3 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, Join.LEFT_JOIN);
            sq.addJoin(join3);
            Criteria crit1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
            crit = crit.and(crit1);
            logger.log(Level.INFO, "Criteria crit : " + crit);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            sq.setCriteria(crit);
            Range range = new Range(1, 25);
            sq.setRange(range);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    String mail = "";
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, QueryConstants.EQUAL));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    if (userDetails != null) {
                        // The extra true argument to editSupportRep is what distinguishes the
                        // global list's links from the BU list's links.
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all supportRep Names to suggest : " + e);
            value = "false";
        }
        return value;
    }

    /**
     *
     * The checkGlobalSupportRepEmail method checks for Global support rep email
     * addresses
     *
     * @param primaryEmail
     * @param editSupportRepID
     * @return An HTML list of the users found for 'primaryEmail', other than
     * 'editSupportRepID', or "false" if there are none.
     * @throws Exception if the e-mail lookup fails.
     *
     */
    private String checkGlobalSupportRepEmail(String primaryEmail, Long editSupportRepID) throws Exception {
        // Same flow as checkSupportRepEmail, including the self-exclusion and the "false" result
        // when nothing remains; only the onclick differs.
        String value = "false";
        String userDetails = null;
        DataObject reqDO = ServiceDeskUtil.getInstance().checkUserEmail(primaryEmail, null);
        if (reqDO != null) {
            Iterator it = reqDO.getRows("AaaUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    String usrName = (String) row.get("FIRST_NAME");
                    Long usrID = (Long) row.get("USER_ID");
                    if (editSupportRepID != null && (editSupportRepID == null || usrID.equals(editSupportRepID))) {
                        continue;
                    }
                    String mail = "";
                    Row r1 = reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), usrID, QueryConstants.EQUAL));
                    if (r1 != null && r1.get("CONTACTINFO_ID") != null) {
                        Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
                        if (r2 != null) {
                            mail = (String) r2.get("EMAILID");
                        }
                    }
                    if (mail == null) {
                        mail = "";
                    } else {
                        mail = mail.trim();
                    }
                    if (!mail.isEmpty()) {
                        mail = " (" + ResponseUtils.filter(mail) + ") ";
                    }
                    if (userDetails != null) {
                        userDetails = userDetails + "<li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    } else {
                        userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:editSupportRep(\"" + usrID + "\", true);'>" + ResponseUtils.filter(usrName) + "</a>" + mail + "</li>";
                    }
                }
            }
            if (userDetails != null) {
                userDetails = userDetails + "</ul>";
                value = userDetails;
            }
        }
        return value;
    }

    /**
     * Sets the roles and the user defined fields needed to add or edit a
     * technician on the request
     *
     * @param request
     * @throws Exception
     */
    private void setForSupportRep(HttpServletRequest request) throws Exception {
        // Both IDs are read before the try blocks; a failure there propagates, while failures
        // inside each try are only logged so the other attributes are still set.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        try {
            String buAdminstr = null;
            // The label used for the DepartmentAdmin role depends on whether business units are
            // enabled.
            if (ServiceDeskUtil.getInstance().isBusinessUnitEnabled()) {
                buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
            } else {
                buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.provide.role.administrator");
            }
            Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
            Hashtable roles = new Hashtable();
            roles = this.getAllRoles(departmentID);
            // Hashtable.put replaces any entry returned by getAllRoles, so the DepartmentAdmin
            // role always appears with the localized label; if no DepartmentAdmin role exists the
            // null key makes put throw and the catch below logs it, leaving no role list.
            roles.put(deptAdminroleID, buAdminstr);
            if (roles != null && roles.size() > 0) {
                ServiceDeskUtil.getInstance();
                // getAsArrayList places the roles on the request under "roleArrayList" for the
                // page's role selector.
                ServiceDeskUtil.getAsArrayList(roles, request, "roleArrayList");
            }
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "Data Access Exception while fetching all roles : " + dae);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all roles : " + e);
        }
        try {
            // BU UDFs come from the current department, global UDFs from the SCP configuration
            // department; each attribute is set only when fields exist.
            Vector udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields", departmentID);
            if (udfFields.size() > 0) {
                request.setAttribute("techUDFProps", udfFields);
            }
            Vector globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
            if (globaludfFields.size() > 0) {
                request.setAttribute("globaltechUDFProps", globaludfFields);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching the Support Rep's User Defined fields : " + e);
        }
    }

    /**
     * Fills the global rep page: global UDFs, active departments under "departmentArrayList" and
     * global roles under "globalroleArrayList". Each block has its own try, so one failure does
     * not stop the others.
     */
    private void setForGlobalSupportRep(HttpServletRequest request) throws Exception {
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        request.setAttribute("task", "globalTechnician");
        try {
            Vector globaludfFields
                    = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
            if (globaludfFields.size() > 0) {
                request.setAttribute("globaltechUDFProps", globaludfFields);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching the Support Rep's User Defined fields : " + e);
        }
        try {
            Hashtable departments = ServiceDeskUtil.getInstance().getAllActiveDepartments();
            if (departments != null && departments.size() > 0) {
                ServiceDeskUtil.getAsArrayList(departments, request, "departmentArrayList");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all roles : " + e);
        }
        try {
            String buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
            Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");
            Hashtable globalroles = new Hashtable();
            // Global roles are those of the SCP configuration department, with the DepartmentAdmin
            // role relabelled as the BU administrator entry.
            globalroles = this.getAllRoles(scpConfigDeptID);
            globalroles.put(deptAdminroleID, buAdminstr);
            if (globalroles != null && globalroles.size() > 0) {
                ServiceDeskUtil.getAsArrayList(globalroles, request, "globalroleArrayList");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all global roles : " + e);
        }
    }

    /**
     * Answers "true" when a CTI user can be added. "unlimited" in NoOfCTIUsers, in any case,
     * always passes. A numeric limit fails when the current CTI count has reached it, for example
     * limit "5" and 5 users gives the failure message with 5. A missing or blank limit fails with
     * count 0.
     */
    private String checkCTISupportRepCount(HttpServletRequest request) throws Exception {
        String value = "true";
        Properties licenseProps = null;
        try {
            licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
        } catch (Exception e) {
            value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
            logger.log(Level.SEVERE, "Exception while getting the license : " + e);
        }
        String allowedTechs = (String) licenseProps.get("NoOfCTIUsers");
        int allowedTechCount = 0;
        if (allowedTechs != null && !allowedTechs.equals("")) {
            if (!allowedTechs.equalsIgnoreCase("unlimited")) {
                allowedTechCount = Integer.parseInt(allowedTechs);
                int techCount = 0;
                try {
                    // If the count cannot be read, value holds the license-check message, but
                    // techCount stays 0, so the comparison below only replaces it when the limit
                    // itself is 0 or less.
                    techCount = userUtil.getCTITechnicianCount();
                } catch (Exception e) {
                    value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
                    logger.log(Level.SEVERE, "Exception while getting the technician count for CTI : " + e);
                }
                if (allowedTechCount <= techCount) {
                    value = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.ctienable.license.failure"), new Integer(allowedTechCount));
                }
            }
        } else {
            value = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.ctienable.license.failure"), new Integer(allowedTechCount));
        }
        return value;
    }

    /**
     * Same rule as the CTI check but for NoOfUsers and the technician count; for example limit
     * "10" with 10 technicians returns the license failure message formatted with 10, and 9
     * technicians returns "true".
     */
    private String checkSupportRepCount(HttpServletRequest request) throws Exception {
        String value = "true";
        Properties licenseProps = null;
        try {
            licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
        } catch (Exception e) {
            value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
            logger.log(Level.SEVERE, "Exception while getting the license : " + e);
        }
        String allowedTechs = (String) licenseProps.get("NoOfUsers");
        if (!allowedTechs.equalsIgnoreCase("unlimited")) {
            int allowedTechCount = Integer.parseInt(allowedTechs);
            int techCount = 0;
            try {
                techCount = userUtil.getTechnicianCount();
            } catch (Exception e) {
                value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
                logger.log(Level.SEVERE, "Exception while getting the technician count : " + e);
            }
            if (allowedTechCount <= techCount) {
                value = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.license.failure"), new Integer(allowedTechCount));
            }
        }
        return value;
    }

    /**
     * Fills the form and request for the global edit page. Missing user data raises a no-data
     * ServiceDeskException that the caller maps to a message. Each table section is optional and
     * read only when present in the user data object. The login section also works out access
     * level, department lists and role type, and the role list always includes the rep's current
     * role.
     */
    private void setGlobalTechDetailsInForm(HttpServletRequest request, Long technicianID, ActionForm form) throws Exception {
        logger.log(Level.INFO, "Entering setGlobalTechDetailsInForm ");
        TechnicianDefForm f = (TechnicianDefForm) form;
        String loginName = null;
        DataObject techDO = userUtil.getUserDO(technicianID);
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if (techDO.containsTable("AaaUser")) {
            String fName = (String) techDO.getFirstValue("AaaUser", "FIRST_NAME");
            f.setFullName(fName);
            f.setUserID(((Long) techDO.getFirstValue("AaaUser", "USER_ID")).toString());
            request.setAttribute("technicianName", fName);
            logger.log(Level.INFO, "Name " + fName);
            f.setUserID(technicianID.toString());
        }
        if (techDO.containsTable("SDUser")) {
            Row sdRow = techDO.getFirstRow("SDUser");
            f.setEmployeeID((String) sdRow.get("EMPLOYEEID"));
            f.setJobTitle((String) sdRow.get("JOBTITLE"));
            f.setSmsID((String) sdRow.get("SMSMAILID"));
        }
        if (techDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                // Contact details are read with a separate fetch of the AaaContactInfo row named
                // by the user's contact link.
                DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                f.setEmail((String) contactInfoRow.get("EMAILID"));
                f.setPhone((String) contactInfoRow.get("LANDLINE"));
                f.setMobile((String) contactInfoRow.get("MOBILE"));
            }
        }
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        Long prevUserRoleId = null;
        Hashtable avldepartments = ServiceDeskUtil.getInstance().getAllActiveDepartments();
        logger.log(Level.INFO, "avldepartments : " + avldepartments);
        // Only reps with a login get account, access level, department and role data; reps without
        // one keep the full department list and no role type.
        if (techDO.containsTable("AaaLogin")) {
            logger.log(Level.INFO, "Login Present ");
            Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
            loginName = (String) techDO.getFirstValue("AaaLogin", "NAME");
            logger.log(Level.INFO, "loginName " + loginName);
            f.setLoginName(loginName);
            Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            DataObject acctDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("AccountInfo", acctCrit);
            Long acctID = null;
            if (acctDO.containsTable("AaaAccount")) {
                acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
            }
            request.setAttribute("loginID", loginID);
            request.setAttribute("accountID", acctID);
            // GlobalAdmin reps are shown at "GlobalAdminLevel", all others at "BULevel".
            Boolean isGlobalAdmin = ServiceDeskUtil.getInstance().chechForGlobalAdmin(technicianID);
            if (isGlobalAdmin) {
                f.setAccessLevel("GlobalAdminLevel");
            } else {
                f.setAccessLevel("BULevel");
            }
            try {
                Hashtable seldepartments = ServiceDeskUtil.getInstance().getAssociatedDepartmentForUser(technicianID);
                logger.log(Level.INFO, "seldepartments : " + seldepartments);
                // drop departments already associated with the technician from the available list
                if (avldepartments != null && avldepartments.size() > 0) {
                    // Departments are compared by name, not ID, when removing already associated
                    // ones from the available list; Hashtable keys() returns an Enumeration, which
                    // is not fail-fast, so removal during the scan does not throw.
                    Enumeration e = avldepartments.keys();
                    while (e.hasMoreElements()) {
                        Long avldepartmentId = (Long) e.nextElement();
                        String avldeptNamestrchk = avldepartments.get(avldepartmentId).toString();
                        if (seldepartments != null && seldepartments.size() > 0) {
                            Enumeration ee = seldepartments.keys();
                            while (ee.hasMoreElements()) {
                                Long seldepartmentId = (Long) ee.nextElement();
                                String seldeptNamestrchk = seldepartments.get(seldepartmentId).toString();
                                if (avldeptNamestrchk.equals(seldeptNamestrchk)) {
                                    avldepartments.remove(avldepartmentId);
                                }
                            }
                        }
                    }
                }
                logger.log(Level.INFO, "avldepartments : " + avldepartments);
                if (seldepartments != null && seldepartments.size() > 0) {
                    ServiceDeskUtil.getAsArrayList(seldepartments, request, "selectedDepartmentArrayList");
                }
                // deptCount lets the page know how many departments the rep belongs to.
                request.setAttribute("deptCount", seldepartments.size());
                Hashtable userAllDeptRoles = ServiceDeskUtil.getInstance().getAssociatedAllRolesForUser(technicianID);
                boolean sameRole = true;
                // The map's keys are read as role IDs; Hashtable keys are distinct, so sameRole
                // stays true only when there is at most one key, and prevUserRoleId ends up as the
                // first key enumerated.
                if (userAllDeptRoles != null && userAllDeptRoles.size() > 0) {
                    Enumeration eee = userAllDeptRoles.keys();
                    while (eee.hasMoreElements()) {
                        Long userRoleId = (Long) eee.nextElement();
                        if (prevUserRoleId == null) {
                            prevUserRoleId = userRoleId;
                        } else {
                            if (!prevUserRoleId.equals(userRoleId)) {
                                sameRole = false;
                                break;
                            }
                        }
                    }
                }
                // "GlobalRole" when one role covers all departments, "BURole" when roles differ
                // per department.
                String roleType = null;
                if (sameRole) {
                    roleType = "GlobalRole";
                } else {
                    roleType = "BURole";
                }
                f.setRoleType(roleType);
                // With no roles found prevUserRoleId is null and toString throws; the catch below
                // logs it, leaving role type unset.
                f.setAssignedGlobalRole(prevUserRoleId.toString());
                request.setAttribute("roleType", roleType);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching departments : " + e);
            }
        }
        // Whatever remains after removing associated departments becomes the available list on the
        // page.
        if (avldepartments != null && avldepartments.size() > 0) {
            ServiceDeskUtil.getAsArrayList(avldepartments, request, "departmentArrayList");
        }
        // COSTPERHOUR is converted to the locale's number format for display; the toString call
        // needs the column to be non-null.
        if (techDO.containsTable("HelpDeskCrew")) {
            String costval = techDO.getFirstValue("HelpDeskCrew", "COSTPERHOUR").toString();
            String extension = (String) techDO.getFirstValue("HelpDeskCrew", "EXTENSION");
            String sipUser = (String) techDO.getFirstValue("HelpDeskCrew", "SIPUSER");
            f.setCost(LocaleUtil.getInstance().getValueString(costval));
            logger.log(Level.INFO, "value of cost is : {0}", costval);
            if (extension != null) {
                f.setExtension(extension);
            }
            if (sipUser != null) {
                f.setSipUser(sipUser);
            }
            // The Boolean is unboxed here, and the form only receives "on" when telephony is
            // enabled.
            Boolean enabletelephony = (Boolean) techDO.getFirstValue("HelpDeskCrew", "ENABLETELEPHONY");
            if (enabletelephony) {
                f.setEnableTelephony("on");
            }
        }
        // Roles such as requester (SDGuest) and account manager (SCPSalesRep) are not in the
        // configuration department's role list, so their IDs are fetched to add the rep's current
        // role when needed.
        Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
        Long contactroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");
        Criteria roleCrit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
        Long accmanagerroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit3, "ROLE_ID");
        Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
        String buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
        String contactstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reportcols.mod1.requestername");
        String accManagerstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.newaccount.accmanager");
        Hashtable roles = new Hashtable();
        roles = this.getAllRoles(scpConfigDeptID);
        roles.put(deptAdminroleID, buAdminstr);
        // Guarantees the rep's current role is selectable: requester and account manager get
        // localized labels, and any other role missing from the list is added under its stored
        // NAME.
        if (prevUserRoleId != null && prevUserRoleId.equals(contactroleID)) {
            roles.put(contactroleID, contactstr);
        } else if (prevUserRoleId != null && prevUserRoleId.equals(accmanagerroleID)) {
            roles.put(accmanagerroleID, accManagerstr);
        } else if (prevUserRoleId != null) {
            String globalRoleName = (String) roles.get(prevUserRoleId);
            if (globalRoleName == null) {
                Criteria roleCrit4 = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), prevUserRoleId, QueryConstants.EQUAL);
                String deptUserRoleName = (String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit4, "NAME");
                roles.put(prevUserRoleId, deptUserRoleName);
            }
        }
        if (roles != null && roles.size() > 0) {
            ServiceDeskUtil.getAsArrayList(roles, request, "globalroleArrayList");
        }
        // Global UDF values are copied into the form, which is also a UDFForm, keyed by the user
        // ID.
        Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
        if (globaludfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("GlobalSupportRep_Fields", globaludfVector, technicianID, (UDFForm) form);
        }
        // The API key shown on the page is the stored SRepKeyInfo value, null when the rep has
        // none.
        Criteria apikeyCrit=new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"),technicianID,QueryConstants.EQUAL);
        String srepKey=(String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", apikeyCrit, "SREPAPIKEY");
        f.setApiKey(srepKey);
    }

    /**
     * BU counterpart of setGlobalTechDetailsInForm for the current department. isAD is true when
     * called while enabling AD logins, in which case the technicianID request attribute is not
     * set. The method also fills the role list, BU and global UDF values and the API key.
     */
    private void setTechDetailsInForm(HttpServletRequest request, Long technicianID, ActionForm form, boolean isAD) throws Exception {
        TechnicianDefForm f = (TechnicianDefForm) form;
        String loginName = null;
        DataObject techDO = userUtil.getUserDO(technicianID);
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }

        if (techDO.containsTable("AaaUser")) {
            String fName = (String) techDO.getFirstValue("AaaUser", "FIRST_NAME");
            f.setFullName(fName);
            f.setUserID(((Long) techDO.getFirstValue("AaaUser", "USER_ID")).toString());
            request.setAttribute("technicianName", fName);
        }
        if (techDO.containsTable("SDUser")) {
            // getRow returns a row of SDUser from the user data object; the global variant uses
            // getFirstRow for the same purpose.
            Row sdRow = techDO.getRow("SDUser");
            f.setEmployeeID((String) sdRow.get("EMPLOYEEID"));
            f.setJobTitle((String) sdRow.get("JOBTITLE"));
            f.setSmsID((String) sdRow.get("SMSMAILID"));
        }
        if (techDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getRow("AaaContactInfo");
                f.setEmail((String) contactInfoRow.get("EMAILID"));
                f.setPhone((String) contactInfoRow.get("LANDLINE"));
                f.setMobile((String) contactInfoRow.get("MOBILE"));
            }
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        if (techDO.containsTable("AaaLogin")) {
            Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
            loginName = (String) techDO.getFirstValue("AaaLogin", "NAME");
            f.setLoginName(loginName);
            Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            DataObject acctDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("AccountInfo", acctCrit);
            Long acctID = null;
            if (acctDO.containsTable("AaaAccount")) {
                acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
                // Roles come from this department only; the loop overwrites the form value, so
                // with several roles the last key enumerated becomes the selected role.
                Hashtable userRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(technicianID, departmentID);
                if (userRoles != null && userRoles.size() > 0) {
                    Enumeration e = userRoles.keys();
                    while (e.hasMoreElements()) {
                        Long userRoleId = (Long) e.nextElement();
                        f.setAssignedGlobalRole(userRoleId.toString());
                    }
                }
            }
            request.setAttribute("loginID", loginID);
            request.setAttribute("accountID", acctID);
        }

        if (techDO.containsTable("HelpDeskCrew")) {
            String costval = techDO.getFirstValue("HelpDeskCrew", "COSTPERHOUR").toString();
            String extension = (String) techDO.getFirstValue("HelpDeskCrew", "EXTENSION");
            String sipUser = (String) techDO.getFirstValue("HelpDeskCrew", "SIPUSER");
            f.setCost(LocaleUtil.getInstance().getValueString(costval));
            logger.log(Level.INFO, "value of cost is : {0}", costval);
            if (extension != null) {
                f.setExtension(extension);
            }
            if (sipUser != null) {
                f.setSipUser(sipUser);
            }
            Boolean enabletelephony = (Boolean) techDO.getFirstValue("HelpDeskCrew", "ENABLETELEPHONY");

            if (enabletelephony) {
                f.setEnableTelephony("on");
            }

        }

       
	 // GlobalAdmin reps are marked with role "Administrator" on the request, which the page can
	 // use to show admin status.
	 Boolean isGlobalAdmin = ServiceDeskUtil.getInstance().chechForGlobalAdmin(technicianID);
        if (isGlobalAdmin) {
            request.setAttribute("role", "Administrator");
        }
	String buAdminstr=null;
        if(ServiceDeskUtil.getInstance().isBusinessUnitEnabled()) {
           buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
        }
        else {
           buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.provide.role.administrator");
        }
        Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
        Hashtable roles = new Hashtable();
        roles = getAllRoles(departmentID);
        // As in setForSupportRep, the localized DepartmentAdmin label replaces any raw name from
        // getAllRoles.
        roles.put(deptAdminroleID, buAdminstr);
        if (roles != null && roles.size() > 0) {
            ServiceDeskUtil.getAsArrayList(roles, request, "roleArrayList");
        }
       
        if (!isAD) {
            request.setAttribute("technicianID", technicianID);
        }
        Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), technicianID, QueryConstants.EQUAL);
        Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria deptusetcrit = deptusetcrit1.and(deptusetcrit2);
        // Department membership ID, the key for BU UDF values; null when the rep is not a member
        // of the current department.
        Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusetcrit, "DEPARTMENTUSERID");
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields", departmentID);
        if (udfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("Technician_Fields", udfVector, deptuserID, (UDFForm) form);

        }
        Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
        if (globaludfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("GlobalSupportRep_Fields", globaludfVector, technicianID, (UDFForm) form);

        }

        Criteria apikeyCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"), technicianID, QueryConstants.EQUAL);
        String srepKey = (String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", apikeyCrit, "SREPAPIKEY");
        f.setApiKey(srepKey);
    }

    /**
     * Rewrites a user's role grants for one department, deleting first so old links are gone
     * before new rows are added. GlobalAdminLevel (or a null access level) removes only the
     * account grants tied to roles held in this department; other levels remove every grant of the
     * account. Both remove the GlobalAdmin row and this membership's role rows. Any exception is
     * logged and swallowed, so callers never see a failure.
     */
    private void associateRoles(Long userID, Long accountID, TechnicianDefForm f, Long departmentID) throws Exception {
        logger.log(Level.INFO, "Entering Associate Roles");
        try {
            Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
            Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
            Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
            String assignedRoles = f.getAssignedGlobalRole();
            String accessLevel = f.getAccessLevel();
            logger.log(Level.INFO, "accessLevel " + accessLevel);
            logger.log(Level.INFO, "assignedRoles " + assignedRoles);
            // Roles held in this department before the change, used to remove only those grants in
            // the global-admin case.
            Vector userRoles = getAllRolesForUser(userID, departmentID);
            Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");

            Criteria admincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), userID, QueryConstants.EQUAL);

            Criteria criteria1 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
            if (accessLevel == null || accessLevel.equals("GlobalAdminLevel")) {
                ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
                if (userRoles != null) {
                    deleteAaaAuthorizedTableValues(accountID, userRoles);
                }
            } else {
                ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria1);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
            }
            DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Criteria userdeptrolecrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(userdeptrolecrit);
            // Global admins get a GlobalAdmin row, a grant of the DepartmentAdmin role and
            // DepartmentAdmin in every department except the SCP configuration one.
            if (accessLevel != null && accessLevel.equals("GlobalAdminLevel")) {

                Row globaladmin = new Row("GlobalAdmin");
                globaladmin.set("SUPPORTREPID", userID);
                associateRole.addRow(globaladmin);

                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", deptAdminroleID);
                associateRole.addRow(r_auth_role);

                Vector deptIDs = new Vector();
                Criteria globalAdmincrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), "SCPConfigDept", QueryConstants.NOT_EQUAL);
                deptIDs = DBUtilities.getInstance().getResultVector("Department", globalAdmincrit, "DEPARTMENTID");

                for (int i = 0; i < deptIDs.size(); i++) {
                    Long deptID = (Long) deptIDs.get(i);
                    // Departments other than the current one get a new SupportRep membership whose
                    // role row reads its DEPARTMENTUSERID from that new row; the current
                    // department reuses the existing membership ID.
                    if (!departmentID.equals(deptID)) {
                        Row r_user_dept = new Row("DepartmentUser");
                        r_user_dept.set("DEPARTMENTID", deptID);
                        r_user_dept.set("USERTYPE", "SupportRep");
                        r_user_dept.set("USERID", userID);
                        associateRole.addRow(r_user_dept);

                        Row user_deptroles = new Row("User_DepartmentRoles");
                        user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                        user_deptroles.set("ROLEID", deptAdminroleID);
                        associateRole.addRow(user_deptroles);
                    } else {
                        Row user_deptroles = new Row("User_DepartmentRoles");
                        user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                        user_deptroles.set("ROLEID", deptAdminroleID);
                        associateRole.addRow(user_deptroles);

                    }
                }

            } else if (assignedRoles != null) {

                // Non-admin case: one grant and one role row for the single assigned role ID in
                // this department; with no assigned role nothing is added.
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", new Long(assignedRoles));
                associateRole.addRow(r_auth_role);

                Row user_deptroles = new Row("User_DepartmentRoles");
                user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                user_deptroles.set("ROLEID", new Long(assignedRoles));
                associateRole.addRow(user_deptroles);
            }
            // All new rows go in one add call, after the deletes above have run.
            ResourcesUtil.getInstance().getPersistenceRemote().add(associateRole);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Associating Roles : ", e);
        }
        logger.log(Level.INFO, "Exiting Associate Roles");
    }

    /**
     * One delete per role, each matching both the account and that role, so grants for roles not
     * listed stay in place.
     */
    private void deleteAaaAuthorizedTableValues(Long accountID, Vector userRoles) throws Exception {
        logger.log(Level.INFO, "Inside deleteAaaAuthorizedTableValues");

        for (int i = 0; i < userRoles.size(); i++) {
            Long userRoleID = (Long) userRoles.get(i);
            Criteria crit1 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), userRoleID, QueryConstants.EQUAL);
            Criteria crit = crit1.and(crit2);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);

        }

    }

    /**
     * Maps role ID to role NAME for the roles the admin role query returns for the department;
     * callers then overwrite or add entries for special roles.
     */
    private Hashtable getAllRoles(Long departmentID) throws Exception {
        Hashtable roles = new Hashtable();
        SelectQuery sq = AdminSelectQueryUtil.getInstance().getRoleSelectQuery(departmentID);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        Iterator it = woDO.getRows("AaaRole");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                roles.put(row.get("ROLE_ID"), row.get("NAME"));
            }
        }
        return roles;
    }

    /**
     * The personality fetch for SDUser throws a no-data ServiceDeskException when the user is
     * absent; a user without a login, or a login without an account, gives null.
     */
    private Long getAccountID(Long userID) throws Exception {
        Row userRow = new Row("AaaUser");
        userRow.set("USER_ID", userID);
        Long acctID = null;
        DataObject techDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", userRow);
        logger.log(Level.FINEST, "The edit technician DO is {0}", techDO);
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if (techDO.containsTable("AaaLogin")) {
            Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
            logger.log(Level.FINEST, "Technician Login ID is {0}", loginID);
            Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            DataObject acctDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("AccountInfo", acctCrit);
            if (acctDO.containsTable("AaaAccount")) {
                acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
            }
            logger.log(Level.FINEST, "Technician Acccount ID is {0}", acctID);
        }
        return acctID;
    }

    /**
     * Role IDs the user holds in one department; the left join means a membership without roles
     * yields an empty vector rather than an error.
     */
    private Vector getAllRolesForUser(Long userID, Long departmentID) throws Exception {
        logger.entering("AssociateRoleAction", "getAllRolesForUser", userID);
        Vector vect = new Vector();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
        String baseTableColumns1[] = {
            "DEPARTMENTUSERID"
        };
        String referencedTableColumns1[] = {
            "DEPARTMENTUSERID"
        };
        Join join1 = new Join("DepartmentUser", "User_DepartmentRoles", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria crit = crit1.and(crit2);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
        sq.addSelectColumn(Column.getColumn("User_DepartmentRoles", "USER_DEPARTMENTROLESID"));
        sq.addSelectColumn(Column.getColumn("User_DepartmentRoles", "ROLEID"));
        DataObject userRoles = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
        Iterator it = userRoles.getRows("User_DepartmentRoles");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            vect.addElement(row.get("ROLEID"));
        }
        logger.exiting("AssociateRoleAction", "getAllRolesForUser", vect);
        return vect;
    }
    

    /**
     * Deletes the login row by login ID, the user's Presence row, the GlobalAdmin row and the
     * stored API key; the login row is removed first, before the user-keyed rows.
     */
    private void toRemoveLoginDetail(String techID, String disableLogin) throws Exception {
        Row loginRow = new Row("AaaLogin");
        loginRow.set("LOGIN_ID", new Long(disableLogin));
        Row presenceRow = new Row("Presence");
        if (techID != null) {
            presenceRow.set("USER_ID", techID);;
        }
        ResourcesUtil.getInstance().getPersistenceRemote().delete(loginRow);
        if (techID != null) {
            ResourcesUtil.getInstance().getPersistenceRemote().delete(presenceRow);
        }
        Criteria delglobalAdmincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), new Long(techID), QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delglobalAdmincrit);
        Criteria apiKeyCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"), new Long(techID), QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(apiKeyCrit);
    }

    private String getSupportRepCount(String userList, HttpServletRequest request) throws Exception {
        // The delimiter absorbs blanks before each comma; scanning stops at the first token that
        // is not a whole number.
        Scanner s = new Scanner(userList).useDelimiter("\\s*,");
        Long techCount = 0L;

        while (s.hasNextLong()) {
            long aLong = s.nextLong();
            Long technicianID = new Long(aLong);
            // getResultObject yields null when no row matches, and the test below relies on that
            // to spot a missing login or missing SupportRep membership.
            Long login_Id = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianID, QueryConstants.EQUAL), "LOGIN_ID");
            Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), technicianID, QueryConstants.EQUAL);
            Long dep_userid = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL)), "DEPARTMENTUSERID");
            // Counts every technician that lacks a login or a support rep department entry
            if ((login_Id == null && dep_userid == null) || (login_Id != null && dep_userid == null) || (login_Id == null && dep_userid != null)) {
                // Example: a rep with a login but no SupportRep membership, or one with a
                // membership but no login, adds 1; a rep with both adds nothing.
                techCount++;

            }

        }
        logger.log(Level.INFO, "Suport rep count without login  " + techCount);

        return techCount.toString();

    }   
 
  
    /**
     * Processes each ID in userList in order. Reps not imported from AD are collected in importMsg
     * and skipped. Reps that already have a login only get the role reassigned. Reps whose
     * lower-cased AD account name is already someone's login name are collected in loginMsg. The
     * loop stops when no license seat is left; otherwise a login is created with the role. One
     * success or failure message and one system log entry are produced at the end.
     */
    private void enableADLogin(String userList, String adRole, HttpServletRequest request, HttpServletResponse response, ActionForm form,
                               Long departmentID) throws Exception {
        DBUtilities dbUtils = DBUtilities.getInstance();
        boolean login;
        TechnicianDefForm f = (TechnicianDefForm) form;
        Scanner s = new Scanner(userList).useDelimiter("\\s*,");
        boolean NoAdImport = false;
        boolean sameLogin = false;
        String failMsg = "";
        String liceMsg = "";
        String loginMsg = "";
        String importMsg = "";
        String errorType = null;
        String msg = "AD Login enabled Succesfully";                    //No I18N           
        // The role name is only for the log text; DepartmentAdmin is shown as "Business Unit
        // Administrator" or "Administrator" depending on whether business units are enabled.
        String roleName = (String) dbUtils.getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), new Long(adRole), QueryConstants.EQUAL), "NAME");  //No I18N
        if ("DepartmentAdmin".equals(roleName)) {
            if(ServiceDeskUtil.getInstance().isBusinessUnitEnabled()){
                roleName = "Business Unit Administrator";
            }else{
                roleName = "Administrator";
            }
        }
        String errMsg = "AD login enabled for support reps <b>"; //No I18N
        int count =0;
        while (s.hasNextLong()) {
            long parsedId = s.nextLong();
            Long technicianID = new Long(parsedId);
            login = true;
            String localAuthPsd = "";
            String userPwd = null;

            String allowedTechs = null;
            int allowedTechCount = 0,techCount = 0;
            Properties licenseProps = null;

            // The license and the technician count are read again for every ID, so seats taken by
            // logins created earlier in this loop count against later ones.
            try {
                licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting the license : ", e);
            }
            allowedTechs = (String) licenseProps.get("NoOfUsers");                   //No I18N
            if (!allowedTechs.equalsIgnoreCase("unlimited")) {
                allowedTechCount = Integer.parseInt(allowedTechs);
                try{
                    techCount = UserAdminUtil.getInstance().getTechnicianCount();
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while getting the technician count : ", e);
                }
                // A full license marks this rep but does not stop processing yet; reps that
                // already have a login are still updated before the break below.
                if(allowedTechCount <= techCount) {
                    login = false;
                }
            }

            // The AD account name (SAMACCNAME) becomes the login name; its absence means the user
            // was not imported from AD.
            String userName = (String) dbUtils.getResultObject("ADUser", new Criteria(Column.getColumn("ADUser", "USERID"), technicianID, QueryConstants.EQUAL), "SAMACCNAME"); //No I18N
            String aaaName = (String) dbUtils.getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),technicianID,QueryConstants.EQUAL),"FIRST_NAME");//No I18N
            
            // Names are appended with ", " after the first, e.g. "jdoe, asmith", before the import
            // check, so skipped reps are listed too.
            if(count>0){
                errMsg = errMsg+", "+userName;  //No I18N
            }
            else{
                errMsg = errMsg+userName;
            }
            count++;
            if (userName == null || "".equals(userName)) {
                if (NoAdImport) {
                    importMsg = importMsg + ",";
                }
                importMsg = importMsg + aaaName;
                NoAdImport = true;
                continue;
            }
            String aaaLoginName = (String) DBUtilities.getInstance().getResultObject("AaaLogin",new Criteria(Column.getColumn("AaaLogin","USER_ID"),technicianID,QueryConstants.EQUAL),"NAME");//No I18N
            String uName = userName.toLowerCase();
            Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);//NO18N
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID"); //No i18n
            // Already-enabled path: the form is reloaded, the role reassigned and the form cleared
            // again so the next ID starts from blank values.
            if (aaaLoginName != null && userName != null) {

                setTechDetailsInForm(request,technicianID,f,true);
                // Here a DepartmentAdmin role becomes global admin only when business units are
                // enabled; the new-login path below uses the opposite condition.
                if(adRole.equals(deptAdminroleID.toString()) && ServiceDeskUtil.getInstance().isBusinessUnitEnabled())
                    f.setAccessLevel("GlobalAdminLevel");
                f.setAssignedGlobalRole(adRole);
                
                Long accountID = getAccountID(technicianID);
                if(accountID != null && adRole != null) {
                    associateRoles(technicianID, accountID, f, departmentID);
                }
                userUtil.setFormValuesNull(f);
                f.setProvideLogin(null);
                f.setRoleType(null);
                logger.log(Level.INFO, "ADLogin for the user "+aaaName+"' is already enabled : ");        //No i18n
                continue;
            }

            // Looks for any login already named with the lower-cased AD account name;
            // "administrator" is exempt from this clash check.
            Long aaaLoginId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin",new Criteria(Column.getColumn("AaaLogin","NAME"),uName,QueryConstants.EQUAL),"USER_ID");//No I18N
            if (aaaLoginId != null && !"administrator".equals(uName)) {
                if (sameLogin) {
                    loginMsg = loginMsg + ",";
                }
                loginMsg = loginMsg + uName;
                sameLogin = true;
                continue;
            }
            // The break stops all remaining IDs, and liceMsg is reported in the final failure
            // message.
            if (!login) {
                liceMsg = "No more Support Reps left on your license ";
                break;
            }
            
            setTechDetailsInForm(request,technicianID,f,true);//No i18n
            f.setUserName(uName);
            localAuthPsd = ServiceDeskUtil.getInstance().getGlobalConfigValue("ADImport", "LocalAuthPassword");  //No i18n
            // The configured "LocalAuthPassword" decides the password: the literal "Random
            // Password" gives a fresh UUID, anything else is decrypted and used as is.
            userPwd = "Random Password".equals(localAuthPsd) ? UUID.randomUUID().toString():ServicesUtil.getInstance().getDecriptedValue(localAuthPsd); //No i18n
            f.setUserPwd(userPwd);
            f.setProvideLogin("on"); //No i18n
            if(adRole.equals(deptAdminroleID.toString()) && !ServiceDeskUtil.getInstance().isBusinessUnitEnabled())
                f.setAccessLevel("GlobalAdminLevel");
            f.setAssignedGlobalRole(adRole);
            
            // saveUserDetails is called with the "SDCrew" user type to store the login from the
            // filled form; roles are then applied through associateRoles once the account exists.
            userUtil.saveUserDetails(f, "SDCrew", departmentID);
            
            Long accountID = getAccountID(technicianID);
            if(accountID != null && adRole != null) {
                associateRoles(technicianID, accountID, f, departmentID);
            }
            // Clears the shared form so values from this rep do not leak into the next loop
            // iteration.
            userUtil.setFormValuesNull(f);
            f.setProvideLogin(null);
            f.setRoleType(null);
        }
        if(!"".equals(liceMsg)){
            failMsg = failMsg+liceMsg;
        }
        if (!"".equals(importMsg)) {
            failMsg = failMsg + "The user[s] '" + importMsg + "' is not imported from Active Directory. Please Import first.";  //No I18N        
        }
        
        if (!"".equals(loginMsg)) {
            failMsg = failMsg + "The Login Name[s] '" + loginMsg + "' is being used by another person. please change  ";        //No I18N
        }       
        int typeInfo=1;
        String cause = "Not Defined";
        // Any collected problem turns the whole batch into a failure message with the general
        // error text in the log, even when some reps were enabled.
        if ("".equals(failMsg)) {
            errMsg=errMsg+" with role <b>"+roleName+"</b>"; //No I18N
            typeInfo=2;     //No I18N
            errorType = "Success";   //No I18N
            request.setAttribute("errorType", errorType);
            logger.log(Level.INFO, "enable AD Login >> MESSAGE : " + msg);
            ServiceDeskUtil.addSuccessMessage(request, msg);       //No I18N       
        } else {
            errorType = "Exception";     //No I18N
            request.setAttribute("errorType", errorType);        
            ServiceDeskUtil.addFailureMessage(request, failMsg, false);
            cause=failMsg;
            errMsg="Error while providing login to AD users";  //No I18N
            
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Rep", errMsg,
            cause, typeInfo, 2); //No I18N
    }

    /**
     * Puts the remaining seat count on both the form and the request: "unlimited" when the license
     * says so, otherwise allowed minus current, e.g. 10 allowed and 7 used gives "3". If the
     * license cannot be read, the allowed count stays 0 and the result is negative, e.g. "-7".
     */
    private void techLeft(HttpServletRequest request, ActionForm form) throws Exception{
        TechnicianDefForm f = (TechnicianDefForm) form;
        String allowedTechs = null;
        int allowedTechCount = 0,techCount = 0,techLeft = 0;
        Properties licenseProps = null;
        try{
            licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
            allowedTechs = (String)licenseProps.get("NoOfUsers");       //No i18n
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while getting the license : ",e);
        }
        if("unlimited".equals(allowedTechs)){
            System.out.println("Unlimited Techs");
            request.setAttribute("techLeft","unlimited");
            f.setTechLeft("unlimited");
        }else{
            if(allowedTechs != null) {
                allowedTechCount = Integer.parseInt(allowedTechs);
            }
            System.out.println("The allowedTechCount is"+allowedTechCount);
            techCount = UserAdminUtil.getInstance().getTechnicianCount();
            System.out.println("The techCount is"+techCount);
            techLeft = allowedTechCount - techCount; 
            System.out.println("The Technicain Left is"+techLeft);
            f.setTechLeft(""+techLeft);                                 //No i18n
            request.setAttribute("techLeft",""+techLeft);                                 //No i18n
        }
    }
    
    /**
     * Builds the read-only view: techDetails holds only values that exist, keyed "fName",
     * "employeeID", "jobTitle", "smsID", "email", "phone", "mobile", "loginName", "cost",
     * "extension", "sipUser" and "telephony". Global UDF values, "mode" = "view" and the rep's
     * departments are added too. A missing user raises the no-data ServiceDeskException.
     */
    private void setTechDetails(HttpServletRequest request, Long technicianID) throws Exception {
        logger.log(Level.INFO, "Setting the Details of Technician");     //No i18n
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        Long loginID = null;
        String fName = null;
        String employeeID = null;
        String jobTitle = null;
        String smsID = null;
        String email = null;
        String mobile = null;
        String phone = null;
        String loginName = null;
        DataObject techDO = userUtil.getUserDO(technicianID);
        // Every put is guarded by a null check because Hashtable rejects null values.
        Hashtable techDetails = new Hashtable();
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");      //No I18N
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));    //No i18N
            throw sde;
        }

        if (techDO.containsTable("AaaUser")) {
            fName = (String) techDO.getFirstValue("AaaUser", "FIRST_NAME");             //No I18N
            if (fName != null) {
                techDetails.put("fName", fName);                                        //No I18N
            }
        }

        if (techDO.containsTable("SDUser")) {
            Row sdRow = techDO.getFirstRow("SDUser");
            employeeID = (String) sdRow.get("EMPLOYEEID");      //No I18N
            jobTitle = (String) sdRow.get("JOBTITLE");      //No I18N
            smsID = (String) sdRow.get("SMSMAILID");        //No I18N

            if (employeeID != null) {
                techDetails.put("employeeID", employeeID);      //No I18N
            }

            if (jobTitle != null) {
                techDetails.put("jobTitle", jobTitle);      //No I18N
            }

            if (smsID != null) {
                techDetails.put("smsID", smsID);        //No I18N
            }
        }

        if (techDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                email = (String) contactInfoRow.get("EMAILID"); //No I18N
                phone = (String) contactInfoRow.get("LANDLINE"); //No I18N
                mobile = (String) contactInfoRow.get("MOBILE"); //No I18N
                if (email != null) {
                    techDetails.put("email", contactInfoRow.get("EMAILID"));    //No I18N
                }
                if (phone != null) {
                    techDetails.put("phone", contactInfoRow.get("LANDLINE"));   //No I18N
                }
                if (mobile != null) {
                    techDetails.put("mobile", contactInfoRow.get("MOBILE"));   //No I18N
                }
            }
        }

        if (techDO.containsTable("AaaLogin")) {
            loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");      //No I18N
            loginName = (String) techDO.getFirstValue("AaaLogin", "NAME");      //No I18N
            if (loginName != null) {
                techDetails.put("loginName", loginName);        //No I18N
            }
        }
        
        if(techDO.containsTable("HelpDeskCrew")){
            String costval = techDO.getFirstValue("HelpDeskCrew", "COSTPERHOUR").toString();        //No I18N
            String extension = (String) techDO.getFirstValue("HelpDeskCrew", "EXTENSION");      //No I18N
            String sipUser = (String) techDO.getFirstValue("HelpDeskCrew", "SIPUSER");      //No I18N
            if(costval != null){
                techDetails.put("cost", LocaleUtil.getInstance().getValueString(costval));      //No I18N
            }
            if(extension != null){
                techDetails.put("extension", extension);      //No I18N
            }
            if(sipUser != null){
                techDetails.put("sipUser", sipUser);      //No I18N
            }
            
            Boolean enabletelephony = (Boolean) techDO.getFirstValue("HelpDeskCrew", "ENABLETELEPHONY");      //No I18N
            String telephonystr=null;
            // The enabled/disabled label is resolved, but the "telephony" entry is only added when
            // telephony is enabled.
            if(enabletelephony){
             telephonystr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.ad.enabled");//No i18n
            } else {
             telephonystr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.ad.disabled");//No i18n
            }
            if(enabletelephony){
                techDetails.put("telephony", telephonystr);      //No I18N
            }    
        }
        Vector globaludfFields = null;
        // Ordered by CompareImpl; it stays empty, and the attribute unset, unless the rep has
        // global UDFs with values.
        TreeMap globalUDFtreemap = new TreeMap(new CompareImpl());        
        if (technicianID != null) {
            globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalSupportRep_Fields", technicianID.toString(), scpConfigDeptID); //No i18n
        }
        else {
            globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);   //No i18n
        }

        if (technicianID != null && globaludfFields.size() > 0) {
            globalUDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("GlobalSupportRep_Fields", globaludfFields, technicianID);
        }
        if (globalUDFtreemap.size() > 0) {
            request.setAttribute("GlobalUDFViewProp", globalUDFtreemap);    
        }
        request.setAttribute("techDetails", techDetails);       //No I18N
        request.setAttribute("mode", "view");       //No I18N  
        // Departments where the rep is a SupportRep, as ID to name, for the view page.
        Hashtable technicianDepartments = getAllDeparmentsForUser(technicianID);
        request.setAttribute("technicianDepartments", technicianDepartments);       //No I18N
    }
    
    /**
     * Returns department ID to name for non-deleted departments where the user is a "SupportRep";
     * the ISDELETED filter on the joined table also drops memberships without a matching
     * Department row.
     */
    private Hashtable getAllDeparmentsForUser(Long technicianID) throws Exception{
        logger.log(Level.INFO, "Getting All the Department For Technician");     //No i18n
        Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), technicianID, QueryConstants.EQUAL); //No i18n
        Hashtable departments = new Hashtable();
            
        SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));      //No I18N
        String[] joinCol1 = {"DEPARTMENTID"};          //No I18N
        String[] joinCol2 = {"DEPARTMENTID"};          //No I18N
        Join j = new Join("DepartmentUser", "Department", joinCol1, joinCol2, Join.LEFT_JOIN);      //No I18N
        sq.addJoin(j);
        Criteria crit1 = new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);     //No I18N
        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL);     //No I18N
        crit = crit.and(crit1);
        crit = crit.and(crit2);
        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID")); //No I18N
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));   //No I18N
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERTYPE")); //No I18N
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));     //No I18N
        sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));     //No I18N
        sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTNAME"));     //No I18N
        sq.addSelectColumn(Column.getColumn("Department", "ISDELETED"));     //No I18N
        
        DataObject userRoles = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        Iterator it = userRoles.getRows("Department");        //No I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Keys and values are read from the Department rows, so each department appears once
            // even if the query returns it through several memberships.
            departments.put(row.get("DEPARTMENTID"), row.get("DEPARTMENTNAME"));
        }
        return departments;
    }
    
    /**
     * Builds "rolesMap": for each selected BU, the global role list plus the DepartmentAdmin label
     * and, when a rep is given, that rep's current role in the BU, so the current choice is always
     * selectable. "deptRolesMap" holds the rep's current role per BU.
     */
    private void getRolesForSelectdDepartments(HttpServletRequest request) throws Exception {
        String selectedBU = null;
     HashMap userAllDeptRoles = new HashMap();
     // selectedBU comes from the raw query string and is URL-decoded; when absent it stays null
     // and the split below throws, which execute logs.
     String[] queryParts = request.getQueryString().split("&");    //No I18N

    for(int i = 0; i < queryParts.length; i++) {
             if(queryParts[i].startsWith("selectedBU")) {      //No i18n     
                 selectedBU = URLDecoder.decode(queryParts[i].split("=")[1],"UTF-8");
            }
        }
        logger.log(Level.INFO,"Inside  getRolesForSelectdDepartments selectedBU "+selectedBU);  //No i18n
        String supportRepID = request.getParameter("supportRepID");
        logger.log(Level.INFO,"Inside  getRolesForSelectdDepartments supportRepID "+supportRepID);  //No i18n
        
        Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);//NO18N
        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID"); //No i18n
        Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);//NO18N
        Long contactroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");   //No i18n
        Criteria roleCrit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);//NO18N
        Long accmanagerroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit3, "ROLE_ID");   //No i18n

        String buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");//No i18n
        String contactstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reportcols.mod1.requestername");//No i18n
        String accManagerstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.newaccount.accmanager");//No i18n
                 
        if (supportRepID != null) {
            userAllDeptRoles = ServiceDeskUtil.getInstance().getAssociatedAllRolesForAllBU(new Long(supportRepID));
            request.setAttribute("deptRolesMap", userAllDeptRoles);      //No I18N     
        }

        LinkedHashMap rolesMap = new LinkedHashMap();
        // Comma-separated department IDs, e.g. "12,15" gives two entries; every entry must parse
        // as a Long.
        String[] assignedBU = selectedBU.split(",");                         //No I18N
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
        if (assignedBU != null && assignedBU.length > 0) {
            for (int i = 0; i < assignedBU.length; i++) {
                Long departmentID = new Long(assignedBU[i].toString());
                Hashtable roles = new Hashtable();
                // Every BU gets the same base list, drawn from the SCP configuration department,
                // then its own additions.
                roles = getAllRoles(scpConfigDeptID);
                roles.put(deptAdminroleID, buAdminstr);
                Long deptUserRoleID = (Long) userAllDeptRoles.get(departmentID);
                
                // deptUserRoleID is only available when a rep was given and the rep holds a role
                // in that BU.
                if (supportRepID != null && deptUserRoleID != null) {
                    if (deptUserRoleID.equals(contactroleID)) {
                        roles.put(contactroleID, contactstr);
                    }
                    else if (deptUserRoleID.equals(accmanagerroleID)) {
                        roles.put(accmanagerroleID,accManagerstr);
                    }
                    
                    String globalRoleName = (String) roles.get(deptUserRoleID);
                    if (globalRoleName == null) {
                        Criteria roleCrit4 = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), deptUserRoleID, QueryConstants.EQUAL);
                        String deptUserRoleName = (String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit4, "NAME");
                        roles.put(deptUserRoleID, deptUserRoleName);
                    }

                }
                // LinkedHashMap keeps the BUs in the order they were selected.
                rolesMap.put(departmentID, roles);
            }
        }
        request.setAttribute("rolesMap", rolesMap);      //No I18N
    }

	/**
	 * Turns the form into the HashMap expected by UserAdminUtil.addNewUser or updateUser and
	 * returns the resulting user ID. For updates it first works out the department list and a role
	 * per department. GlobalAdminLevel then overrides both with every non-configuration department
	 * and the DepartmentAdmin role. API keys in SRepKeyInfo are written after the user save.
	 */
	private Long addUpdateSupportRepDetails(TechnicianDefForm form, HttpServletRequest request, String operation) throws Exception {
		boolean isGlobalAdmin =SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin");
	    Long returnUserID = null;
		String from = request.getParameter("saveGlobal");
		logger.log(Level.INFO,"from : {0}",from);
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		logger.log(Level.INFO,"departmentID : {0}",departmentID);
		// One creation time is taken up front and stored as "createdTime" in the map.
		Long crTimeLong = System.currentTimeMillis();
		logger.log(Level.INFO,"crTimeLong : {0}",crTimeLong);
		String fullName = form.getFullName();
		logger.log(Level.INFO,"fullName : {0}",fullName);
		String employeeID = form.getEmployeeID();
		logger.log(Level.FINEST,"employeeID : {0}",employeeID);
		String email = form.getEmail();
		logger.log(Level.INFO,"email : {0}",email);
		String phone = form.getPhone();
		logger.log(Level.FINEST,"phone : {0}",phone);
		String mobile = form.getMobile();
		logger.log(Level.FINEST,"mobile : {0}",mobile);
		String jobTitle = form.getJobTitle();
		logger.log(Level.FINEST,"jobTitle : {0}",jobTitle);
		String smsID = form.getSmsID();
		logger.log(Level.FINEST,"smsID : {0}",smsID);
		String stc = form.getCost();
		// The posted cost is converted from the locale's number format to the stored form.
		String cost = LocaleUtil.getInstance().getLocaleValue(stc);
		logger.log(Level.INFO,"cost : {0}",cost);
		String enableTelephony = form.getEnableTelephony();
		// Checkbox semantics: any non-null value turns telephony on; provideLogin below follows
		// the same rule.
		Boolean telephony = Boolean.FALSE;
		if(enableTelephony != null){
			telephony = Boolean.TRUE;
		}
		logger.log(Level.INFO,"telephony : {0}",telephony);
		String sipUser = form.getSipUser();
		logger.log(Level.INFO,"sipUser : {0}",sipUser);
		String extension = form.getExtension();
		logger.log(Level.INFO,"extension : {0}",extension);
		String userType = "SupportRep";
		String loginName = form.getUserName();
		logger.log(Level.INFO,"loginName : {0}",loginName);
		String userPwd = form.getUserPwd();
		String provideLogin = form.getProvideLogin();
		Boolean provlogin = Boolean.FALSE;
		if(provideLogin != null){
			provlogin = Boolean.TRUE;
		}
		logger.log(Level.INFO,"provideLogin : {0}",provideLogin);
		logger.log(Level.INFO,"provlogin : {0}",provlogin);
		String accessLevel = form.getAccessLevel();
		logger.log(Level.INFO,"accessLevel : {0}",accessLevel);
		String supportRepID = form.getUserID();
		logger.log(Level.INFO,"supportRepID : {0}",supportRepID);
		String roleType = form.getRoleType();
		logger.log(Level.INFO,"roleType : {0}",roleType);
		String assignedGlobalRole = form.getAssignedGlobalRole();
		logger.log(Level.INFO,"assignedGlobalRole : {0}",assignedGlobalRole);
		String assignedDepartments[] = form.getAllAssignedBU();		
		logger.log(Level.INFO,"assignedDepartments : {0}",(Object[]) assignedDepartments);
		String assignedDeptRole = form.getBuRoles();		
		logger.log(Level.INFO,"assignedDeptRole : {0}",assignedDeptRole);
		String srepKey=form.getApiKey();	
		Vector deptIDs = new Vector();

		// the first entry of the comma separated BU data is skipped
		if(assignedDepartments!=null){
			Long deptID = null;
			String allAssignedBUData = form.getAllAssignedBUData();
			String[] buData = allAssignedBUData.split(",");
			int len = buData.length;
			// Example: allAssignedBUData ",12,15" splits into "", "12" and "15", so deptIDs
			// becomes 12 and 15.
			for(int i=1;i<len;i++){
				deptID = new Long(buData[i]);
				deptIDs.add(deptID);
				logger.log(Level.INFO,"All assignedDepartments : {0}",deptID);
			}
		}

		// Role IDs for DepartmentAdmin, SDGuest and SCPSalesRep, used to fill missing department
		// roles and to detect the global admin case.
		Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
		Long sdAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
		Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.EQUAL);
		Long contactRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");
		Criteria roleCrit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
		Long accManagaerRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit3, "ROLE_ID");
		// userDeptIDs (departments the user ends up in) and userAllDeptRoles (department ID to
		// role ID) stay empty for adds; only the update branch fills them.
		Vector userDeptIDs = new Vector();

		HashMap userAllDeptRoles = new HashMap();

        
		if("Update".equals(operation)){
			if(supportRepID != null){
				if(assignedDepartments != null){
					logger.log(Level.INFO,"If  assignedDepartments not null  ");
					// With posted departments the edited list is used as is; otherwise the user's
					// current memberships plus the current department.
					userDeptIDs = deptIDs;
				}else{
					logger.log(Level.INFO,"If  assignedDepartments null  ");
					Criteria deptUserCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID), QueryConstants.EQUAL);
					userDeptIDs = DBUtilities.getInstance().getResultVector("DepartmentUser", deptUserCrit, "DEPARTMENTID");
					if(!userDeptIDs.contains(departmentID)){
						logger.log(Level.INFO,"If  assignedDepartments doesnt contain assigned BU  ");
						userDeptIDs.add(departmentID);
					}
				}
				logger.log(Level.INFO,"userDeptIDs : {0}",userDeptIDs);
				Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), new Long(supportRepID), QueryConstants.EQUAL);
				Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "LOGIN_ID");
				logger.log(Level.INFO,"loginID : {0}",loginID);
            // buRoles carries per-department roles as "dept=role" pairs joined by "&&", e.g.
            // "12=3&&15=4" gives {12=3, 15=4}.
            if((assignedDeptRole != null) && (!"".equals(assignedDeptRole.trim()))){
            	String[] roelStr = assignedDeptRole.split("&&");
                   for (int i =0; i< roelStr.length; i++) {
                   	String str = roelStr[i];
                   	if ((str != null) && (!"".equals(str))) {
                   		String[] r_Str = str.split("=");
                   		Long deptIDLong = new Long(r_Str[0]);
                   		Long roleIDLong = new Long(r_Str[1]);
                   		userAllDeptRoles.put(deptIDLong, roleIDLong);
                   	}
                }
            }else{
				// A GlobalAdmin saving from the global page applies the single assigned role to
				// every department of the user.
				if((SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) && ("saveGlobal".equals(from))) {
					if((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim()))){
						Long roleIDLong = new Long(assignedGlobalRole);
						for(int i=0;i<userDeptIDs.size();i++){
							Long deptIDLong = (Long) userDeptIDs.get(i);
							userAllDeptRoles.put(deptIDLong,roleIDLong);
						}
					}
				}else{
					Boolean updateRolefrBU = false;
					if(loginID != null){
						// A rep who is a global admin, edited from a BU page, stays at
						// GlobalAdminLevel when business units are enabled; otherwise the current
						// per-BU roles are kept and only this department's role is replaced.
						if(ServiceDeskUtil.getInstance().chechForGlobalAdmin(new Long(supportRepID)) && (!"saveGlobal".equals(from))){
							boolean isBUEnabled = ServiceDeskUtil.getInstance().isBusinessUnitEnabled();
							if(isBUEnabled){
								accessLevel = "GlobalAdminLevel";
							}else if(!isBUEnabled){
								updateRolefrBU = true;
							}
						}else{
							updateRolefrBU = true;
						}
						if(updateRolefrBU){
							userAllDeptRoles = ServiceDeskUtil.getInstance().getAssociatedAllRolesForAllBU(new Long(supportRepID));
							if((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim()))){
								Long roleIDLong = new Long(assignedGlobalRole);
								userAllDeptRoles.remove(departmentID);
								userAllDeptRoles.put(departmentID,roleIDLong);
							}
						}
					}else{   //add normal role
						// Without a login only the current department's role is set from the form.
						if((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim()))){
							Long roleIDLong = new Long(assignedGlobalRole);
							userAllDeptRoles.put(departmentID,roleIDLong);
						}
					}	
				}
			}
                    // drop roles of departments the user is no longer assigned to
                    ArrayList<Long> keyList = new ArrayList<Long>();
                    // Keys are collected first and removed afterwards, because removing from the
                    // HashMap while iterating its key set would break the iteration.
                    if((userAllDeptRoles != null) && (userAllDeptRoles.size() > 0)){
                            Set keys = userAllDeptRoles.keySet();
                            Iterator keyIter = keys.iterator();
                            while(keyIter.hasNext()){
                                    Long key = (Long) keyIter.next();
									logger.log(Level.INFO,"Technician update issue ==>  key : {0}",key);
                                    if(!userDeptIDs.contains(key)){
                                            keyList.add(key);
                                    }
                            }
                    }
                    for (Long key: keyList) {
                            userAllDeptRoles.remove(key);
                    }

					logger.log(Level.INFO,"userAllDeptRoles : {0}",userAllDeptRoles);
					logger.log(Level.INFO,"userDeptIDs size : {0}", userDeptIDs.size());
					logger.log(Level.INFO,"userAllDeptRoles size : {0}", userAllDeptRoles.size());
                    
                    // Runs only when some department still lacks a role after the pruning above,
                    // i.e. when the map has fewer entries than the department list.
                    if((userDeptIDs != null) && (userDeptIDs.size() > 0) && ((userAllDeptRoles == null) || (userAllDeptRoles.size() != userDeptIDs.size()))){
                            //assign a role, based on the user type, to each department that has none yet
                            for(int i=0;i<userDeptIDs.size();i++){
                                    Long userdeptIDchk = (Long) userDeptIDs.get(i);
                                    Long userdeptrolechk = (Long) userAllDeptRoles.get(userdeptIDchk);
                                    if(userdeptrolechk == null){
                                            Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID), QueryConstants.EQUAL);
                                            Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), userdeptIDchk, QueryConstants.EQUAL);
                                            Criteria deptUserCrit3 = deptUserCrit1.and(deptUserCrit2);
                                            // The membership's user type picks the default:
                                            // Contact gets the SDGuest role, AccountManager the
                                            // SCPSalesRep role.
                                            String userTypeChk = (String) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit3, "USERTYPE");
                                            if("Contact".equals(userTypeChk)){
                                                    userAllDeptRoles.put(userdeptIDchk, contactRoleID);
                                            }else if("AccountManager".equals(userTypeChk)){
                                                    userAllDeptRoles.put(userdeptIDchk, accManagaerRoleID);
                                            }else{
                                            	// Other memberships get the assigned role if it
                                            	// belongs to the SCP configuration department,
                                            	// otherwise DepartmentAdmin; assignedGlobalRole must
                                            	// be numeric here.
                                            	Criteria globalroleCrit = new Criteria(Column.getColumn("Role_Department", "ROLEID"), new Long(assignedGlobalRole), QueryConstants.EQUAL);
                                            	Long globalroledept = (Long) DBUtilities.getInstance().getResultObject("Role_Department", globalroleCrit, "DEPARTMENTID");

                                            	Criteria globaldeptCrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), "SCPConfigDept", QueryConstants.EQUAL);
                                    			Long globaldeptchk = (Long) DBUtilities.getInstance().getResultObject("Department", globaldeptCrit, "DEPARTMENTID");

                                    			if(globaldeptchk.equals(globalroledept)){
                                    				userAllDeptRoles.put(userdeptIDchk, new Long(assignedGlobalRole));
                                    			}else{
                                    				userAllDeptRoles.put(userdeptIDchk, sdAdminroleID);
                                    			}
                                            }
                                    }
                            }
                    }
            }
		}
			logger.log(Level.INFO,"departmentID : {0}",departmentID);
		// An add with no posted departments falls back to the current department alone.
		if((assignedDepartments == null) && (departmentID != null)){
			assignedDepartments = new String[1];
			assignedDepartments[0] = departmentID.toString();
		}
			logger.log(Level.INFO,"assignedDepartments : {0}",(Object[]) assignedDepartments);

		// A GlobalAdmin caller assigning DepartmentAdmin with business units disabled makes the
		// rep a global admin.
		if((assignedGlobalRole.equals(sdAdminroleID.toString())) && !ServiceDeskUtil.getInstance().isBusinessUnitEnabled() && isGlobalAdmin){
			accessLevel = "GlobalAdminLevel";
		}
		HashMap deptRolehash = new HashMap();
		// Global admin: every department except SCPConfigDept, with the DepartmentAdmin role and
		// role type "GlobalRole", whatever was posted.
		if((accessLevel != null) && (accessLevel.equals("GlobalAdminLevel"))){
			Criteria globalAdmincrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), "SCPConfigDept", QueryConstants.NOT_EQUAL);
			deptIDs = DBUtilities.getInstance().getResultVector("Department", globalAdmincrit, "DEPARTMENTID");
			assignedGlobalRole = sdAdminroleID.toString();
			roleType = "GlobalRole";
		}else if (userDeptIDs != null && userDeptIDs.size()>0){
			logger.log(Level.INFO,"Inside  userDeptIDs not null deptIDs");
			deptIDs=userDeptIDs;

			for(int j=0;j<userDeptIDs.size();j++){
				logger.log(Level.INFO,"All userDeptIDs : {0}",userDeptIDs.get(j));
			}

			if (userAllDeptRoles != null && userAllDeptRoles.size()>0){
				roleType = "BURole";
				Set keys = userAllDeptRoles.keySet();
                Iterator keyIter = keys.iterator();
                while(keyIter.hasNext()){
                       Long key = (Long) keyIter.next();
					   Long val = (Long) userAllDeptRoles.get(key);
					   deptRolehash.put(key.toString(),val.toString());
				}
			}
		}else{
			// Add case: posted departments are merged into deptIDs without duplicates, and buRoles
			// pairs go straight into deptRolehash as strings.
			for(int i=0;i<assignedDepartments.length;i++){
				Long deptID = new Long(assignedDepartments[i]);
				if(!deptIDs.contains(deptID)){
					deptIDs.add(deptID);
				}
				logger.log(Level.INFO,"All assignedDepartments : {0}",assignedDepartments[i]);
			}
		
			if((assignedDeptRole != null) && (!"".equals(assignedDeptRole.trim()))){
				String[] roelStr = assignedDeptRole.split("&&");
				for (int i =0; i< roelStr.length; i++) {
					String str = roelStr[i];
					if ((str != null) && (!"".equals(str))) {
						String[] r_Str = str.split("=");
						String deptIDstr = r_Str[0];
						String roleIDstr = r_Str[1];
						deptRolehash.put(deptIDstr, r_Str[1]);
				  }
				}
			}
		}
			
			logger.log(Level.INFO,"Now deptRolehash " + deptRolehash);
			logger.log(Level.INFO,"Now deptIDs " + deptIDs);
		
			//global UDFs
			HashMap globalUDFFields = ServiceDeskUtil.getInstance().getGlobalUDFFieldsInHashMap(form);
			//udfs
			HashMap udfFields = ServiceDeskUtil.getInstance().getUDFFieldsInHashMap(form);
			//Starts for AD Implementation						
			Boolean fromAD = form.getImportFromAD();
			logger.log(Level.INFO,"fromAD : "+ fromAD);
			String userDomain = form.getUserDomain();
			logger.log(Level.INFO,"userDomain is "+userDomain);
			Boolean phfromAD=false;
			Boolean mobfromAD=false;
			Boolean emfromAD=false;
			Boolean jofromAD=false;
			// AD import flags come from the ImportADFields settings of the current department and
			// are only read when the form says the user came from AD.
			if(fromAD!=null){
				if(fromAD==true){
					Criteria cfromAD = new Criteria(Column.getColumn("ImportADFields","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					DataObject dataObjectfromAD = ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields", cfromAD);
					if (!(dataObjectfromAD.isEmpty())) {
						phfromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "PHONE");
						mobfromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "MOBILE");
						emfromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "EMAIL");
						jofromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "JOB");
					} 
				} 
			}

			//Ends for AD Implementation																
			HashMap supportRepAddHash = new HashMap();
			// Optional values are added only when non-blank, so the service receives no empty
			// strings; name, userType, provideLogin and departmentID are always present.
			supportRepAddHash.put("name", fullName);
			if((employeeID != null) && (!"".equals(employeeID.trim()))){
				supportRepAddHash.put("employeeID", employeeID);
			}if((jobTitle != null) && (!"".equals(jobTitle.trim()))){
				supportRepAddHash.put("jobTitle", jobTitle);
			}if((email != null) && (!"".equals(email.trim()))){
				supportRepAddHash.put("email", email);
			}if((phone != null) && (!"".equals(phone.trim()))){
				supportRepAddHash.put("phone", phone);
			}if((mobile != null) && (!"".equals(mobile.trim()))){
				supportRepAddHash.put("mobile", mobile);
			}if((smsID != null) && (!"".equals(smsID.trim()))){
				supportRepAddHash.put("smsID", smsID);
			}if((cost != null) && (!"".equals(cost.trim()))){
				supportRepAddHash.put("cost", cost);
			}if((telephony != null)){
				supportRepAddHash.put("enableTelephony", telephony);
			}if((sipUser != null) && (!"".equals(sipUser.trim()))){
				supportRepAddHash.put("sipUser", sipUser);
			}if((extension != null) && (!"".equals(extension.trim()))){
				supportRepAddHash.put("extension", extension);
			}
			supportRepAddHash.put("userType", userType);
			supportRepAddHash.put("provideLogin", provlogin);
			if((loginName != null) && (!"".equals(loginName.trim()))){
				supportRepAddHash.put("loginName", loginName);
			}if((userPwd != null) && (!"".equals(userPwd.trim()))){
				supportRepAddHash.put("password", userPwd);
			}if((accessLevel != null) && (!"".equals(accessLevel.trim()))){
				supportRepAddHash.put("accessLevel", accessLevel);
			}
			if(deptIDs != null){			
				supportRepAddHash.put("assignedDepartments", deptIDs);
			}
			supportRepAddHash.put("departmentID", departmentID);
			if((roleType != null) && (!"".equals(roleType.trim()))){
				supportRepAddHash.put("roleType", roleType);
			}if ((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim())))   {
				supportRepAddHash.put("assignedGlobalRole", assignedGlobalRole);
			}
			if((deptRolehash != null) && (deptRolehash.size() > 0)){			
				supportRepAddHash.put("assignedDeptRole", deptRolehash);
			}if(fromAD!=null){
				supportRepAddHash.put("fromAD", fromAD);
			}
			if((userDomain != null) && (!"".equals(userDomain.trim()))){
				supportRepAddHash.put("userDomain", userDomain);
			}
			if(phfromAD!=null){
				supportRepAddHash.put("phfromAD", phfromAD);
			}
			if(mobfromAD!=null){
				supportRepAddHash.put("mobfromAD",mobfromAD);
			}
			if(emfromAD!=null){
				supportRepAddHash.put("emfromAD", emfromAD);
			}
			if(jofromAD!=null){
				supportRepAddHash.put("jofromAD", jofromAD);
			}
			if(globalUDFFields!=null){
				supportRepAddHash.put("globalUdfMap",globalUDFFields);
			}
			if(udfFields!=null){
				supportRepAddHash.put("udfMap",udfFields);
			}
			supportRepAddHash.put("createdTime", crTimeLong);
			
			// After an add, the API key row is only stored when both a login name and a key were
			// posted.
			if("Add".equals(operation)){
				returnUserID = userUtil.addNewUser(supportRepAddHash);
				if(loginName!=null&&!"".equals(loginName.trim())&&srepKey != null && !"".equals(srepKey.trim())){
					
					DataObject srepKeyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row srepRow = new Row("SRepKeyInfo");
					srepRow.set("SREPID", returnUserID);
					srepRow.set("SREPAPIKEY", srepKey);
					srepKeyDO.addRow(srepRow);
					ResourcesUtil.getInstance().getPersistenceRemote().add(srepKeyDO);
				}
			}
			else{
				supportRepAddHash.put("userID", supportRepID);
				returnUserID = userUtil.updateUser(supportRepAddHash);
				Criteria aaaLoginCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),new Long(supportRepID),QueryConstants.EQUAL);
				Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", aaaLoginCrit, "LOGIN_ID");
				String updateSREPKEY= null;
				Criteria updateCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"),new Long(supportRepID),QueryConstants.EQUAL);
				// With a login, a posted key replaces a non-empty stored key or is inserted
				// otherwise, and a blank posted key leaves the stored one untouched; without a
				// login any stored key is deleted.
				if(loginID!=null) {
					if(srepKey!=null && !"".equals(srepKey.trim())) {
						updateSREPKEY = (String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", updateCrit, "SREPAPIKEY");
						if((updateSREPKEY!=null && !"".equals(updateSREPKEY))) {
							DBUtilities.getInstance().updateColumnStatus("SRepKeyInfo","SREPAPIKEY", srepKey, updateCrit);
						} else {
							DataObject srepKeyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
							Row srepRow = new Row("SRepKeyInfo");
							srepRow.set("SREPID", new Long(supportRepID));
							srepRow.set("SREPAPIKEY",srepKey);
							srepKeyDO.addRow(srepRow);
							ResourcesUtil.getInstance().getPersistenceRemote().add(srepKeyDO);
						}
					} 
					
				} else {																		
					ResourcesUtil.getInstance().getPersistenceRemote().delete(updateCrit);   
				}
			}
			
		return returnUserID;
		}
        
        /**
         * Removes each listed rep from one department. The logged-in user is never deleted, and
         * IDs are trimmed first. Reps who belong to other departments only lose this membership
         * and its grants; reps found only here are deleted entirely. Each rep runs in its own
         * transaction, and a failure rolls back that rep only. errorType and deptIDchk are reset
         * per rep, so after the loop they describe the last one processed.
         */
        private void deleteSupportRep(Long departmentID, String module, TechnicianDefForm f, HttpServletRequest request, String[] selectCon)throws Exception{
        	Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        	Vector deptIDchk = new Vector();
    		String errorType="Success";
    		String supportRepID=new String();
    	    for(int i =0;i<selectCon.length;i++){
    		supportRepID = new String();
    		supportRepID= selectCon[i];
    		supportRepID=supportRepID.trim();
    		if(!supportRepID.equals(userID.toString())){
    		deptIDchk = new Vector();
    		errorType="Success";
        	Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"),new Long(supportRepID), QueryConstants.EQUAL);
        	Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
			// The NOT_EQUAL criterion finds memberships in other departments; deptusetcrit4
			// targets this department's membership only.
			Criteria deptusetcrit3 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID, QueryConstants.NOT_EQUAL);
			Criteria deptusetcrit4 = deptusetcrit1.and(deptusetcrit2);
        	Criteria deptusetcrit5 = deptusetcrit1.and(deptusetcrit3);
        	deptIDchk = DBUtilities.getInstance().getResultVector("DepartmentUser",deptusetcrit5,"DEPARTMENTUSERID");
        	
        	try{
        		long createdTime = System.currentTimeMillis();
        	
        		// The account ID is read before the transaction starts and decides whether role
        		// grants need deleting.
        		Long accountID = getAccountID(new Long(supportRepID));
            	ResourcesUtil.getInstance().getUserTransaction().begin();
				
            	//Call to method to change tempalte's technician
				WorkOrderUtil.getInstance().updateRequestTemplates(departmentID, "technician", supportRepID);
            	if (deptIDchk != null && deptIDchk.size()>0){
            		logger.log(Level.INFO,"Deleting the user from this department ");
					ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);			
            		
					Criteria user_deptCrit = new Criteria(Column.getColumn("User_Department","USERID"),new Long(supportRepID),QueryConstants.EQUAL);
		        	user_deptCrit=user_deptCrit.and(new Criteria(Column.getColumn("User_Department","DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
	             	
            	  	ResourcesUtil.getInstance().getPersistenceRemote().delete(user_deptCrit);
		         	//delete values from aaaAuthorizedrole table 
                    if(accountID!=null){
                    	//Before deleting values from the AaaAuthorizedRoleTable check for other Department Admin Roles for this user
                    	Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"DepartmentAdmin",QueryConstants.EQUAL);
            			Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole",roleCrit,"ROLE_ID");
                    	Vector userRoles = getAllRolesForUser(new Long(supportRepID), departmentID);
                    	// For a rep who is DepartmentAdmin here, the GlobalAdmin row goes, and the
                    	// grants for this department's roles are removed only if no other
                    	// membership still holds DepartmentAdmin.
                    	if(userRoles!=null && userRoles.contains(deptAdminroleID)){
                    		Criteria admincrit = new Criteria( Column.getColumn( "GlobalAdmin","SUPPORTREPID"), new Long(supportRepID), QueryConstants.EQUAL);
							ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
                    		
                    		Long[] deptuserids = new Long[deptIDchk.size()];
            				deptIDchk.toArray(deptuserids);
							Criteria usercrit1 = new Criteria(Column.getColumn("User_DepartmentRoles","DEPARTMENTUSERID"),deptuserids, QueryConstants.IN);
            				Criteria usercrit2 = new Criteria(Column.getColumn("User_DepartmentRoles","ROLEID"),deptAdminroleID,QueryConstants.EQUAL);
            				Criteria usercrit3 = usercrit1.and(usercrit2);
            				Long deptadminroleID = (Long) DBUtilities.getInstance().getResultObject("User_DepartmentRoles",usercrit3,"ROLEID");
            				if(deptadminroleID == null)
            				deleteAaaAuthorizedTableValues(accountID, userRoles);
                    	}
                    	else{		
                    		deleteAaaAuthorizedTableValues(accountID, userRoles);
                    	}
                    }
            	}else {
					logger.log(Level.INFO,"Deleting the user ");
				
                    // delete values from aaaAuthorizedrole table 
                    if(accountID!=null){
                    	// Rep found only in this department: every grant of the account is
                    	// removed, then the user details, the membership and any ADUser row; the
                    	// ADUser delete has its own catch because the rep may not come from AD.
                    	Criteria acccrit = new Criteria( Column.getColumn( "AaaAuthorizedRole","ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
                    }
                    userUtil.deleteUserDetails(supportRepID,"SDCrew");
					ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
                    try{
                    	logger.log(Level.INFO, "Before Trying to delete");
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ADUser","USERID"),supportRepID,QueryConstants.EQUAL));
	                    logger.log(Level.INFO, "AAfter delete");
                    }catch(Exception e){
	                	logger.log(Level.INFO, "Exception occurred while deleting ADUser Table:: This user May not be imported from the AD, So No need to delete : ");
                    }
				}	
            	ResourcesUtil.getInstance().getUserTransaction().commit();	
			
             	ServiceDeskUtil.addSuccessMessage( request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
            	
            	// Despite its name, getClosedStatusAsArray returns the statuses that are not
            	// "Closed", so only open work orders owned by the rep are touched.
            	Integer[] statusIDs = getClosedStatusAsArray(departmentID);
				//dissociating all the requests of this technician from him
				Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(supportRepID),QueryConstants.EQUAL);
				Criteria tec = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusIDs, QueryConstants.IN);
				techcrit = techcrit.and(tec);
				DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",techcrit);
				Iterator it = wotech.getRows("WorkOrderStates");
				Row wos = new Row("WorkOrderStates");
				while(it.hasNext())
				{
					Row historyRow = new Row("WorkOrderHistory") ;	
					wos = (Row)it.next();
					// Each open work order loses its owner and gets a DISSOCIATED history row
					// naming the caller and the shared timestamp; all changes are written with one
					// update after the commit above.
					wos.set("OWNERID",(Long)null);
					historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
					historyRow.set("OPERATIONOWNERID",userID);
					historyRow.set("OPERATION","DISSOCIATED");
					historyRow.set("OPERATIONTIME",new Long(createdTime));
					wotech.updateRow( wos );
					wotech.addRow(historyRow);
				}
				wotech = ResourcesUtil.getInstance().getPersistenceRemote().update( wotech );
            		
			}
			catch( DataAccessException dae)
			{
				// Both catch blocks roll back and report on the request, and the loop then
				// continues with the next rep.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE,"Data Access Exception occurred while deleting Technicians : "+dae);
				Hashtable ht  = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				AdminUtil.handleException(dae.getErrorCode(), request,ht );
				errorType="Exception";
			}	
			catch(Exception e)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE,"Exception occurred while deleting Technicians : "+e);
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")),true);
				errorType="Exception";
			}
    		}
        }
			/* Now get the list page view */
			try{
    			// After a global-module delete where the rep still has other memberships, the view
    			// data for the last processed rep is loaded as well as the global list data.
    			if("GlobalSupportRep".equals(module)){
    				if (deptIDchk != null && deptIDchk.size()>0){
    					setTechDetails(request,new Long(supportRepID));
    					setForGlobalSupportRep(request);
    				}else{
    					setForGlobalSupportRep(request);
    				}
    			}else{
    				setForSupportRep(request);
    			}
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportrep.failure.fetch.supportreplist"),false);
				errorType="Exception" ;
			}
			
        	
        	// Cleared so a later request on the same form does not trigger a save.
        	f.setAddButton(null);
            f.setUpdateButton(null);
            request.setAttribute("errorType",errorType);
        	
        }
        
	/**
	 * Deletes a rep from every department with no transaction. Departments are collected before
	 * the membership rows are deleted, because the work order clean-up below needs them. Errors
	 * are mapped to request messages and errorType, and are never rethrown.
	 */
	private void deleteGlobalSupportRep(String supportRepID, TechnicianDefForm f, HttpServletRequest request)throws Exception{

		String errorType="Success";
		try{
			long createdTime = System.currentTimeMillis();
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Long techID = new Long(supportRepID);
				
			// to get All the added deparmenst of user
			Hashtable technicianDepartments = getAllDeparmentsForUser(techID);
			Criteria deptusetcrit = new Criteria(Column.getColumn("DepartmentUser","USERID"),new Long(supportRepID), QueryConstants.EQUAL);
			Criteria globalAdminCrit = new Criteria( Column.getColumn( "GlobalAdmin","SUPPORTREPID"), new Long(supportRepID), QueryConstants.EQUAL);
			Long accountID = getAccountID(new Long(supportRepID));
			Criteria acccrit = null;
			logger.log(Level.INFO,"Deleting the user ");
			if (accountID!=null)
				acccrit = new Criteria( Column.getColumn( "AaaAuthorizedRole","ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			// Order: user details first, then all memberships, the GlobalAdmin row and, when an
			// account exists, its role grants.
			userUtil.deleteUserDetails(supportRepID,"SDCrew");
			ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(globalAdminCrit);
			if(acccrit!=null)
				ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
			ServiceDeskUtil.addSuccessMessage( request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			Set set = technicianDepartments.keySet();
			Iterator itr = set.iterator();
			while(itr.hasNext()){
				Long departmentID = (Long)itr.next();
				// Open work orders owned by the rep are handed back department by department,
				// using each department's own non-closed statuses.
				Integer[] statusIDs = getClosedStatusAsArray(departmentID);
				//dissociating all the requests of this technician from him
				Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(supportRepID),QueryConstants.EQUAL);
				Criteria tec = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusIDs, QueryConstants.IN);
				techcrit = techcrit.and(tec);
				DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",techcrit);
				Iterator it = wotech.getRows("WorkOrderStates");
				Row wos = new Row("WorkOrderStates");
				while(it.hasNext())
				{
					Row historyRow = new Row("WorkOrderHistory") ;	
					wos = (Row)it.next();
					wos.set("OWNERID",(Long)null);
					historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
					historyRow.set("OPERATIONOWNERID",userID);
					historyRow.set("OPERATION","DISSOCIATED");
					historyRow.set("OPERATIONTIME",new Long(createdTime));
					wotech.updateRow( wos );
					wotech.addRow(historyRow);
				}
				wotech = ResourcesUtil.getInstance().getPersistenceRemote().update( wotech );
			}
		}
		catch( DataAccessException dae)
		{
			logger.log(Level.SEVERE,"Data Access Exception occurred while deleting Technicians : "+dae);
			Hashtable ht  = new Hashtable();
			ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			AdminUtil.handleException(dae.getErrorCode(), request,ht );
			errorType="Exception";
		}	
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred while deleting Technicians : "+e);
			ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")),true);
			errorType="Exception";
		}
		f.setAddButton(null);
        f.setUpdateButton(null);
        request.setAttribute("errorType",errorType);
	}
	/**
	 * Returns the IDs of every status of the department whose internal name is not "Closed", read
	 * from the cached status definitions; an empty array when there are none.
	 */
	private Integer[] getClosedStatusAsArray(Long departmentID)throws Exception{
		Criteria statuscrit1 = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.NOT_EQUAL);
		Criteria statuscrit2 = new Criteria(Column.getColumn("StatusDefinition","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		Criteria statuscrit3 = statuscrit1.and(statuscrit2);
		DataObject statusDO = ServiceDeskUtil.getInstance().getStatusDefinitionDO();
		Vector statusIDvect = DBUtilities.getInstance().getResultVector("StatusDefinition",statuscrit3,"STATUSID",statusDO);
		Integer[] statusIDs = new Integer[statusIDvect.size()];
		statusIDvect.toArray(statusIDs);
		return statusIDs;
	}
	
	/**
     * This will delete the support rep from the given department
     * @param request
     * @param json
     * @return JSONObject
     * @throws Exception
     */   
	private JSONObject deleteSupportRep (HttpServletRequest request, JSONObject json) throws Exception
	{
		// JSON variant of the BU delete used by anonymizeUser. dept_id, is_privacy_enabled, id
		// and, when anonymizing, anon_name come from the request JSON. The logged-in user is
		// skipped without a message. Status starts as "success" and a failure is never reset, so
		// one failed rep makes the result "failure"; "msg" holds the message of the last rep
		// processed.
		SDResourceBundle bnd=new SDResourceBundle(request);
		String deptID = json.getString("dept_id");
		Long deptId = new Long(deptID);
		boolean isPrivacyEnabled = json.getBoolean("is_privacy_enabled");
		JSONArray idArray = json.getJSONArray("id");
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		Vector deptIDchk = new Vector();
		JSONObject resultJson = new JSONObject();
		resultJson.put("status", "success");

		int idCount = idArray.length();
		for(int i=0; i<idCount; i++)	{
			String supportRepID = idArray.getString(i);
			if(!(supportRepID.equals(userID.toString()))){
			Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID),QueryConstants.EQUAL);
			Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId,QueryConstants.EQUAL);
			Criteria deptusetcrit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId,QueryConstants.NOT_EQUAL);
			Criteria deptusetcrit4 = deptusetcrit1.and(deptusetcrit2);
			Criteria deptusetcrit5 = deptusetcrit1.and(deptusetcrit3);
			// Memberships of the rep in other departments; a non-empty vector means only this
			// department's membership is removed.
			deptIDchk=DBUtilities.getInstance().getResultVector("DepartmentUser", deptusetcrit5,"DEPARTMENTUSERID");
			try {
				//Starting the transaction since it contains multiple operations.
				long createdTime = System.currentTimeMillis();
				Long accountID = getAccountID(new Long (supportRepID));
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// Request templates are updated inside the transaction so they roll back with the
				// deletes.
				WorkOrderUtil.getInstance().updateRequestTemplates(deptId,"technician",supportRepID);//for deleting the user details in Request Template for a particular department
				if(deptIDchk != null && deptIDchk.size()>0)
				{
                    logger.log(Level.INFO,"Deleting the user from this department ");
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
                    Criteria user_deptCrit=new Criteria(Column.getColumn("User_Department", "USERID"), new Long(supportRepID), QueryConstants.EQUAL);
                    user_deptCrit=user_deptCrit.and(new Criteria(Column.getColumn("User_Department", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(user_deptCrit);
                    
					if(accountID !=null){
						Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
                        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole",roleCrit, "ROLE_ID");
                        Vector userRoles = getAllRolesForUser(new Long(supportRepID), deptId);
                        // Same grant rule as the form-based delete: DepartmentAdmin here removes
                        // the GlobalAdmin row, and grants are removed only if no other membership
                        // holds DepartmentAdmin.
                        if (userRoles != null && userRoles.contains(deptAdminroleID)) {
                        	Criteria admincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"),new Long(supportRepID), QueryConstants.EQUAL);
        					ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
                            Long[] deptuserids = new Long[deptIDchk.size()];
                            deptIDchk.toArray(deptuserids);
                            Criteria usercrit1 = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"),  deptuserids, QueryConstants.IN); 
                            Criteria usercrit2 = new Criteria(Column.getColumn("User_DepartmentRoles", "ROLEID"), deptAdminroleID, QueryConstants.EQUAL);
                            Criteria usercrit3 = usercrit1.and(usercrit2);
                            Long deptadminroleID = (Long) DBUtilities.getInstance().getResultObject("User_DepartmentRoles", usercrit3, "ROLEID");
                            if (deptadminroleID == null) {
    							deleteAaaAuthorizedTableValues(accountID, userRoles);
                            }
                        }
                        else
                        {
    						deleteAaaAuthorizedTableValues(accountID, userRoles);
                        }
					}
				}
				else
				{
                    logger.log(Level.INFO,"Deleting the user ");
					
					if(accountID !=null){
						Criteria acccrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
					}
					// anon_name entry i belongs to id entry i, since both arrays were filled in
					// the same loop in execute.
					if(isPrivacyEnabled){
						JSONArray anonNameArray = json.getJSONArray("anon_name");
						String anonymizedUserName = anonNameArray.getString(i);
						userUtil.deleteUserDetails(supportRepID,"SDCrew","true",anonymizedUserName);
					}
					else{
						userUtil.deleteUserDetails(supportRepID,"SDCrew");
					}						
					ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
					try{
						logger.log(Level.INFO, "Before Trying to delete");
						ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ADUser", "USERID"), supportRepID, QueryConstants.EQUAL));
						logger.log(Level.INFO, "AAfter delete");
					}catch(Exception e){
						logger.log(Level.INFO,"Exception occurred while deleting ADUser Table:: This user May not be imported from the AD, So No need to delete : ");
					}					
				}
				// Work orders are dissociated after the commit, so a failure there rolls back
				// nothing already committed but still sets status "failure".
				ResourcesUtil.getInstance().getUserTransaction().commit();
				//Success msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.success"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
		        Integer[] statusIDs = getClosedStatusAsArray(deptId);
		        Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long (supportRepID),QueryConstants.EQUAL);
	            Criteria tec = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusIDs,QueryConstants.IN);
	            techcrit = techcrit.and(tec);
	            DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", techcrit);
	            Iterator it = wotech.getRows("WorkOrderStates");
	            Row wos = new Row("WorkOrderStates");
	            while(it.hasNext())
	            {
	            	Row historyRow = new Row("WorkOrderHistory");
	                wos = (Row)it.next();
	                wos.set("OWNERID",(Long)null );
	                historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
	                historyRow.set("OPERATIONOWNERID",userID);
	                historyRow.set("OPERATION","DISSOCIATED");
	                historyRow.set("OPERATIONTIME",createdTime);
	                wotech.updateRow(wos);
	                wotech.addRow(historyRow);
	            }
				ResourcesUtil.getInstance().getPersistenceRemote().update(wotech);
			}
			catch (DataAccessException dae)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE, "Data Access Exception occurred while deleting Technicians :  {0}",dae);
				HashMap errorMap = new HashMap();
				errorMap.put("ER_NO_DATA_EXISTS", MessageFormat.format(bnd.getString("sdp.admin.common.failure.nodata"), bnd.getString("sdp.common.technician")));
				errorMap.put("ER_ROW_IS_REFERENCED", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.referenced"), bnd.getString("sdp.common.technician")));
				//Default Error Message
				errorMap.put("Default_Message", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician")));
				//get error string from error code
				ErrorCodes.AdventNetErrorCode aec=(ErrorCodes.AdventNetErrorCode)ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(dae.getErrorCode());
				// The DataAccessException's numeric code is turned into its error name, which
				// picks the matching message from errorMap; unknown names fall back to a fixed
				// English text.
				String errorStr=aec.getErrorString();
				if(errorStr!=null && errorMap.get(errorStr)!=null) {
					//Error Msg
					String successMsg = (String)errorMap.get(errorStr);
					resultJson.put("msg", successMsg);
					resultJson.put("status", "failure");
				}
				else {
					resultJson.put("msg", "Exception while deleting support rep");
					resultJson.put("status", "failure");
				}		
			}
			catch (Exception e)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE, "Exception occurred while deleting Technicians :  {0}",e);
				//Error Msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
				resultJson.put("status", "failure");
			}
		  }
		}
		return resultJson;
	}

	/**
     * This will delete the global support rep
     * @param request
     * @param json
     * @return JSONObject
     * @throws Exception
     */   
	private JSONObject deleteGlobalSupportRep (HttpServletRequest request, JSONObject json) throws Exception
	{
		// JSON variant of the global delete: every listed rep is removed from all departments,
		// with or without anonymization, and open work orders are dissociated. No transaction is
		// used, and each rep has its own try, so failures are reported in the result and the loop
		// continues.
		SDResourceBundle bnd=new SDResourceBundle(request);
		boolean isPrivacyEnabled = json.getBoolean("is_privacy_enabled");
		JSONArray idArray = json.getJSONArray("id");
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		JSONObject resultJson = new JSONObject();
		resultJson.put("status", "success");
		int idCount = idArray.length();
		// One timestamp is used for every history row written in this batch.
		long createdTime = System.currentTimeMillis();
		for(int i=0; i<idCount; i++)	{
			try {
				String srId = idArray.getString(i);
				Long techID = new Long(srId);
				// Departments are read before the membership rows are deleted, since the work
				// order loop below needs them.
				Hashtable technicianDepartments = getAllDeparmentsForUser(techID);
				Criteria deptusetcrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), techID,QueryConstants.EQUAL);
				Criteria globalAdminCrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), techID, QueryConstants.EQUAL);
				Long accountID = getAccountID(techID);
				Criteria acccrit = null;
				logger.log(Level.INFO,"Deleting the user ");
				if(accountID !=null){
					acccrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
				}
				// With privacy enabled, the anonymized name at the same index replaces the user's
				// details instead of a plain deletion.
				if(isPrivacyEnabled){
					JSONArray anonNameArray = json.getJSONArray("anon_name");
					String anonymizedUserName = anonNameArray.getString(i);
					userUtil.deleteUserDetails(srId,"SDCrew","true",anonymizedUserName);
				}
				else{
					userUtil.deleteUserDetails(srId,"SDCrew");
				}
				ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(globalAdminCrit);
				if(acccrit !=null){
					ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
				}
				//Success msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.success"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
				Set set = technicianDepartments.keySet();
		        Iterator itr = set.iterator();
				while(itr.hasNext()){
					Long departmentID = (Long) itr.next();
					Integer[] statusIDs = getClosedStatusAsArray(departmentID);
					Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),techID,QueryConstants.EQUAL);
			        Criteria tec = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusIDs,QueryConstants.IN);
			        techcrit = techcrit.and(tec);
			        DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", techcrit);
			        Iterator it = wotech.getRows("WorkOrderStates");
			        Row wos = new Row("WorkOrderStates");
			        while(it.hasNext())
			        {
			        	Row historyRow = new Row("WorkOrderHistory");
			            wos = (Row)it.next();
			            wos.set("OWNERID",(Long)null );
			            historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
			            historyRow.set("OPERATIONOWNERID",userID);
			            historyRow.set("OPERATION","DISSOCIATED");
			            historyRow.set("OPERATIONTIME",createdTime);
			            wotech.updateRow(wos);
			            wotech.addRow(historyRow);
			        }
			        ResourcesUtil.getInstance().getPersistenceRemote().update(wotech);
				}
			}
			catch (DataAccessException dae)
			{
				logger.log(Level.SEVERE, "Data Access Exception occurred while deleting Technicians :  {0}",dae);
				HashMap errorMap = new HashMap();
				errorMap.put("ER_NO_DATA_EXISTS", MessageFormat.format(bnd.getString("sdp.admin.common.failure.nodata"), bnd.getString("sdp.common.technician")));
				errorMap.put("ER_ROW_IS_REFERENCED", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.referenced"), bnd.getString("sdp.common.technician")));
				//Default Error Message
				errorMap.put("Default_Message", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician")));
				//get error string from error code
				ErrorCodes.AdventNetErrorCode aec=(ErrorCodes.AdventNetErrorCode)ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(dae.getErrorCode());
				String errorStr=aec.getErrorString();
				// A known error name selects its localized message; otherwise a fixed English text
				// is returned with status "failure".
				if(errorStr!=null && errorMap.get(errorStr)!=null) {
					//Error Msg
					String successMsg = (String)errorMap.get(errorStr);
					resultJson.put("msg", successMsg);
					resultJson.put("status", "failure");
				}
				else {
					resultJson.put("msg", "Exception while deleting support rep");
					resultJson.put("status", "failure");
				}		
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception occurred while deleting Technicians : {0}",e);
				//Error Msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
				resultJson.put("status", "failure");
			}
		}
		return resultJson;
	}
}
