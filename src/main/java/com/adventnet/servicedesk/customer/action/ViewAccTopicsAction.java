/*
 * Struts action that shows the knowledge-base topics of a topic group. When TopicGroupId is
 * non-empty, it loads a map from topic id to topic name and reads the group's name. It then stores
 * both as request attributes and forwards to "success". With no group id, the page gets an empty
 * map and a null name. The mode and CustomerId parameters are only printed.
 */
package com.adventnet.servicedesk.customer.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewAccTopicsAction extends Action {
	
	private static Logger logger = Logger.getLogger(ViewAccTopicsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
		String accId = "";
		String mode = request.getParameter("mode");
		accId = request.getParameter("CustomerId");
		String topicGrpId = request.getParameter("TopicGroupId");
		System.out.println("accId is "+accId);
		System.out.println("mode is "+mode);
		System.out.println("topicGrpId is "+topicGrpId);
		
        LinkedHashMap accTopics = new LinkedHashMap();
		
		String tname = null;				
		
		// Both null and the empty string skip the lookups; any other value must parse as a long,
		// or the topic query throws NumberFormatException.
		if (topicGrpId!=null && !topicGrpId.equals("")) {
			
			//get topicids for this topic group            				
			accTopics = GetAccountTopics(topicGrpId);	
			
			Criteria c1 = new Criteria(new Column("TopicGroupDefinition","TOPICGROUPID"),Long.parseLong(topicGrpId),QueryConstants.EQUAL);
	        // The group name is read from TopicGroupDefinition with the same id that filtered the
	        // topics.
	        tname = (String)DBUtilities.getInstance().getResultObject("TopicGroupDefinition",c1,"TOPICGROUPNAME");		
			}
		
		request.setAttribute("accTopics",accTopics);		
		request.setAttribute("tname",tname);
		System.out.println("accTopics is "+accTopics);
		
		return mapping.findForward("success");
	}
	
	
	/**
	 * Returns topic id to topic name for one group, keeping the query's sort order on TOPICNAME.
	 * tgId is parsed before the try, so a non-numeric id throws NumberFormatException directly.
	 * Any persistence error is printed and rethrown as a RuntimeException.
	 */
	public LinkedHashMap GetAccountTopics(String tgId){
		LinkedHashMap ht1 = new LinkedHashMap();
		Long topicGId = Long.parseLong(tgId);

		try{
	           String[] referencedTableColumns1 = {"TOPICID" };
			   SelectQueryImpl sqImpl1 = new SelectQueryImpl(new Table("TopicGroup_Topics"));
			   Criteria criteria = new Criteria(new Column("TopicGroup_Topics","TOPICGROUPID"),topicGId, QueryConstants.EQUAL);
			   sqImpl1.setCriteria(criteria);
			   // TopicGroup_Topics is left-joined to KB_Topics on TOPICID, so group rows come back
			   // even with no matching topic, but only KB_Topics rows are read below.
			   Join j1 =new Join("TopicGroup_Topics","KB_Topics",referencedTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
		       sqImpl1.addJoin(j1);
		       sqImpl1.addSelectColumn(new Column("TopicGroup_Topics","*"));
		       sqImpl1.addSelectColumn(new Column("KB_Topics","*"));
		       SortColumn sortCol=new SortColumn(new Column("KB_Topics","TOPICNAME"),true);
			   sqImpl1.addSortColumn(sortCol);
			   DataObject TGDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl1);
			   Row row1;
			   if(TGDO!=null)
			   {
			  for(Iterator itr=TGDO.getRows("KB_Topics");itr.hasNext(); )
			  {	  row1 =(Row)itr.next();
              if(row1 != null)
              {
				  // A repeated TOPICID replaces the name but keeps its first position in the
				  // LinkedHashMap.
				  ht1.put(row1.get("TOPICID"),row1.get("TOPICNAME"));
               }
			  }
			   }
			}
		   catch (Exception e)
		   {
		   	System.out.println("Error while fetching the topicids");
		   	e.printStackTrace();
		   	throw new RuntimeException("Error while fetching the topicids", e);
		   }

		   return ht1;
		}
	
}
