/*
 * Builds and runs the table query for the all-business-unit request list. fetchAndCacheSelectQuery
 * collects the selected departments and the per-department roles into a values map and resolves
 * the view name and search string, keeping both in the view state. It then asks
 * WorkOrderUtil.getSelectQuery for the base query and, when a search string is present, ANDs in a
 * WORKORDERID restriction built from full-text search hits. getViewData applies range, sort and
 * criteria to that query, can report a page-based total instead of a real count, fetches the data
 * and stores the resulting model's work orders in the session.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AllBUWorkOrderListViewController extends TableRetrieverAction {

     private static Logger logger = Logger.getLogger(AllBUWorkOrderListViewController.class.getName());
     @Override
     public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

        HashMap values = new HashMap();

        // This session user ID is used only for the time format and time zone at the end. The
        // query itself uses the ID from the authentication credential.
        Long userID = (Long)viewCtx.getRequest().getSession().getAttribute("userID");                           //No I18N
        HttpServletRequest request = viewCtx.getRequest();
    	request.getSession();
       String depIDs = request.getParameter("depIDs");                                            //No I18N
        // The depIDs parameter updates the selected departments in the session. The returned
        // vector reaches getSelectQuery through the values map.
        Vector associatedDeptsVector = ServiceDeskUtil.getInstance().setSelectedDeptsInSession(request, depIDs);
        values.put("SelectedDeptVector" , associatedDeptsVector);                                          //No I18N

        // As the casts below show, this maps each department ID (Long) to a Vector of role names.
        Hashtable allBURoles = ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);
        values.put("allBURoles",allBURoles);                                                              //No I18N

        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Criteria c0 = null;
        // The search string comes from the request parameter, else from the view state. It is
        // written back to the state, from which later calls read it when the parameter is absent.
        String forwardedFrom = request.getParameter("searchString");
        if (forwardedFrom == null){
        	forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom") ;                      //No I18N
        }
        if(forwardedFrom != null){
        	  viewCtx.setStateParameter("forwardedFrom",forwardedFrom);                               //No I18N
        }
        logger.log(Level.INFO,"forwarded from : {0}",forwardedFrom);                                                                                         //No I18N
        String dataFor = null;
        // The view name is taken from the request attribute (the name AllBUWorkOrderListAction
        // sets), then the parameter, then the view state. The state is always overwritten with the
        // result, even when it is null.
        dataFor = (String)viewCtx.getRequest().getAttribute("viewName");                                //No I18N
        logger.log(Level.INFO,"DataFor as attrib : {0}",dataFor);                                                                                            //No I18N
        if(dataFor == null) {
            dataFor = viewCtx.getRequest().getParameter("viewName");                                   //No I18N
            logger.log(Level.INFO,"DataFor as param : {0}",dataFor);                                                                                         //No I18N
            if(dataFor == null) {
                dataFor = (String)viewCtx.getStateParameter("viewName");                               //No I18N
            }
            logger.log(Level.INFO,"DataFor as state : {0}",dataFor);                                                                                                                //No I18N
        }
        viewCtx.setStateParameter("viewName",dataFor);                                                     //No I18N
        if(forwardedFrom != null){
        	// The raw query string is decoded again as UTF-8 and replaces the parameter value.
        	// split("=", 2) keeps any '=' inside the value: "searchString=a%3Db=c" gives "a=b=c".
        	// Without a searchString part, the state value is kept.
        	String queryString = request.getQueryString();
        	String parts []=  queryString != null ? queryString.split("&") : new String[0];
        	for (int j=0;j<parts.length;j++){
        	 if (parts[j].startsWith("searchString")){
        	 forwardedFrom=URLDecoder.decode((parts[j].split("=", 2))[1],"UTF-8");                     //No I18N
        	    }
           }
     	values.put("SearchStr", forwardedFrom);                                                         //No I18N
        ArrayList depIDList = new ArrayList();
        Set set = allBURoles.entrySet();
        Iterator it = set.iterator();
        while(it.hasNext()){
        	Map.Entry entry = (Map.Entry)it.next();
        	Long deptID = (Long)entry.getKey();
        	Vector userRoleVec = (Vector)entry.getValue();
        	// Only departments where the user can view requests and is neither a guest nor a sales
        	// rep are searched. For example, [ViewRequests] is included, while [ViewRequests,
        	// SDGuest] is excluded.
        	if( userRoleVec.contains("ViewRequests") && !userRoleVec.contains("SDGuest") && !userRoleVec.contains("SCPSalesRep")){						//No I18N	
        		depIDList.add(deptID);
        	}
        }
        
        Long [] department = new Long[depIDList.size()];
        department = (Long[])depIDList.toArray(department);
        String[] modules={"Request"};                                                   //No I18N
        // The search returns a table keyed by module name; the "Request" entry holds the matching
        // work order IDs.
        Hashtable hash=SearchFiles.search(forwardedFrom,modules, department);

        ArrayList parentIDs=  (ArrayList) hash.get("Request");                          //No I18N

        // When there are no hits, an equality test against -1 replaces an empty IN list. A search
        // with no hits therefore still adds a restriction instead of leaving the view unfiltered.
        if(parentIDs != null && parentIDs.size() > 0){
        	c0 = new Criteria(Column.getColumn("wo","WORKORDERID"),parentIDs.toArray(),QueryConstants.IN);  //No I18N
          }
        else{
        	    c0 = new Criteria(Column.getColumn("wo","WORKORDERID"),new Integer(-1),QueryConstants.EQUAL);  //No I18N
        	}
        }
        
       Credential cred =  AuthenticationUtil.getUserCredential();
       logger.log(Level.FINE,"View name : {0}, user id : {1}, hash map : {2}, DepaartmentID : {3}",new Object[] {dataFor, cred.getUserId(), values, departmentID});                                                                                                                            //No I18N
       SelectQuery sq = WorkOrderUtil.getInstance().getSelectQuery(dataFor,new Long(cred.getUserId()),values,departmentID);
       // The search restriction is ANDed with whatever criteria the view query already has, or
       // becomes the only criteria if it has none.
       if(forwardedFrom != null &&  c0 != null){
    	  Criteria c1= sq.getCriteria();
    	  if (c1 != null){
    		  c1 = c1.and(c0);
    	  }
    	  else{
    		  c1=c0;
    	    }
    	  logger.log(Level.INFO,"Final Criteria for search requets "+c1);                  //No I18N
    	  sq.setCriteria(c1);
        }
        
        // The user's time format and zone are exposed as request attributes for rendering the
        // list's dates.
        String timeformat = (String)ServiceDeskUtil.getInstance().getTimeFormatForUser(userID);
        String timeZoneCode = (String)ServiceDeskUtil.getInstance().getUserTimeZone(userID);
        request.setAttribute("timeZoneCode",timeZoneCode);       //No I18N
        request.setAttribute("timeformat",timeformat);           //No I18N
        return sq;
        }

    public String getTitle(ViewContext vc) {
    	return SDDataManager.getInstance().getProductName();
    }

    public ViewData getViewData(SelectQuery query, ViewContext viewCtx,HashMap criteriaMap) throws Exception {
        logger.log(Level.INFO,"Inside AllBUWorkOrderListViewController controller, getViewData ");                                                       //No I18N
        ViewData viewData= null;

        // Paging, sorting and view criteria are applied to the query before it is wrapped in the
        // CustomViewRequest, so the request carries the final query.
        setRange(query, viewCtx);
        setSortColumn(query, viewCtx);
        setCriteria(query, viewCtx);

        CustomViewRequest cvRequest = new CustomViewRequest(query);
        HttpServletRequest request = viewCtx.getRequest();
        request.getParameter("viewName");

        String showCount= (String)ServiceDeskUtil.getInstance().getGlobalConfigValue("ListView","Showcount");  //No I18N
        // The fully prepared query is cached under WORKORDER_COUNT_QUERY before the count setting
        // is checked, so it is cached whether or not counts are shown.
        ServiceDeskUtil.getInstance().setToLocalCache("WORKORDER_COUNT_QUERY",query,request);
        if("false".equals(showCount)){                          //No I18N

            String fromIndexStr=(String)viewCtx.getStateParameter("_FI");    //No I18N
            String pageLengthStr=(String) viewCtx.getStateParameter("_PL");  //No I18N
            String pageNumberStr=(String)viewCtx.getStateParameter("_PN");   //No I18N

            // Without a real count, report a total just past the current page so paging stays available
            int TOTAL=0;
            // With paging state, the total is the first index plus the page length: _FI=26, _PL=25
            // gives 51. Without that state, it is PAGELENGTH + 1 (25 gives 26), or 26 when the
            // page length is missing or cannot be read.
            if((fromIndexStr!=null)&&(pageLengthStr!=null)){
                int fromIndex=Integer.parseInt(fromIndexStr);
                int pageLength=Integer.parseInt(pageLengthStr);
                TOTAL=fromIndex+pageLength;
                cvRequest.set("TOTAL",new Long(TOTAL));                                   //No I18N
            }
            else
            {
                try {
                    Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");   //No I18N
                    Integer pageLength = (Integer)tableRow.get("PAGELENGTH");                                   //No I18N
                    if (pageLength != null) {
                        TOTAL= pageLength.intValue() + 1;
                        cvRequest.set("TOTAL",new Long(TOTAL));                                   //No I18N
                    }
                    else {
                        cvRequest.set("TOTAL",new Long(26));                                      //No I18N
                    }
                }
                catch(Exception ex) {
                    logger.log(Level.WARNING,"Unable to read table view configuration for page length",ex);                //No I18N
                    cvRequest.set("TOTAL",new Long(26));                                      //No I18N
                }
            }
            request.setAttribute("fromMode","workorder");                                                                                                //No I18N
            request.setAttribute("showCount","false");                                                                               //No I18N
        }
        request.setAttribute("ALLBUMODE","true");                       
        logger.log(Level.INFO,"Inside workorderlistview controller, succesfully set total as -1 ");                                                                                                                         //No I18N

        // Template values supplied by the caller are attached as a service configuration on the
        // view request.
        if (criteriaMap != null) {
            SQTemplateValuesServiceConfiguration serConfig =new SQTemplateValuesServiceConfiguration(criteriaMap);
            cvRequest.putServiceConfiguration(serConfig);
        }
        // A non-null value in this column of ACTableViewConfig sends the request to the
        // multi-datasource manager with a one-entry DATASOURCE_LIST. Otherwise the inherited cvMgr
        // serves it.
        String dsname = (String)viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", 11);   //No I18N
        if (dsname!= null) {

            ArrayList dsList	= new ArrayList();
            dsList.add(dsname);
            cvRequest.set("DATASOURCE_LIST",dsList);                                  //No I18N
            viewData = (ViewData) LookUpUtil.getCVManagerForMDS().getData(cvRequest);
        } else {
            viewData = (ViewData)cvMgr.getData(cvRequest);
        }

        // The fetched model is handed to setWOIDListinSession, so the session reflects the list
        // just displayed.
        CVTableModelImpl model = (CVTableModelImpl)viewData.getModel();
        WorkOrderUtil.getInstance().setWOIDListinSession(model,request);
        return viewData;
    }
}
