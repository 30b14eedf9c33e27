/*
 * Prepares the home page: it records customer-portal details in the session, picks a view type,
 * refuses requesters some views, and loads announcements and the user's tasks into request
 * attributes. Control runs straight through execute; the only early exits are the AuthError
 * forwards. A failure loading announcements is only printed, while a failure loading tasks is
 * rethrown. Tasks are read for the userID held in the session.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.presence.util.OnLineTechnicianUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLDecoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HomePageAction extends Action{

	 public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {

                DBUtilities dbUtilities = DBUtilities.getInstance();
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
                 
                //To set the customerPortal name and portal ID in the Session - Start
                String fromPortal = request.getParameter("fromCustomer");
                String portalID = request.getParameter("portalID");
                
                // Only the exact value customerportal is stored; any other value leaves an earlier
                // session value as it is.
                if((fromPortal != null) && fromPortal.equals("customerportal")){
                	request.getSession().setAttribute("CustomerPortal",fromPortal);
                }
                if(portalID != null){
                	// portalID must be numeric, otherwise new Long throws NumberFormatException
                	// and the action fails.
                	request.getSession().setAttribute("webPortalID",new Long(portalID));
                }
                  String viewType = request.getParameter("viewType");
                  // Without a viewType parameter the page defaults to the My view.
                  if(viewType == null){
                  	viewType = "My";
                  }
                  request.setAttribute("viewType",viewType);
                  System.out.println("viewType"+viewType);
                  // Requesters are refused the calendar view outright; putting the constant first
                  // keeps the check working when userType is missing.
                  if("calendar".equals(viewType)){
                    	  HttpSession session = request.getSession();
                	  String userType = (String)session.getAttribute("userType");
                	  if("Requester".equals(userType)){
                	  	return mapping.findForward("AuthError");
                	  }
                  }
                  else if(viewType.equals("TechSupport")){
                  	HttpSession session = request.getSession();
                	  String userType = (String)session.getAttribute("userType");
                	  if("Requester".equals(userType) && "false".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures","RequesterPeople")))
                	  {
                		  return mapping.findForward("AuthError");
                	  }
                  	// Technician availability is loaded into the request before TOVIEW selects the
                  	// technical support section.
                  	OnLineTechnicianUtil.getInstance().getTechnicianAvailability(request);
                  	request.setAttribute("TOVIEW","TechnicalSupport");
                  }
                  String forwardedFrom = request.getParameter("forwardedFrom");
		System.out.println("forwardedFrom :: "+forwardedFrom);
		if(forwardedFrom != null)
		{
	        // forwardedFrom is re-read from the raw query string and decoded explicitly as UTF-8,
	        // whatever the container's request encoding is. The split uses a limit of 2, so an '='
	        // inside the value is kept; e.g. forwardedFrom=a%3Db%3Dc decodes to a=b=c. If several
	        // pairs match, the last one wins.
	        String queryString = request.getQueryString();
	        String str[] = (queryString != null) ? queryString.split("&") : new String[0];
		for(int i=0;i<str.length;i++){
			if(str[i].startsWith("forwardedFrom")){	
				forwardedFrom = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
			}	
		}
		request.setAttribute("forwardedFrom",forwardedFrom);
		System.out.println("after setting forwardedFrom :: "+forwardedFrom);
		}                  
		//To set the customerPortal name and portal ID in the Session  - End
                try{
                    // Announcements are best-effort: any exception is printed and the page still
                    // renders.
                    AnnounceUtilSelectQuery.getInstance().setCVToRequest("announcehome","2",request);
                 }
                catch(Exception e){
                    System.out.println("Error in getting DB."); 
                }
                
                // calender reminders
		Long uId = (Long)(request.getSession().getAttribute("userID"));
		// Tasks are limited to rows of TaskTable whose USERID equals the session's userID.
		Criteria cr1 = new Criteria( new Column("TaskTable","USERID"), uId ,QueryConstants.EQUAL);
                Vector remVec = null;
                // cc and oo are paired by position, so TASKSTATUS goes with false and TASKDATE
                // with true; a new column needs a matching flag at the same index.
                Vector cc = new Vector();
                Vector oo = new Vector();
                cc.addElement("TASKSTATUS");
                cc.addElement("TASKDATE");
                oo.addElement(new Boolean(false));
                oo.addElement(new Boolean(true));
                try{
                remVec = dbUtilities.getResultAsVectorOfHashtable("TaskTable",cr1,cc,oo,6);
                }
            catch(Exception eecp){
                System.out.println("Error in getting vector.");
                eecp.printStackTrace();
                // Unlike announcements, a failure here is rethrown, so the request fails instead
                // of showing the page without reminders.
                throw eecp;
            }                
                request.setAttribute("remVec",remVec);
                return mapping.findForward("success");
	 }

}
