/*
 * Builds the select query behind the service contract list table. fetchAndCacheSelectQuery works
 * out the search text (forwardedFrom) and the view name from the request and the saved view state,
 * and stores both back into that state. It then passes them, with the user's department, to
 * getSelectQuery. getSelectQuery turns the view name into status and date criteria and adds a
 * department filter. When search text is given it also adds a filter built from the search index,
 * and for names ending in "_MyView" it swaps in the criteria and joins of a stored query. The
 * result goes through RelationalAPI.getModifiedQuery before it is returned.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Overrides fetchAndCacheSelectQuery of TableRetrieverAction to supply the contract list query.
 */
public class ServiceContractListViewController extends TableRetrieverAction
{
      //This logger is used for debugging purpose.
        private static Logger logger = Logger.getLogger(ServiceContractListViewController.class.getName());

        @Override
        public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
        {
          logger.log(Level.INFO, "Fetching select query called."); 

            System.out.println("viewContext--->"+viewCtx.toString());


            // the view name and the action mapping of the webtab will be set in the servlet request attribute ie "viewName".
            // Based on this value proper data of that type will be retrieved.

                                    String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
                                    System.out.println("forwardedFrom--->"+forwardedFrom);
                                    // A forwardedFrom request attribute takes precedence and is
                                    // saved in the view state. Later requests for the same view,
                                    // such as page changes, carry no attribute but still apply the
                                    // same search. Without the attribute, the saved value is used,
                                    // and it may be null.
                                    if(forwardedFrom == null)
                                        forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
                                    else
                                        viewCtx.setStateParameter("forwardedFrom",forwardedFrom);

                                    logger.log(Level.FINE, " forwardedFrom {0}", forwardedFrom);


            String dataFor=null;

            
        // The view name is looked up in this order: request attribute, request parameter, saved
        // state, then the default "Open_Contract". The parameter and the state are read only when
        // the attribute is null, so an attribute overrides an older saved view.
        dataFor = (String) viewCtx.getRequest().getAttribute("viewName");

            if(dataFor == null){

            dataFor = viewCtx.getRequest().getParameter("viewName");

            if(dataFor == null)
            dataFor= (String) viewCtx.getStateParameter("viewName");

            if(dataFor == null)
            dataFor= "Open_Contract";
        }
        logger.log(Level.INFO,"DataFor as state : {0}",dataFor);
        // The dataFor has to be set as state parameter for further retrieval of requests after
        // pagination etc.,
        viewCtx.setStateParameter("viewName",dataFor);
        
        HttpServletRequest request = viewCtx.getRequest();
            // This department id scopes every non-null query built below to contracts of the
            // user's current department.
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        // getSelectQuery returns null only for a null status, which cannot reach it here because
        // of the default above.
        SelectQuery sql = getSelectQuery(dataFor, departmentID,forwardedFrom);
               return sql;
        }

 /**
  * The table title is the product name and does not depend on the selected view.
  */
 public String getTitle(ViewContext vc) {

        return SDDataManager.getInstance().getProductName();
 }

      /**
       * Same as the three-argument form with no search text, so no search-index filter is added.
       */
      public SelectQuery getSelectQuery(String status, Long departmentID) throws Exception {

          return getSelectQuery(status,departmentID,null);
      }

 /**
  * Maps a view name to criteria on the contract query. Unknown names, including stored "_MyView"
  * names, match no branch and leave criteria null, so only the department filter (plus any search
  * filter) applies to the base query.
  */
 public SelectQuery getSelectQuery(String status, Long departmentID,String forwardedFrom) throws Exception {

         Criteria criteria = null;
         // A null view name yields a null query before any database lookup is made.
         if (status == null) {

            return null;
        }
         if("Open_Contract".equals(status)){

                // The status id is looked up by status name on every call. "Open_Contract" lists
                // contracts whose status is Active, with no date limit.
                Long statusID = (Long) DBUtilities.getInstance().getResultObject("ServiceContractStatus", new Criteria(Column.getColumn("ServiceContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL), "STATUSID");
                criteria = new Criteria(Column.getColumn("contract","STATUSID"),statusID, QueryConstants.EQUAL);

         } else if("All_Expired_Contract".equals(status)){

                // Lists every Expired contract regardless of its end date.
                Long statusID = (Long) DBUtilities.getInstance().getResultObject("ServiceContractStatus", new Criteria(Column.getColumn("ServiceContractStatus", "STATUSNAME"), "Expired", QueryConstants.EQUAL), "STATUSID");
                criteria = new Criteria(Column.getColumn("contract","STATUSID"),statusID, QueryConstants.EQUAL);

         } else if("Recent_Expired_Contract".equals(status)){

                 // Calendar.getInstance returns a lenient calendar, so a day of month below 1
                 // rolls back into the previous month. On the 3rd, day -4 resolves to seven days
                 // earlier in the prior month. The time of day stays at now.
                 Calendar cal = Calendar.getInstance(Locale.US) ;
                 logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                 cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-7);
                 long time = cal.getTimeInMillis();
                 
                 logger.log(Level.FINE,"Date : "+cal.getTime());

                 Long statusID = (Long) DBUtilities.getInstance().getResultObject("ServiceContractStatus", new Criteria(Column.getColumn("ServiceContractStatus", "STATUSNAME"), "Expired", QueryConstants.EQUAL), "STATUSID");
                 criteria = new Criteria(Column.getColumn("contract","STATUSID"),statusID, QueryConstants.EQUAL);

                  // Keeps Expired contracts whose TO_DATE, compared in milliseconds, is later than
                  // seven days ago, that is, contracts that ended within the last week.
                  Criteria dateCrit = new  Criteria(Column.getColumn("ContractInfo","TO_DATE"),new Long(time), QueryConstants.GREATER_THAN);

                  criteria = criteria.and(dateCrit);

         } else if("Contract_Expiring_In_7days".equals(status)){

                // Keeps Active contracts whose TO_DATE lies between now and seven days ahead. Day
                // overflow rolls forward, so the 28th plus 7 lands in the next month.
                Calendar cal = Calendar.getInstance(Locale.US) ;
                 logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                 cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+7);
                 long time = cal.getTimeInMillis();

                 logger.log(Level.FINE,"Date : "+cal.getTime());

                 Long statusID = (Long) DBUtilities.getInstance().getResultObject("ServiceContractStatus", new Criteria(Column.getColumn("ServiceContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL), "STATUSID");
                 criteria = new Criteria(Column.getColumn("contract","STATUSID"),statusID, QueryConstants.EQUAL);

                 Criteria dateCrit = new  Criteria(Column.getColumn("ContractInfo","TO_DATE"),Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
                  // Both bounds are strict, so a TO_DATE equal to either instant is left out.
                  dateCrit = dateCrit.and(new  Criteria(Column.getColumn("ContractInfo","TO_DATE"),new Long(time), QueryConstants.LESS_THAN));
                  criteria = criteria.and(dateCrit);

         } else if("Contract_Expiring_In_30days".equals(status)){

                // Same pattern as the 7-day view with a 30-day window. On the 20th, day 50
                // resolves into the following month.
                Calendar cal = Calendar.getInstance(Locale.US) ;
                 logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                 cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+30);
                 long day= cal.getTimeInMillis();

                 logger.log(Level.FINE,"Date : "+cal.getTime());

                 Long statusID = (Long) DBUtilities.getInstance().getResultObject("ServiceContractStatus", new Criteria(Column.getColumn("ServiceContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL), "STATUSID");
                 criteria = new Criteria(Column.getColumn("contract","STATUSID"),statusID, QueryConstants.EQUAL);

                 Criteria dateCrit = new  Criteria(Column.getColumn("ContractInfo","TO_DATE"),Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
                  dateCrit = dateCrit.and(new  Criteria(Column.getColumn("ContractInfo","TO_DATE"),new Long(day), QueryConstants.LESS_THAN));
                  criteria = criteria.and(dateCrit);

         } else if("Contract_Expiring_In_90days".equals(status)){

                // 90-day window; the lenient calendar rolls a day far past the month end across
                // several months.
                Calendar cal = Calendar.getInstance(Locale.US) ;
                 logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                 cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+90);
                 long day = cal.getTimeInMillis();

                 logger.log(Level.FINE,"Date : "+cal.getTime());

                 Long statusID = (Long) DBUtilities.getInstance().getResultObject("ServiceContractStatus", new Criteria(Column.getColumn("ServiceContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL), "STATUSID");
                 criteria = new Criteria(Column.getColumn("contract","STATUSID"),statusID, QueryConstants.EQUAL);

                 Criteria dateCrit = new  Criteria(Column.getColumn("ContractInfo","TO_DATE"),Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
                  dateCrit = dateCrit.and(new  Criteria(Column.getColumn("ContractInfo","TO_DATE"),new Long(day), QueryConstants.LESS_THAN));
                  criteria = criteria.and(dateCrit);

         }else if("This_Week_Contracts".equals(status)){

                 // The week, month and quarter views filter only on CREATEDDATE later than 7, 30
                 // or 90 days before now, with no status condition. They are rolling windows, not
                 // calendar periods.
                 Calendar cal = Calendar.getInstance(Locale.US) ;
                 logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                 cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-7);
                 long day = cal.getTimeInMillis();

                 logger.log(Level.FINE,"Date : "+cal.getTime());

                 criteria = new Criteria(Column.getColumn("ContractInfo","CREATEDDATE"), new Long(day), QueryConstants.GREATER_THAN);

         }else if("This_Month_Contracts".equals(status)){

                 Calendar cal = Calendar.getInstance(Locale.US) ;
                 logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                 cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-30);
                 long day = cal.getTimeInMillis();
                 logger.log(Level.FINE,"Date : "+cal.getTime());
                 criteria = new Criteria(Column.getColumn("ContractInfo","CREATEDDATE"), new Long(day), QueryConstants.GREATER_THAN);

         }else if("This_Quarter_Contracts".equals(status)){

                 Calendar cal = Calendar.getInstance(Locale.US) ;
                 logger.log(Level.FINE,"DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
                 cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-90);
                 long day = cal.getTimeInMillis();
                 logger.log(Level.FINE,"Date : "+cal.getTime());
                 criteria = new Criteria(Column.getColumn("ContractInfo","CREATEDDATE"), new Long(day), QueryConstants.GREATER_THAN);

         }

         // The department condition is ANDed onto any view criteria, or used alone when the view
         // set none.
         Criteria deptCrit = new  Criteria(Column.getColumn("contract","DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
         if(criteria!= null){
             criteria = criteria.and(deptCrit);
         }
         else{
             criteria = deptCrit;
         }
 Criteria serchCrit= null;
  // Here forwardedFrom holds search text. It is run through the search index for the Contract
  // module within this department, and the hits come back under the "Contract" key as contract
  // ids.
  if(forwardedFrom != null ) {
        Long[] department = {departmentID};
        String[] modules = {"Contract"};
        Hashtable hash = SearchFiles.search(forwardedFrom, modules, department);
        ArrayList parentIDs = (ArrayList) hash.get("Contract");
        // With hits, contracts are limited to those ids. With none, the CONTRACTID = -1 condition
        // keeps the search in force instead of dropping it.
        if(parentIDs != null && parentIDs.size() > 0) {
            serchCrit = new Criteria(Column.getColumn("contract", "CONTRACTID"), parentIDs.toArray(), QueryConstants.IN);
        }
        else {
            serchCrit = new Criteria(Column.getColumn("contract", "CONTRACTID"), new Integer(-1), QueryConstants.EQUAL);
        }
        criteria = criteria.and(serchCrit);
   }


         logger.log(Level.INFO,"Final Criteria to get ContractListView  "+criteria);

         // Builds the contract query from the combined criteria. The DataObject fetched with it
         // below is used only for the join check in the "_MyView" branch.
         SelectQuery query = AdminSelectQueryUtil.getInstance().getContractSelectQuery(criteria);

         // Get The Data Object
         DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(query);
            // A "_MyView" name carries the numeric id of a stored query before the suffix:
            // "1042_MyView" gives 1042, which QueryUtil.getSelectQuery loads.
            if(status!= null && status.endsWith("_MyView"))
            {
            Long queryID = new Long(status.substring(0,status.indexOf("_MyView")));
            SelectQuery sql = (SelectQuery) QueryUtil.getSelectQuery(queryID);
            System.out.println("sql >>>>>>> "+sql);
            System.out.println("sql criteria >>>>>>> "+sql.getCriteria());
            System.out.println("sql joins >>>>>>> "+sql.getJoins());
            // The stored query's criteria replace the ones built above. The search and department
            // conditions are ANDed back on, so a custom view still respects both.
            Criteria theCrit = sql.getCriteria();
            // serchCrit is non-null whenever forwardedFrom is, since both search branches set it.
            if(forwardedFrom != null)
              {
                   if(theCrit != null)
                   theCrit = theCrit.and(serchCrit);
                else
                   theCrit = serchCrit;
                  }
               if(theCrit != null)
              theCrit = theCrit.and(deptCrit);
            else
            theCrit = deptCrit;

            List joins = sql.getJoins();
            query.setCriteria(theCrit);
            // Copies the stored query's joins onto the contract query so its criteria can refer to
            // their tables. Any join that hasJoin reports on the fetched DataObject is skipped.
            if(!joins.isEmpty())
            {
              for(int i=0;i<joins.size();i++)
              {
                Join j = (Join) joins.get(i);
                System.out.println("join present in getContactSelectQuery "+j);
                // Check whether join already present in select query
                if( !dataObject.hasJoin(j) )
                  {
                    System.out.println("join not present. Adding");
                    query.addJoin(j);
                  }
              }
            }
           }

            // Callers receive what getModifiedQuery returns, not query itself.
            SelectQuery query1 = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);

        return query1;

    }
}
