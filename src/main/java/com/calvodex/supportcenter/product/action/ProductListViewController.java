/*
 * Builds the select query behind the product list table. fetchAndCacheSelectQuery chooses between
 * a text search and a named view, keeping the search text and the view name in the view state so
 * later requests on the same view rebuild the same list. getSelectQuery then limits rows to the
 * user's department and the chosen status, and getProductSelectQuery adds the joins and columns.
 * Search hits come from SearchFiles and are turned into a COMPONENTID filter by getSearchCriteria.
 */
package com.calvodex.supportcenter.product.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class ProductListViewController extends TableRetrieverAction {
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext vc) throws Exception
    {
        
        // c stays null when no search is active, and getSelectQuery then applies only the
        // department and status filters.
        Criteria c=null; 
        String dataFor=null;
        HashMap values=new HashMap();
        
        Long  deptId=    ServiceDeskUtil.getInstance().getDepartmentID(vc.getRequest());
        // forwardedFrom carries the search text itself: the same value goes to SearchFiles and
        // into dataFor.
        String forwardedFrom = (String) vc.getRequest().getAttribute("forwardedFrom");  
      
          // A forwardedFrom request attribute marks a fresh search. It is kept in the view state
          // and turned into search criteria. Otherwise the value is read back from the state, and
          // if present the search criteria is built from it again.
          if(forwardedFrom==null){
            forwardedFrom=(String) vc.getStateParameter("forwardedFrom");
            if(forwardedFrom!=null){
                c=getSearchCriteria(forwardedFrom,deptId);
            }
            
        }else{
            vc.setStateParameter("forwardedFrom", forwardedFrom);
            c=getSearchCriteria(forwardedFrom,deptId);
        }
        	      
     // Without a search the view name comes from the viewName request attribute, then the viewName
     // parameter, then the saved state, then Active_Products, and is saved back to state so the
     // next request keeps it.
     if(forwardedFrom==null){
            dataFor= (String) vc.getRequest().getAttribute("viewName");
           if(dataFor==null){
                  dataFor=vc.getRequest().getParameter("viewName");        
            if(dataFor==null){
                  dataFor = (String) vc.getStateParameter("viewName");
            }
            if(dataFor==null){
            	dataFor="Active_Products";
            }
           }
           
           vc.setStateParameter("viewName", dataFor);
     }else{
        	// A search sets dataFor to a SearchProduct&& label; since it matches neither
        	// Active_Products nor Inactive_Products, search results are not filtered by ISDELETED.
        	dataFor="SearchProduct&&"+forwardedFrom;
            values.put("SearchStr",forwardedFrom);

    }
        
        HttpServletRequest request = vc.getRequest();
        Long deptID = ServiceDeskUtil.getInstance().getDepartmentID(request);
       
   
       
        SelectQuery sq = this.getSelectQuery(dataFor,deptID,request,c);
        return sq;
    }
    
   /**
    * The title is whatever SDDataManager.getProductName returns, the same for every view.
    */
   public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
   /**
    * Every query is limited to ComponentDefinition rows of the department taken from the request,
    * ANDed with the search criteria when one is given.
    */
   public SelectQuery getSelectQuery(String status , Long deptID , HttpServletRequest request, Criteria c) throws Exception 
    {
         
         Long deptId= ServiceDeskUtil.getInstance().getDepartmentID(request);
         Criteria crit = new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
         if(c!=null){
             crit=crit.and(c);
         }
           
            // Active_Products keeps ISDELETED false and Inactive_Products keeps ISDELETED true;
            // All_Products or any other status adds no status filter, so both kinds show.
            if("Active_Products".equals(status))
            {              
              crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), Boolean.FALSE,
                QueryConstants.EQUAL));
            }
            else if("Inactive_Products".equals(status))
            {
             crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), Boolean.TRUE,
                         QueryConstants.EQUAL));               
            } 
         SelectQuery query = this.getProductSelectQuery(crit);
        return query;

    }

    //Method to set select query for the product list views
    public SelectQuery getProductSelectQuery(Criteria c) throws Exception
    {
          SelectQueryImpl sqi = new SelectQueryImpl(new Table("ComponentDefinition"));
          String[] joinCol1 = {"COMPONENTTYPEID"};
          String[] joinCol2 = {"COMPONENTTYPEID"};
          // Both joins are left joins, so a product with no component type or no Product_Fields
          // row still appears, with nulls in those columns.
          Join join1 = new Join("ComponentDefinition", "ComponentType", joinCol1, joinCol2, com.adventnet.ds.query.Join.LEFT_JOIN);
          sqi.addJoin(join1);
          String[] joinCol3 = {"COMPONENTID"};
          String[] joinCol4 = {"PRODUCTID"};
          Join join2 = new Join("ComponentDefinition", "Product_Fields", joinCol3, joinCol4, com.adventnet.ds.query.Join.LEFT_JOIN);
          sqi.addJoin(join2);
          // These columns are read under the given aliases, such as ProductId and ProductName,
          // rather than their raw column names.
          sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID","ProductId"));
          sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME","ProductName"));
          sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "WARRANTY_PERIOD","WarrantyPeriod"));
          sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "UNIT_PRICE","UnitPrice"));
          sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID", "ComTypeId"));
         sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO", "PartNo"));
          sqi.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID", "ComTypeId"));
         
         
          sqi.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME","ProductType"));
          sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "ISDELETED","Status"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "PRODUCTID"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_LONG1"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_LONG2"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR1"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR2"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR3"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR4"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR5"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR6"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_DATE1"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_DATE2"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_LONG3"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_LONG4"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR7"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR8"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR9"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR10"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR11"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_CHAR12"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_DATE3"));
          sqi.addSelectColumn(Column.getColumn("Product_Fields", "UDF_DATE4"));
    

          // The given criteria is the only filter on the query, and no sort order is set here.
          sqi.setCriteria(c);
  
          return sqi;  
  
    }
private Criteria getSearchCriteria(String forwardedFrom,Long departmentID) throws Exception
  {
    // The search is restricted to the Product module and the single given department.
    Long[] department = {departmentID};
    String[] modules = {"Product"};
    Criteria c = null;
       // SearchFiles.search returns a table keyed by module name; only the Product entry, a list
       // of COMPONENTID values, is used.
       Hashtable hash = SearchFiles.search(forwardedFrom,modules, department);
    	  ArrayList compIds = (ArrayList) hash.get("Product");
   
    
    // A hit list such as [12, 15] becomes COMPONENTID IN (12, 15).
    if( compIds != null && compIds.size() > 0 )
  	  {
   		c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compIds.toArray(), QueryConstants.IN);
    	 }
    else
    	{
    	  	// No search hits: match nothing
    	  	c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), Integer.valueOf(-1), QueryConstants.EQUAL);
    	}
    
    return c;
 
  }
}
