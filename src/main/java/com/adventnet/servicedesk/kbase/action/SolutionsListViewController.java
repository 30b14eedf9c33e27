/*
 * Builds the select query behind the solutions list view. fetchAndCacheSelectQuery works out the
 * view name and the search text, writes both back into the view state so later fetches reuse them,
 * builds the query through getSelectQuery and limits it to the department's topics. getSelectQuery
 * starts from the base solutions query and adds the view's status criteria. It then narrows by
 * topic subtree or by search results, and for non-technicians by approval, the public flag and the
 * topic template tied to the user's account. Last, it sets a 25-row range and a sort on
 * last-updated time.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SolutionsListViewController extends TableRetrieverAction  {
    
    private static Logger logger = Logger.getLogger(SolutionsListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery (ViewContext viewCtx) throws Exception
    {
        Criteria c = null;
        HashMap map = new HashMap();
		// The search text comes from the request attribute first and the view state second. It is
		// saved back to state so that later fetches of the same view keep the search.
		String forwardedFrom =(String)viewCtx.getRequest().getAttribute("forwardedFrom");
		if(forwardedFrom==null){
			forwardedFrom=(String)viewCtx.getStateParameter("forwardedFrom");
		}
		logger.log(Level.INFO," forwardedFrom {0}",forwardedFrom);
		if(forwardedFrom!=null){
			viewCtx.setStateParameter("forwardedFrom",forwardedFrom);
		}
		
        logger.log(Level.INFO,"forwarded from : {0}",forwardedFrom);
		String dataFor =null;
		// The lookup order is attribute, then parameter, then state, then "AllSolutions". When the
		// attribute is set, the parameter and state are not consulted.
		dataFor= (String)viewCtx.getRequest().getAttribute("viewName");
		logger.log(Level.INFO,"DataFor as attrib : {0}",dataFor);
		if(dataFor==null) {
			dataFor= viewCtx.getRequest().getParameter("viewName");
			logger.log(Level.INFO,"DataFor as param : {0}",dataFor);
			if(dataFor ==null) {
				dataFor= (String)viewCtx.getStateParameter("viewName");
			}
			logger.log(Level.INFO,"DataFor as state : {0}",dataFor);
			if(dataFor == null) {
			   dataFor=  "AllSolutions";
			}
		}
	    viewCtx.setStateParameter("viewName",dataFor);
        HttpServletRequest request = viewCtx.getRequest();
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request); 
        SelectQuery sq = getSelectQuery(dataFor,viewCtx,forwardedFrom);
        // The department filter on kb_topics is ANDed with whatever criteria getSelectQuery
        // already set.
        Criteria dep_crit = new Criteria(new Column("kb_topics","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
        Criteria c1 = sq.getCriteria();
        if (c1 != null)
        {
            c1 = c1.and(dep_crit);
        }
        else
        {
            c1 = dep_crit;
        }
        sq.setCriteria(c1);
        return sq;
    }
	
    public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
    }
    
    /**
     * Same query with no search text.
     */
    public SelectQuery getSelectQuery(String status, ViewContext viewCtx) throws Exception 
    {
		return getSelectQuery(status,viewCtx,null);
	}
    	
    public SelectQuery getSelectQuery( String status, ViewContext viewCtx , String forwardedFrom) throws Exception 
    {
    	HttpServletRequest request = viewCtx.getRequest();
    	HttpSession session = request.getSession();
    	String utype = (String)session.getAttribute("userType");

        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
    	Criteria criteria = null;
        
        if(status == null)
        {
            // A null view name yields no query at all.
            return null;
        } 
        SelectQuery sqImpl = ServiceDeskUtil.getInstance().getSolutionsSelectQuery();
   
        sqImpl = SolutionUtil.getInstance().setSolutionCriteriaForView(status, sqImpl, departmentID);
        
        // TopicId is looked up as a parameter, then an attribute, then state. Values from the
        // attribute or state are written to state, but a parameter value is not.
        String TopicId = viewCtx.getRequest().getParameter("TopicId");
        if(TopicId == null)
        {
            Object temp = viewCtx.getRequest().getAttribute("TopicId");
            if(temp != null)
            {
                TopicId = temp.toString();
                viewCtx.setStateParameter("TopicId",TopicId);
            }

        }
        if(TopicId == null)
        {
            Object temp = viewCtx.getStateParameter("TopicId");
            if(temp != null)
            {
                TopicId = temp.toString();
                viewCtx.setStateParameter("TopicId",TopicId);
            }
        }
        // A topic restricts TOPICID to that topic's subtree ids, and a null id list adds nothing.
        // The search below runs only when no topic was given.
        if(TopicId != null)
        {
            Long Id = new Long(TopicId);
            ArrayList TopicIds = SolutionUtil.getInstance().getSubTopicIds(Id);
            if (TopicIds != null) {
                Criteria browseCriteria = new Criteria(new Column("solution","TOPICID"),TopicIds.toArray() ,QueryConstants.IN);
                if (criteria != null)
                    criteria = criteria.and(browseCriteria);
                else
                    criteria = browseCriteria;
            }
        }else if(forwardedFrom!=null) {
			  String searchText= forwardedFrom; 
		    if(searchText != null)
		    {
				Criteria searchCriteria = null;
		        Criteria temp = null;
				
				// Search matches restrict SOLUTIONID. When nothing matches, a TOPICID = -1
				// criterion takes the place of the id list.
				ArrayList parentIDs = SolutionUtil.getInstance().getSearchSolutionIDs(searchText,departmentID,viewCtx.getRequest());
				if (parentIDs != null && parentIDs.size() > 0)
				{
					  temp = new Criteria(new Column("solution","SOLUTIONID"),parentIDs.toArray(),QueryConstants.IN);
				}
		        if(temp == null)
		        {
		            searchCriteria = new Criteria(new Column("solution","TOPICID"),-1,QueryConstants.EQUAL);
		        }
		        else
		        {
		            searchCriteria = temp;
		        }
		        if (criteria != null)
		            criteria = criteria.and(searchCriteria);
		        else
		            criteria = searchCriteria;
				logger.log(Level.INFO, "the search final criteria is "+ searchCriteria);
		        
		    }
        }
		
		/*Appending sol approve status to criteria starts here*/
		Long approveStatus =  SolutionUtil.getInstance().getSolutionStatusId("Approved");
		// Everyone but technicians, including sessions with no userType, is limited to approved
		// and public solutions. Both branches add the same two conditions, so criteria is never
		// null past this block for those users.
		if(!"Technician".equals(utype)){
            if (criteria != null){
                criteria = criteria.and(new Column("solution","STATUSID"),approveStatus,QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("sol_info","ISPUBLIC"),true,QueryConstants.EQUAL));
			}
        else{
        	criteria = new Criteria(new Column("sol_info","ISPUBLIC"),true,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("solution","STATUSID"),approveStatus,QueryConstants.EQUAL));
        }
		}
		/*Appending sol approve status to criteria ends here*/
		
		              /* Appending topic dependency to criteria starts here */
		              boolean isneedJoin = false;
					  String templateID =null;
					  Long accId = 0l;
					  // This SOLUTIONID = 0 criterion is added when the template is "notopics" or
					  // missing.
					  Criteria nosolcri = new Criteria(new Column("solution","SOLUTIONID"),new Long("0"),QueryConstants.EQUAL);
					  if(utype != null && utype.equals("Technician"))
					  {
						  isneedJoin =false;
					  }
					  else if(utype != null && utype.equals("Requester"))
					  {
					    // A requester's account comes from the customer record. For a sub-account
					    // the parent account is used, so sub-account 12 under parent 7 is checked
					    // against account 7's topics.
					    Long uID = (Long)session.getAttribute("userID"); 
						Hashtable uht = CustomersUtil.getInstance().getCustomerNameForRequester(uID);
                        accId = (Long)uht.get("CustomerID");
						//Substitute topic - code starts
						Criteria suba = new Criteria(new Column("SubAccount","SUBACCOUNTID"),accId,QueryConstants.EQUAL);
						Long issubacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"SUBACCOUNTID");
						if (issubacc != null){
							logger.log(Level.INFO,"Entering if sub acc topic : ");
							accId = (Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
							logger.log(Level.INFO,"primary accId : {0}",accId);
						}
						//Substitute topic - code ends
						if((accId != null && accId.longValue() != 0 ))
						{
							templateID = SolutionUtil.getInstance().GetAccountTopicCheck(new Long(accId.longValue()),departmentID);
						}
						else
						{
							templateID = ServiceDeskUtil.getInstance().getSolutionViewDetails("UserWithoutAccount");
						}
					  }
					  else
					  {
						  templateID = ServiceDeskUtil.getInstance().getSolutionViewDetails("NonLoggedinUser");
					  }
					  logger.log(Level.INFO,"SolutionTemplateID:::::{0}",templateID);
					  if(!"Technician".equals(utype)){
						  if(templateID != null)
						  {
							  // "-1" and "alltopics" add no topic limit. Any other non-null
							  // template is read as a topic group id to join on below.
							  if(templateID.equals("-1") || templateID.equals("alltopics"))
							  {
							  	isneedJoin =false;
							  }
							  else if(templateID.equals("notopics"))
							  {
								criteria = criteria.and(nosolcri);
							  }
							  else
							  {
								  System.out.println("Inside elseeeeeeeeee");
								isneedJoin = true;
							  }
						  }
							else 
							{
							   criteria = criteria.and(nosolcri);
							}
					  }
					  if(isneedJoin)
					  {
						  // Joins each topic to its root, and the root to its topic group, keeping
						  // only rows in the template's group. Template "15" gives TOPICGROUPID =
						  // 15, and the template must parse as a Long here.
						  Join join1 = new Join("kb_topics","Topic_Root",new String[]{"TOPICID"},new String[]{"TOPICID"},Join.INNER_JOIN);
						  Join join2 = new Join("Topic_Root","TopicGroup_Topics",new String[]{"ROOT"},new String[]{"TOPICID"},Join.INNER_JOIN);
						  sqImpl.addJoin(join1);
						  sqImpl.addJoin(join2);
						  Criteria critTemplate = new Criteria(new Column("TopicGroup_Topics","TOPICGROUPID"),new Long(templateID),QueryConstants.EQUAL);
					      criteria = criteria.and(critTemplate);
						  
					  }  
						/* Appending topic dependency to criteria ends here */
		if(criteria != null)
        {
            // The combined criteria are ANDed onto the criteria the view setup already placed on
            // the query.
            Criteria sqlCrit = sqImpl.getCriteria();
            sqlCrit = sqlCrit != null ? sqlCrit.and(criteria) : criteria ;
            sqImpl.setCriteria(sqlCrit);
        }
        // The query gets Range(1,25) and a sort on last-updated time with the ascending flag set
        // to false.
        Range range = new Range(1,25);
        sqImpl.setRange(range);
        
		Column lastUpdColumn = Column.getColumn("sol_info","LASTUPDATEDTIME","LastUpdatedTime");
		SortColumn sc = new SortColumn(lastUpdColumn,false);
        sqImpl.addSortColumn(sc);
		
		// The caller receives the query that getModifiedQuery returns, not sqImpl itself.
		SelectQuery query1 = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		RelationalAPI.getInstance().getSelectSQL(query1);
		return query1;
		
	}
    

}
