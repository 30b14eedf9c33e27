package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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
import com.adventnet.servicedesk.utils.SDResourceBundle;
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

public class TechnicianDefAction extends Action
{
   private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
   UserAdminUtil userUtil = UserAdminUtil.getInstance();
   
    
   public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)throws Exception
	{

       logger.log(Level.INFO, "Inside TechnicianDefAction ......... ");
    
	   request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));	
          TechnicianDefForm f = (TechnicianDefForm)form;
       String action =  request.getParameter("action");
     
	   logger.log(Level.INFO, "Action is " + action);

	   String techniID = request.getParameter("id");
       String mode = request.getParameter("mode");
       if("view".equals(mode)){
       	  setTechDetails(request,new Long(techniID));
       	  setForGlobalSupportRep(request);
       	  request.setAttribute("task","globalTechnician");
          return mapping.findForward("globalTechView");
       }

       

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
            
            String key = UUID.randomUUID().toString().toUpperCase();
            String value = key;
                

             response.setCharacterEncoding("UTF-8");
             response.setContentType("text/plain");
             PrintWriter out = response.getWriter();
             out.print(value);
             out.close();
            return mapping.findForward(null);
            
        }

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

		if("checkSupportRepCount".equals(action)){
			String value = checkSupportRepCount(request);
			response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
		}

		if("checkSupportRepCountEdit".equals(action)){
			String value = "true";
			String supportRepID = request.getParameter("supportRepID");
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			Criteria crit = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), new Long(supportRepID),0);
			Long techPresent = (Long)DBUtilities.getInstance().getResultObject("HelpDeskCrew",crit,"TECHNICIANID");

			Criteria crit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest",0);
			Long guestID = (Long)DBUtilities.getInstance().getResultObject("AaaRole",crit1,"ROLE_ID");

			Long srepIDchk =null;
			SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
		   	String[] joinCol1 = {"DEPARTMENTUSERID"};
       		String[] joinCol2 = {"DEPARTMENTUSERID"};
       		Join j = new Join("DepartmentUser","User_DepartmentRoles",joinCol1,joinCol2,1);
       		sq.addJoin(j);
		   	   
		   	   
		   	Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID),0);
		   	Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID,0);
		   	Criteria deptusercrit3 = new Criteria(Column.getColumn("User_DepartmentRoles", "ROLEID"), guestID,0);
		   		
		   	Criteria deptusercrit = deptusercrit1.and(deptusercrit2);
		   	deptusercrit = deptusercrit.and(deptusercrit3);
		   		
		   	sq.setCriteria(deptusercrit);
		   
		   	sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"));
		   	sq.addSelectColumn(Column.getColumn("DepartmentUser","USERID"));
		   	sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTID"));
		   	sq.addSelectColumn(Column.getColumn("User_DepartmentRoles","DEPARTMENTUSERID"));
		   	sq.addSelectColumn(Column.getColumn("User_DepartmentRoles","ROLEID"));
		   	DataObject userIDDO =  ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		   	Iterator it = userIDDO.getRows("DepartmentUser");
		   	while(it.hasNext())
		   	{
		    	Row row =(Row)it.next();
		      	srepIDchk = (Long)row.get("USERID");
		   	}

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
		   		
		   	Criteria deptusercrit4 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep",0);
		   	deptusercrit4 = deptusercrit4.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID ,1));
		   	Criteria deptusercrit5 = deptusercrit1.and(deptusercrit4);
		   	Vector supVec = DBUtilities.getInstance().getResultVector("DepartmentUser",deptusercrit5,"DEPARTMENTUSERID");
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

		if("checkCTISupportRepCount".equals(action)){
			String value = checkCTISupportRepCount(request);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}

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
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);  
				Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
				Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), supportRepID,0);
				Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID,0);
				Criteria deptusetcrit = deptusetcrit1.and(deptusetcrit2);
				Long deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",deptusetcrit,"DEPARTMENTUSERID");
   				Vector udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Technician_Fields",deptuserID.toString(),departmentID);
   				if(udfFields.size() > 0){
   	   				request.setAttribute("techUDFProps",udfFields);
   				}
   				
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
			request.setAttribute("task","technician");
			return mapping.findForward("edit_sr");
		}
        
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
                Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginID,0);
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaLogin"));
                sqi.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                sqi.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
                sqi.setCriteria(crit);
                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = relapi.getConnection();
                try{
                    DataSet ds = relapi.executeQuery(sqi,conn);
                    while(ds.next()){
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
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Support Rep",errLogMsg,cause,typeInfo,2);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}

          if("anonymizeUser".equals(action))
        {
            String input = request.getParameter("input_data");
            JSONObject json = new JSONObject(input);
            JSONObject resultJson = new JSONObject();
            String isSingleUser = json.getString("is_single_del");
            String delUserType = json.getString("user_type");
            boolean isDeletionAllowed = true;
            boolean isGlobalDel = delUserType.indexOf("G-SR")==0?true:false;
            boolean isGlobalAdmin = SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin");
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
                String isAnonUserEnabled= sdUtil.getGlobalConfigValue("Privacy_Conf", "Anon_User");
                boolean isAnonymizeUser = "true".equals(isAnonUserEnabled)?true:false;
                json.put("is_privacy_enabled", isAnonymizeUser);
                String deptID = json.getString("dept_id");
                Long deptId = new Long(deptID);
                JSONArray userArray = json.getJSONArray("user");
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
                        if(anonUserName.contains("<script>")){
                            anonUserName = anonUserName.replaceAll("<", "&lt");
                            anonUserName = anonUserName.replaceAll(">","&gt");
                        }
                        anonNameArray.put(anonUserName);
                    }
                }
                json.put("name", nameArray);
                json.put("anon_name", anonNameArray);
                json.put("id", idArray);
                logger.log(Level.INFO, "input object for delete support rep ::::  {0}",json);
                DataObject deptDobj = sdUtil.getDepartmentsCache();
                Criteria crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), deptId,0);
                String deptName = (String)deptDobj.getValue("Department", "DEPARTMENTNAME", crit);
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
			DataObject deptDobj = sdUtil.getDepartmentsCache();
			Criteria crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), departmentID,0);
			String deptName = (String)deptDobj.getValue("Department", "DEPARTMENTNAME", crit);
			String[] strArray = new String[]{supportRepID};
			
			
			String supportRepName = null;
			crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(supportRepID),0);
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
						Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIds,8);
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
		if("deleteGlobalSupportRep".equals(action)){
			int typeInfo = 1;
			String cause = "Not Defined";
			String supportRepID = request.getParameter("supportRepID");
			String supportRepName = null;
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(supportRepID),0);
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
						Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIds,8);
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
			return null;
		}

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
        boolean isSDAdmin = SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin");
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
    
    if("save".equals(addButton) && isSDAdmin)
    {
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	String saveGlobal = request.getParameter("saveGlobal");
    	int typeInfo = 1;
        String cause = "Not Defined";
        Long userId = null;
        String name = f.getFullName();
        JSONObject statusJson = new JSONObject();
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
		if (userId!=null)
			errMsgMap.put("id",userId.toString());
		errMsgMap.put("name",name);
		errMsgMap.put("module","Admin");
		errMsgMap.put("subModule","Support Rep");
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
	    	
            Criteria user_deptCrit = new Criteria(Column.getColumn("User_Department", "USERID"),userID,0);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(user_deptCrit);
            
			String userName=null;
			Criteria critContact = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userID,0);  
			DataObject userDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", critContact);
			if(!userDO.isEmpty()){
				userName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
			
			}
			if(userID.equals(loggedUID) && (userName != null)) {
				HttpSession session = request.getSession();
				session.setAttribute("userName", userName);
			    
			 }
			Criteria tabCrit = new Criteria(Column.getColumn("UserTabOrder", "USERID"),userID,0);
			
			DataObject tabDO = DataAccess.get("UserTabOrder",tabCrit);
			if(userID.equals(loggedUID) || tabDO.containsTable("UserTabOrder"))
			{
				ServiceDeskUtil.getInstance().deleteExistingTabPreference(userID);
			}

    	}
    	catch(ServiceDeskException sde)
    	{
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
   }
