/*
 * Prepares the all-business-unit request list page. The parent action runs first, and requester
 * sessions are sent to AuthError. The view name is taken from the viewName parameter, then the
 * ALLBU_REQUEST_VIEWNAME preference, then "AllBU_Open_User". It is checked against the views from
 * WorkOrderUtil.getAllBUViews, and a view chosen by user type or role is used when no view
 * matches. The request attributes set here feed the list page and
 * AllBUWorkOrderListViewController, which reads viewName and sets ALLBUMODE again.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AllBUWorkOrderListAction extends CommonAction{
           
    private Logger logger = Logger.getLogger(this.getClass().getName());
    public AllBUWorkOrderListAction() {
        super();
    }
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{//No I18N
    SDResourceBundle bnd=new SDResourceBundle(request);
      try{
        // The parent's forward is discarded and only its side effects are kept; any exception it
        // throws is printed and rethrown, so nothing below runs.
        super.execute(mapping,form,request,response);
      }
     catch(Exception e){                           
    	                   e.printStackTrace();
    	                   throw e;
     				 }
        ActionForward resultFWD=null;
       
        HttpSession session = request.getSession();
        // This needs a userType attribute in the session. A requester is turned away before any
        // request attribute is set.
        if( session.getAttribute("userType").equals("Requester")){                                                                                          //No I18N
             return mapping.findForward("AuthError");                                                                                                       //No I18N
             }
            
            request.setAttribute("ALLBUMODE","true");                                                                                                            //No I18N


        String tabName=(ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.header.requests");
         request.setAttribute("tabName",tabName);

         request.setAttribute("searchModule","Request");
              
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        request.setAttribute("USER_ID",userID.toString());
        String userType = (String)session.getAttribute("userType");
        request.setAttribute("USER_TYPE",userType);
        String requestViewChanged=request.getParameter("requestViewChanged");
        // Precedence is parameter, then stored preference, then the fixed default, so viewName is
        // never null after this block. For example, no parameter and no preference gives
        // "AllBU_Open_User".
        String viewName = request.getParameter("viewName");
        if(viewName == null){
        	viewName = (String)ServiceDeskUtil.getInstance().getUserPreference(request,"ALLBU_REQUEST_VIEWNAME");
        }
        if(viewName == null){
        	viewName = "AllBU_Open_User";
        }
        // The preference is saved only when the page flags an explicit view change, so a plain
        // viewName parameter does not overwrite the stored choice.
        if(requestViewChanged !=null && "true".equals(requestViewChanged)){
            ServiceDeskUtil.getInstance().setUserPreference(request,"ALLBU_REQUEST_VIEWNAME",viewName);
        }
        

        TreeMap queues = WorkOrderUtil.getInstance().getAllBUViews(request); // figure out for the user what are the views to be displayed

        request.setAttribute("defaultViews",queues);
        
                                                                                               
        
        request.setAttribute("viewName",viewName);
if (!queues.isEmpty())                                                                                                                //No I18N
{
    // The loop runs over a shallow copy, so the map stored as defaultViews is only read.
    TreeMap viewList = (TreeMap)queues.clone();
    Set set = viewList.entrySet();
    Iterator it = set.iterator();
    String trStr = null;
    while ( it.hasNext() )                                                                                                             //No I18N
    {
        Map.Entry entry = (Map.Entry)it.next();
        Object eVn = entry.getKey();
        // Keys are compared by toString and values are used as the header text. With viewName
        // "AllBU_Open_User" and a matching key, that key's value becomes viewHeader and the search
        // stops.
        if( eVn != null && eVn.toString().equals(viewName))
        {
            trStr = (String)entry.getValue();
            request.setAttribute("viewHeader",trStr);                                                                                                        //No I18N
            break;
        }
    }
    // No matching key, or a match whose value is null, clears viewName so that the fallback below
    // picks a default. An empty views map skips this whole check and keeps the requested name.
    if( trStr == null )
    { 
    	viewName = null;
    }
}
        
        if( viewName == null)                                                                                                              //No I18N
        {
        	// The three checks run in order and a later match overrides an earlier one, so the
        	// SCPSalesRep role wins over the Technician type. If none match, viewName stays null
        	// and is stored as null.
        	List roleName  = (List)request.getSession().getAttribute("roleName");
        	
            if( userType != null &&  userType.equals("Technician"))                                                                        //No I18N
            {
                viewName = "Open_System";                                                                                                  //No I18N
                request.setAttribute("viewHeader",bnd.getString("sdp.requests.viewrequest.openrequests"));                                      //No I18N
            }
            if( userType != null && userType.equals("Requester"))                                                                          //No I18N
            {
                viewName = "Open_Requester";                                                                                               //No I18N
                request.setAttribute("viewHeader",bnd.getString("sdp.requests.viewrequest.requester.myopenrequests"));                        //No I18N
            }
            if( roleName != null && roleName.contains("SCPSalesRep"))
            {
                viewName = "Open_SCPSalesRep";
                request.setAttribute("viewHeader",bnd.getString("sdp.requests.viewrequest.requester.myopenrequests"));                        //No I18N
            }    
        }
        logger.log(Level.INFO,"--->>> viewName : {0}",viewName);
       // This replaces the viewName attribute set earlier with the name after validation and
       // fallback.
       request.setAttribute("viewName",viewName);                                                                                         //No I18N

 // noheader=true selects the "list_include" fragment forward; every other request uses the
 // full-page "sucess" forward, spelled as in the mapping.
 String isAjax = request.getParameter("noheader");                          //No I18N
 if("true".equals(isAjax)) {
     resultFWD = mapping.findForward("list_include");
 }
 else{
     resultFWD = mapping.findForward("sucess");                                                                                             //No I18N
 }
    return resultFWD;
    }
}
