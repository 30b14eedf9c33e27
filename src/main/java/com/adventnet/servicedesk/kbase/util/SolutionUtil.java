/*
 * Knowledge-base helper that reads and writes solutions and their topic tree through the
 * persistence layer and hands results back as DataObjects, maps, request attributes or JSON. Topic
 * methods walk TopicHierarchy parent links in one of two ways: with one query per topic, or over a
 * DataObject loaded once. Visibility methods choose topics or solutions from the session's user
 * type, the requester's account and a topic-group template. Creation and editing gather a
 * solution's rows into one DataObject and persist it, then rewrite inline image URLs, add
 * attachments, relink related solutions, send notifications and queue a search-index entry, in
 * that order. One instance is shared through getInstance, and the department topic map and the
 * status names are kept in caches.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionUtil
{
    private static Logger logger = Logger.getLogger(SolutionUtil.class.getName());
    
    /**
     * Per-instance helper used for department, user, UDF, notification-related lookups and search
     * indexing; it is set once in the constructor.
     */
    private ServiceDeskUtil sdUtil = null;
    /**
     * Static, but reassigned by every constructor call. Instance methods use it for single-value
     * reads through getResultObject and for bulk column updates through updateColumnStatus.
     */
    private static DBUtilities dbUtils = null;
    private StringUtil strUtil = new StringUtil();
    /**
     * Shared instance, created lazily by getInstance.
     */
    private static SolutionUtil solutionUtil = null;
    
    /**
     * Obtains the two helper singletons. Any failure there propagates as the constructor's
     * exception, so getInstance throws as well.
     */
    public SolutionUtil()
    throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
        dbUtils = DBUtilities.getInstance();
    }
    /**
     * Creates the instance on the first call and returns the same object afterwards. Several
     * methods below reach other members through getInstance() rather than this, so they work on
     * that shared object.
     */
    public static SolutionUtil getInstance() 
    throws Exception 
    {
        if (solutionUtil == null) 
        {
            solutionUtil = new SolutionUtil();
        }
        
        return solutionUtil;
    }
    
    
    /**
     * Loads the Solution row by primary key and returns its TOPICID. A solution that does not
     * exist raises ServiceDeskException carrying the error code looked up for ER_NO_DATA_EXISTS. A
     * non-empty result without a Solution table returns null.
     */
    public Long getTopic(Long solutionID) throws Exception
    {
        Row row = new Row("Solution");
        row.set("SOLUTIONID", solutionID);
        
        DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Solution", row);
        if(solDO.isEmpty())
        {
            ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
            sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        
        if(solDO.containsTable("Solution"))
        {
            Long topicID = (Long)solDO.getFirstValue("Solution", "TOPICID");
            logger.log(Level.FINEST, "SolutionID : {0} topicID : {1}", new Object[]{solutionID,topicID});
            return topicID;
        }
        logger.log(Level.INFO,"Could not get the topicID for the SolutionID {0}", solutionID);
        return null;
    }

    /**
     * Returns the PARENTID from the topic's TopicHierarchy row, or -1 when the topic has no such
     * row, which marks it as top level. The upward walks in getTopicHierarchy and
     * getHierarchy(HttpServletRequest, Long) stop on -1, so that value must stay distinct from any
     * real topic ID.
     */
    public Long getParentTopic(Long topicID) throws Exception
    {
        Row row = new Row ("TopicHierarchy");
        row.set("TOPICID", topicID);
        
        DataObject topicDO = ResourcesUtil.getInstance().getPersistenceRemote().get("TopicHierarchy", row);
        if(topicDO.containsTable("TopicHierarchy"))
        {
            Long parentTopicID = (Long)topicDO.getFirstValue("TopicHierarchy", "PARENTID");
            logger.log(Level.FINEST, "topicID : {0} parent topicID : {1}", new Object[]{topicID,parentTopicID});
            return parentTopicID;
        }
        logger.log(Level.FINEST, "No parent topic for the topicID {0}", topicID);        
        return new Long(-1);        
    }
    
    /**
     * Returns the raw DESCRIPTION cut to 100 characters by StringUtil. Markup is not removed here,
     * unlike getTrimmedString(String) further down, which skips tags before trimming.
     */
    public String getTrimmedDesc(Long solutionID) throws Exception
    {
        StringUtil strUtil = new StringUtil();
        Criteria criteria = new Criteria(new Column("Solution", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);        
        String description = (String)dbUtils.getResultObject("Solution", criteria, "DESCRIPTION");        
        String trimmedDesc = strUtil.getTrimmedString(description, 100);        
        return trimmedDesc;
    }
    
    /**
     * Treats a LASTUPDATEDTIME of -1 as "never updated". getSolutionJson applies the same sentinel
     * when it falls back to the creation time.
     */
    public boolean isUpdated(Long solutionID) throws Exception
    {
        Criteria updateCrit = new Criteria
                        (new Column("SolutionInfo", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);        
        Long updatedTime = (Long)dbUtils.getResultObject("SolutionInfo", updateCrit, "LASTUPDATEDTIME");        
        if(updatedTime != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Method Name : getUpdationTime
     * Returns updated time for edited solution
     *
     */    
    public Long getUpdationTime(Long solutionID) throws Exception
    {
        // Returns the stored LASTUPDATEDTIME as is, so a solution that was never edited can yield
        // -1 rather than null.
        Criteria updateCrit = new Criteria(new Column("SolutionInfo", 
                "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
        Long updatedOn = (Long)dbUtils.getResultObject("SolutionInfo", 
                                                    updateCrit, "LASTUPDATEDTIME");
        return updatedOn;
    }

    /**
     * Returns userID who updated the solution
     *
     */   
    public Long getUpdationAuthor(Long solutionID) throws Exception
    {
        // Reads the SolutionUpdationInfo row. Null comes back when no row exists, and
        // getSolutionSelfApprove then falls back to the creation author.
        Criteria updateCrit = new Criteria(new Column("SolutionUpdationInfo", 
                                                      "SOLUTIONID"), 
                                           solutionID, QueryConstants.EQUAL);
        DataObject updateAuthorDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionUpdationInfo", updateCrit);
        if(updateAuthorDO.containsTable("SolutionUpdationInfo"))
        {
            Long updatedBy = (Long)updateAuthorDO.getFirstValue("SolutionUpdationInfo", "LASTUPDATEDBY");
            logger.log(Level.FINEST, "updation authorID : {0} solutionID : {1}", new Object[]{updatedBy,solutionID});
            return updatedBy;
        }
        logger.log(Level.INFO,"No updation author details. Hence returning null");
        return null;
    }

    /**
     * Method Name : getCreationTime
     * Returns creation time of the solution
     *
     */    
   public Long getCreationTime(Long solutionID) throws Exception
    {
        // Same SolutionInfo lookup as getUpdationTime, but for CREATEDTIME.
        // getCommentHistoryDetails calls this once per history request.
        Criteria createCrit = new Criteria(new Column("SolutionInfo", 
                "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
        Long createdOn = (Long)dbUtils.getResultObject("SolutionInfo", 
                                                    createCrit, "CREATEDTIME");
        return createdOn;
    }

    /**
     * Method Name : getCreationAuthor
     * Returns creator's ID for the solution
     *
     */    
    public Long getCreationAuthor(Long solutionID) throws Exception
    {
    	// Returns CREATEDBY from SolutionCreationInfo, or null when the row is missing.
    	// sendStatusChangeNotification passes this ID with the AcknowledgeUserSolution
    	// notification.
    	Criteria createCrit = new Criteria(new Column("SolutionCreationInfo",
    			"SOLUTIONID"), solutionID, QueryConstants.EQUAL);
    	DataObject createAuthorDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionCreationInfo",createCrit);
    	if(createAuthorDO.containsTable("SolutionCreationInfo"))
    	{
			Long createdBy = (Long) createAuthorDO.getFirstValue("SolutionCreationInfo", "CREATEDBY");
			logger.log(Level.FINEST, "creation authorID : {0} solutionID : {1}", new Object[]{createdBy,solutionID});
			return createdBy;
	    }
    	logger.log(Level.INFO,"No creation author details. Hence returning null");
		return null;

    }

    /**
     * Method Name : getHitCount
     * Returns no. of hits for a solution
     *
     */    
    public Long getHitCount(Long solutionID) throws Exception
    {
        // Reads NOOFHITS, the counter that incrementHitCount raises by one per call.
        Criteria viewCrit = new Criteria(new Column("SolutionInfo", 
                "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
        Long hits = (Long)dbUtils.getResultObject("SolutionInfo", viewCrit, "NOOFHITS");
        logger.log(Level.FINEST, "solutionID : {0} hits : {1}", new Object[]{solutionID,hits});
        return hits;
    }
    
    /**
     * Builds the chain from the solution's own topic up to the root as a Vector of one-entry maps,
     * topic ID to topic name, nearest topic first. For a solution in topic 7, whose parent is 3,
     * whose parent is 1, the result is [{7=name7}, {3=name3}, {1=name1}]. Each level costs one
     * name query and one hierarchy query.
     */
    public Vector getTopicHierarchy(Long solutionID)
    throws Exception
    {
        logger.entering("SolutionUtil", "getTopicHierarchy", solutionID);
        Vector hierarchyVec = new Vector();
        LinkedHashMap topicHash = new LinkedHashMap();
        Long topicID = getTopic(solutionID);
        Criteria criteria = new Criteria(new Column("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
        String topicName = (String)dbUtils.getResultObject("KB_Topics", 
                                                           criteria, 
                                                           "TOPICNAME");
        topicHash.put(topicID, topicName);
        hierarchyVec.add(topicHash);
        // Ends once getParentTopic reports -1. A null topic from getTopic skips the walk and
        // leaves only the first entry.
        while(topicID != null && topicID != -1)
        {
            LinkedHashMap parentTopicHash = new LinkedHashMap();
            Long parentID = getParentTopic(topicID);
            logger.log(Level.FINEST, "parent topicID for topicID {0} is {1}", new Object[]{topicID,parentID});
            // The -1 sentinel is not added as an entry; assigning it to topicID below ends the
            // loop.
            if(parentID != -1)
            {
                Criteria parentCriteria = new Criteria(new Column("KB_Topics", "TOPICID"), parentID, QueryConstants.EQUAL);
                String parentTopicName = (String)dbUtils.getResultObject("KB_Topics", 
                                                                         parentCriteria, 
                                                                         "TOPICNAME");
                parentTopicHash.put(parentID, parentTopicName);
                hierarchyVec.add(parentTopicHash);
            }
            topicID = parentID;
        }
        logger.exiting("SolutionUtil", "getTopicHierarchy", hierarchyVec);
        return hierarchyVec;
    }

    /**
     * Only FIRST_NAME is read. The same column serves as the display name for creators, updaters
     * and commenters elsewhere in this class.
     */
    public String getAuthorName(Long authorID) throws Exception
    {
        Criteria criteria = new Criteria(new Column("AaaUser", "USER_ID"), 
                                         authorID, QueryConstants.EQUAL);
        String authorName = (String)dbUtils.getResultObject("AaaUser", 
                                                            criteria, "FIRST_NAME");
        logger.log(Level.FINEST, "authorID : {0} authorName : {1}", new Object[]{authorID,authorName});
        return authorName;        
    }
    
    /**
     * Returns the topics the current session may see, as a DataObject of KB_Topics left-joined to
     * TopicHierarchy, or null when the session may see none. A Technician sees every topic of the
     * request's department. A Requester gets the topic group mapped to the account for that
     * department, or the setting for users without an account. Any other session, including one
     * with no user type, gets the portal's setting. The chosen template is also stored on the
     * request as SolutionTemplateID.
     */
    public DataObject getTopicDataObject(HttpServletRequest request) throws Exception
    {
        DataObject topicDataObject = null;
        logger.entering("SolutionUtil", "getKBTopics");
        Long departmentID = sdUtil.getDepartmentID(request);
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("KB_Topics"));
        // The left join keeps top-level topics, which have no hierarchy row. getCategoriesList
        // later uses the TopicHierarchy rows in the result to tell sub-topics from top-level ones.
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[] {
            "TOPICID"}, new String[] {"TOPICID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        
        Criteria criteria = new Criteria(new Column("KB_Topics", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        
        SortColumn sortCol = new SortColumn(new Column("KB_Topics", "TOPICNAME"), true);
        sqImpl.addSortColumn(sortCol);
 
        boolean isneedJoin = false;
        boolean viewsolutions = true;
        HttpSession session = request.getSession();
        String utype = (String)session.getAttribute("userType");
        String templateID=null;
        // Starts at 0 so that a requester whose contact has no account falls through to the
        // setting for users without an account.
        Long accId=new Long("0");
        if (utype != null && utype.equals("Technician"))
        {
        	isneedJoin = false;
        }
        else if (utype != null && utype.equals("Requester"))
        {
            Long uID = (Long)session.getAttribute("userID");
            // Both branches below take accountID. A contact with an account and a sub-account is
            // therefore resolved through the account, and a contact with neither leaves accId at
            // 0.
            HashMap accHash = sdUtil.getAccNSubAccForContact(uID);
            Long accID = (Long)accHash.get("accountID");
            Long subaccID = (Long)accHash.get("subAccountID");
	            if((accID != null) && (subaccID != null))
	    	    {
	            	accId = accID;
	    	    }
	            else if(accID != null)
	    	    {
	            	accId = accID;
	    	    }
            logger.log(Level.INFO, "primary accId : {0}", accId);

            // GetAccountTopicCheck yields the topic group ID as a string. It yields null when the
            // account has no mapping for this department or the lookup fails, and a null template
            // later hides every topic.
            if((accId != null) && (accId != 0))
    	    {
            	templateID = GetAccountTopicCheck(new Long(accId),departmentID);
    	    }
    	    else
    	    {
    	    	templateID = sdUtil.getSolutionViewDetails("UserWithoutAccount");
    	    }
        }
        else
        {
        	// Sessions with no user type, or with a type other than Technician and Requester, read
        	// the portal's solution view.
        	templateID = sdUtil.getSolutionViewForNLUser(request);
        }
        
        request.setAttribute("SolutionTemplateID", templateID); 

        // Technicians keep the defaults set above: no template join, and topics visible.
        if(!"Technician".equals(utype)) //For technician don't do anything 
        {
        	if(templateID!=null)
        	{
            	// "-1" or "alltopics" shows all department topics, and "notopics" shows none. Any
            	// other value is taken as a topic group ID and must parse as a long, because new
            	// Long(templateID) below throws NumberFormatException otherwise.
            	if(templateID.equals ("-1") || templateID.equals("alltopics")) //Default -1 is show all topics, so normal flow must come          
                	isneedJoin = false;
            	else if(templateID.equals("notopics"))
                	viewsolutions = false;
            	else
                	isneedJoin = true;            		
        	}
        	else
        	{
        		viewsolutions=false;
        	}
        }

        // Each topic is joined to its Topic_Root row, and that root to TopicGroup_Topics. A group
        // that lists a root topic therefore exposes the root and every topic stored with it as
        // root.
        if(isneedJoin)
        {
        	Join join1 = new Join("KB_Topics","Topic_Root",new String[] {"TOPICID"},new String[]{"TOPICID"},Join.INNER_JOIN);
            Join join2 = new Join("Topic_Root","TopicGroup_Topics",new String[] {"ROOT"},new String[]{"TOPICID"},Join.INNER_JOIN);
            sqImpl.addJoin(join1);
            sqImpl.addJoin(join2);

    	        Criteria critTemplate = new Criteria(new Column("TopicGroup_Topics","TOPICGROUPID"), new Long(templateID), QueryConstants.EQUAL);
            criteria = criteria.and(critTemplate);
        }             
        
        // Sessions without a user type and with an all-topics template get an extra condition,
        // ANDed onto the department match, that DEPARTMENTID is among the portal's departments.
        if(utype==null && "alltopics".equals(templateID)) {
            Long portalID=sdUtil.getPortalID(request);
            Long[] departmentIDs=sdUtil.getDepartmentIDsForPortal(portalID);
            Criteria depCrit=new Criteria(Column.getColumn("KB_Topics", "DEPARTMENTID"), departmentIDs, QueryConstants.IN);
            criteria=criteria.and(depCrit);
        }
        
        sqImpl.setCriteria(criteria);
        // When viewsolutions is false no query runs and the method returns null. getCategoriesList
        // treats that as an empty topic list.
        if(viewsolutions)
        {
        	// A select column named "*" with no table fetches every column of each joined table.
        	sqImpl.addSelectColumn(new Column(null, "*"));
        	topicDataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);                	
        }
        
        return topicDataObject;
    }

    /**
     * Finds a topic ID by name within a department, ignoring case, through the cached map from
     * getAllKBTopics. The first match in map order wins, which is the name-sorted order the map
     * was built in. Null is returned when no name matches.
     */
    public Long getTopicID(String topicName, Long departmentID) throws Exception
    {
        HashMap topicHash = getAllKBTopics(departmentID);
        Set keys = topicHash.keySet();
        Iterator keyIter = keys.iterator();
        Long topicID = null;
        while(keyIter.hasNext())
        {
            Object key = keyIter.next();
            String val = (String)topicHash.get(key);
            if(val.equalsIgnoreCase(topicName))
            {
                topicID = (Long)key;
                break;
            }
        }
        return topicID;
    }

  

    /**
     * Returns the topic ID to name map for a department, built once and then served from the
     * ALL_KB_TOPICS cache. The cached value is an LRUMap keyed "DEPTID_" plus the department ID,
     * so department 4 is stored under "DEPTID_4". The KB_Topics and TopicHierarchy table names are
     * handed to CacheUtil.addToCache along with it.
     */
    public HashMap getAllKBTopics(Long departmentID) throws Exception
    {
        logger.entering("SolutionUtil", "getAllKBTopics");
        //cached map holding the topics of each department
        LRUMap topicList_LRU = (LRUMap) CacheUtil.getFromCache("ALL_KB_TOPICS");
        String dynamicKey = "DEPTID_"+departmentID;
        List tableNames=new ArrayList(2);
        tableNames.add("KB_Topics");
        tableNames.add("TopicHierarchy");
        if (topicList_LRU == null)
        {
            // A fresh map is used when the cache has none. A commons-collections LRUMap holds at
            // most 30 entries and drops the least recently used department when a 31st is added.
            topicList_LRU = new LRUMap(30);
        }
        
        HashMap finalHash;
        // Holding the map's monitor makes the check, the load and the final read for a department
        // one step for threads that share this cached map.
        synchronized(topicList_LRU)
        {
        if (!topicList_LRU.containsKey(dynamicKey)) // first time only
        {
            SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("KB_Topics"));
            
            Criteria criteria = new Criteria(new Column("KB_Topics", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            sqImpl.setCriteria(criteria);
            
            Join join = new Join("KB_Topics", "TopicHierarchy", new String[] {
                    "TOPICID"}, new String[] {"TOPICID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(join);
            
            SortColumn sortCol = new SortColumn(new Column("KB_Topics", "TOPICNAME"), true);
            sqImpl.addSortColumn(sortCol);
            
            sqImpl.addSelectColumn(new Column(null, "*"));
            
            DataObject topicDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
            
            HashMap topicsHash = getKeyValueMap("KB_Topics", 
                                                topicDO, "TOPICID", 
                                                "TOPICNAME");
            // Re-enters the monitor already held by the outer block. Java monitors are reentrant,
            // so this does not wait.
            synchronized(topicList_LRU)
            {
                topicList_LRU.put(dynamicKey, topicsHash);
                CacheUtil.addToCache("ALL_KB_TOPICS", topicList_LRU,tableNames);
            }
        }
        
        // The returned map is the cached instance itself, shared with every later caller for this
        // department.
        finalHash=(HashMap)topicList_LRU.get(dynamicKey);
        }
        logger.exiting("SolutionUtil", "getAllKBTopics", finalHash);
        return finalHash;
    }
   
    /**
     * Returns the top-level topics the session may see, as an ordered topic ID to name map, empty
     * when none may be seen. The visibility rule follows getTopicDataObject with two differences.
     * A requester's account comes from the customer record, with a sub-account mapped to its
     * parent account. Only "alltopics", not "-1", means every topic.
     */
    public LinkedHashMap getKBTopics(HttpServletRequest request) throws Exception
    {
        logger.entering("SolutionUtil", "getKBTopics");
        Long departmentID = sdUtil.getDepartmentID(request);
        System.out.println("departmentID is " + departmentID);
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("KB_Topics"));
        
        // Through the left join, a topic without a TopicHierarchy row has a null TOPICID on that
        // side. This condition keeps exactly those rows, which are the top-level topics.
        Criteria criteria = new Criteria(new Column("TopicHierarchy", "TOPICID"), null, QueryConstants.EQUAL);
        
        // Without a department, the query spans every department.
        if(departmentID != null)
        {
            criteria = criteria.and(new Criteria(new Column("KB_Topics", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        }
        
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[] {
            "TOPICID"}, new String[] {"TOPICID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        
        SortColumn sortCol = new SortColumn(new Column("KB_Topics", "TOPICNAME"), true);
        sqImpl.addSortColumn(sortCol);
        
        boolean isneedJoin = false;
        boolean viewsolutions = true;
        HttpSession session = request.getSession();
        String utype = (String)session.getAttribute("userType");
        String templateID=null;
        Long accId=new Long("0");
        if (utype != null && utype.equals("Technician"))
        {
        	isneedJoin = false;
        }
        else if (utype != null && utype.equals("Requester"))
        {
            Long uID = (Long)session.getAttribute("userID");
            Hashtable uht = CustomersUtil.getInstance().getCustomerNameForRequester(uID);
            accId = (Long)uht.get("CustomerID");
            Criteria suba = new Criteria(new Column("SubAccount","SUBACCOUNTID"),accId,QueryConstants.EQUAL);
            // A non-null result means the customer ID is a sub-account. The template is then
            // resolved for its PARENTACCOUNTID, so sub-accounts share the primary account's
            // topics.
            Long issubacc = (Long)dbUtils.getResultObject("SubAccount",suba,"SUBACCOUNTID");
            if(issubacc != null)
            {
            	logger.log(Level.INFO, "Entering if sub acc topic : ");
            	accId = (Long)dbUtils.getResultObject("SubAccount",suba,"PARENTACCOUNTID");
            	logger.log(Level.INFO, "primary accId : {0}", accId);
            }
            // A requester with no customer ID uses the setting for users without an account.
            if(accId != null)
    	    {
            	templateID = GetAccountTopicCheck(new Long(accId),departmentID);
    	    }
    	    else
    	    {
    	    	templateID = sdUtil.getSolutionViewDetails("UserWithoutAccount");
    	    }
        }
        else
        {
        	templateID = sdUtil.getSolutionViewForNLUser(request);
        }
        
        System.out.println("Template id "+templateID);
        
        if(!"Technician".equals(utype)) //For technician don't do anything 
        {
        	if(templateID!=null)
        	{
            	// Only "alltopics" skips the template join here. Any other value apart from
            	// "notopics" is parsed as a topic group ID further down.
            	if(templateID.equals ("alltopics")) //Default alltopic is show all topics, so normal flow must come          
                	isneedJoin = false;
            	else if(templateID.equals("notopics"))
                	viewsolutions = false;
            	else
                	isneedJoin = true;            		
        	}
        	else
        	{
        		viewsolutions=false;
        	}
        }
        
        if(isneedJoin)
        {
            Join join1 = new Join("KB_Topics","Topic_Root",new String[] {"TOPICID"},new String[]{"TOPICID"},Join.INNER_JOIN);
            Join join2 = new Join("Topic_Root","TopicGroup_Topics",new String[] {"ROOT"},new String[]{"TOPICID"},Join.INNER_JOIN);
            sqImpl.addJoin(join1);
            sqImpl.addJoin(join2);

    	        Criteria critTemplate = new Criteria(new Column("TopicGroup_Topics","TOPICGROUPID"), new Long(templateID), QueryConstants.EQUAL);
            criteria = criteria.and(critTemplate);
        }
         
        if(utype==null && "alltopics".equals(templateID)) {
            Long portalID=sdUtil.getPortalID(request);
            Long[] departmentIDs=sdUtil.getDepartmentIDsForPortal(portalID);
            Criteria depCrit=new Criteria(Column.getColumn("KB_Topics", "DEPARTMENTID"), departmentIDs, QueryConstants.IN);
            criteria=criteria.and(depCrit);
        }
        
        sqImpl.setCriteria(criteria);
        
        LinkedHashMap topicsHash = new LinkedHashMap();
        // getKeyValueMap adds the select columns and runs the query. The map stays empty when
        // topics are hidden.
        if(viewsolutions)
            topicsHash = getKeyValueMap("KB_Topics", sqImpl, "TOPICID", "TOPICNAME");
        logger.exiting("SolutionUtil", "getKBTopics", topicsHash);
        return topicsHash;
    }
    
    /**
     * Returns the direct children of a topic as topic ID to name, ordered by name. The inner join
     * on TopicHierarchy with PARENTID equal to the topic limits it to one level, and a leaf topic
     * yields an empty map. Each call is one query.
     */
    public LinkedHashMap getSubTopics(Long topicID) throws Exception
    {
        logger.entering("SolutionUtil", "getSubTopics", topicID);
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("KB_Topics"));
        
        Criteria topicCrit = new Criteria(new Column("TopicHierarchy", "PARENTID"), topicID, QueryConstants.EQUAL);
        sqImpl.setCriteria(topicCrit);
        
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[] {"TOPICID"}, new String[] {
            "TOPICID"}, Join.INNER_JOIN);
        sqImpl.addJoin(join);
        
        SortColumn sortCol = new SortColumn(new Column("KB_Topics", "TOPICNAME"), true);
        sqImpl.addSortColumn(sortCol);
        LinkedHashMap subTopicsHash = getKeyValueMap("KB_Topics", sqImpl, "TOPICID", 
                                                 "TOPICNAME");
        logger.exiting("SolutionUtil", "getSubTopics", subTopicsHash);
        return subTopicsHash;
    }
    
    
    /**
     * Flattens the trees under the given topics into one ordered map. Each listed topic is
     * followed depth-first by its descendants, with indented, URL-encoded labels. Every
     * getHierarchy call writes into the same topicHier and returns it, so after the loop subTopics
     * is that shared map; an empty input returns the fresh empty map.
     */
    public LinkedHashMap getAllTopicsWithHierarchy(LinkedHashMap topicsTreeMap) throws Exception
    {
        logger.entering("SolutionUtil", "getAllTopicsWithHierarchy", topicsTreeMap);
        LinkedHashMap subTopics = new LinkedHashMap();
        LinkedHashMap topicHier = new LinkedHashMap();
        
        Set topicsSet = topicsTreeMap.entrySet();
        Iterator topicsIt = topicsSet.iterator();
        while (topicsIt.hasNext())
        {
            Map.Entry entry = (Map.Entry) topicsIt.next();
            Long topicID = (Long) entry.getKey();
            logger.log(Level.FINEST, "getAllTopicsWithHierarchy : getKey : {0}", topicID);
            subTopics = getHierarchy(topicID, topicHier, 0, true);
        }
        logger.exiting("SolutionUtil", "getAllTopicsWithHierarchy", subTopics);
        return subTopics;
    }
    
    /**
     * Adds the topic, then recursively all its descendants, to topicHier in depth-first pre-order,
     * each one level deeper than its parent, and returns topicHier. Each visited topic costs a
     * name query and a child query. The recursion relies on TopicHierarchy being a tree. The
     * map-based get_Hierarchy below does the same walk without queries.
     */
    public LinkedHashMap getHierarchy(Long topicID, LinkedHashMap topicHier, int level, boolean isIndented) throws Exception
    {
        logger.entering("SolutionUtil", "getHierarchy", new Object[]{topicID,topicHier,new Integer(level)});
        
        Criteria criteria = new Criteria(new Column("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);        
        String str = (String)dbUtils.getResultObject("KB_Topics", criteria, "TOPICNAME");
        if(isIndented)
        {
        	// The label is the indentation, a bullet entity and the HTML-escaped name, all passed
        	// through URLEncoder. Characters such as &, ; and spaces therefore appear as %26, %3B
        	// and +.
        	topicHier.put(topicID, indentSubTopics(level)+URLEncoder.encode("&#8226;&nbsp;", "UTF-8")+URLEncoder.encode(StringUtil.escapeHtml(str), "UTF-8"));
        }
        else 
        {
            topicHier.put(topicID, str);
        }
        LinkedHashMap subTopicsHash = getSubTopics(topicID);
        logger.log(Level.FINEST, "subTopicsHash for the topicID : {0} is : {1} topicHier : {2} level : {3}", new Object[]{topicID,subTopicsHash,topicHier,new Integer(level)});
        Set subtopicsSet = subTopicsHash.entrySet();
        Iterator subtopicsIt = subtopicsSet.iterator();
        while (subtopicsIt.hasNext())
        {
            Map.Entry entry = (Map.Entry) subtopicsIt.next();
            Long subtopicID = (Long) entry.getKey();
            logger.log(Level.FINEST, "subTopics : getKey : {0}", subtopicID);
            getHierarchy(subtopicID, topicHier, level + 1, isIndented);
        }
        
        logger.exiting("SolutionUtil", "getHierarchy", topicHier);
        return topicHier;
    }
    
    /**
     * Prepends one URL-encoded group of three non-breaking space entities per level. Level 0 gives
     * an empty string; level 2 gives two groups.
     */
    public String indentSubTopics(int level) throws Exception
    {
        logger.entering("SolutionUtil", "indentSubTopics", new Integer(level));
        String indent = new String();
        for(int i=0; i<level; i++)
        {
        	indent = URLEncoder.encode("&nbsp;&nbsp;&nbsp;", "UTF-8") + indent;
        }
        logger.exiting("SolutionUtil","indentSubTopics",indent);        
        return indent;
    }   

    /**
     * Maps keyCol to valueCol for every row of the table in an already loaded DataObject. The map
     * is a LinkedHashMap, so row order is kept. For a repeated key, the later value replaces the
     * earlier one while the key keeps its first position.
     */
    public HashMap getKeyValueMap(String tableName, DataObject topicDO, String keyCol, String valueCol) throws Exception
    {
        logger.entering("SolutionUtil", "getKeyValueMap", new Object[]{tableName,topicDO,keyCol,valueCol});
        HashMap hash = new LinkedHashMap();

        int i=0;
        for(Iterator it = topicDO.getRows(tableName); it.hasNext();  )
        {
            Row row = (Row)it.next();
            if(row!=null)
            {
                hash.put(row.get(keyCol), row.get(valueCol));
            }
        }
        logger.exiting("SolutionUtil", "getKeyValueMap", hash);
        return hash;
    }

    /**
     * Same mapping as the DataObject overload, but it runs the query first. It adds a "*" select
     * column to the caller's query object itself, so the query passed in is changed by this call.
     */
    public LinkedHashMap getKeyValueMap(String tableName, SelectQuery sqImpl, String keyCol,
                                String valueCol)throws Exception
    {
        logger.entering("SolutionUtil", "getKeyValueMap", new Object[]{tableName,sqImpl,keyCol,valueCol});
        LinkedHashMap hash = new LinkedHashMap();
        SelectQuery sq = sqImpl;
        sq.addSelectColumn(new Column(null, "*"));

        DataObject topicDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.FINEST, "Topic DO is {0}", topicDO);
        
        int i=0;
        for(Iterator it = topicDO.getRows(tableName); it.hasNext();  )
        {
            Row row = (Row)it.next();
            if(row!=null)
            {
                hash.put(row.get(keyCol), row.get(valueCol));
            }
        }
        logger.exiting("SolutionUtil", "getKeyValueMap", hash);
        return hash; 
    }
    
    /**
     * Turns an ID to name map into CommonListForm beans, with the ID as a string. The list is
     * stored on the request under arrayName only when at least one entry exists, so an empty map
     * leaves the attribute unset. Values must be Strings or the cast fails.
     */
    public void getAsArrayList(LinkedHashMap treeMap, HttpServletRequest request, String arrayName)
    {
        logger.entering("SolutionUtil", "getAsArrayList", new Object[]{treeMap,request,arrayName});
      ArrayList arrayList = new ArrayList();
      Set treeSet = treeMap.entrySet();
      Iterator treeIt = treeSet.iterator();
      while(treeIt.hasNext())
      {
        Map.Entry entry = (Map.Entry)treeIt.next();
        Object id = entry.getKey();
        String str = (String)entry.getValue();
        CommonListForm f = new CommonListForm();
        f.setName(str);
        f.setId(id.toString());            
        arrayList.add(f);
      }
      if(arrayList.size() > 0)
      {
       request.setAttribute(arrayName , arrayList);  
      }
      logger.exiting("SolutionUtil", "getAsArrayList"); 
    }
    
    /**
     * Single-column lookup of TOPICNAME. getHierarchy(HttpServletRequest, Long) calls it once per
     * ancestor.
     */
    public String getTopicName(Long topicID) throws Exception
    {
        Criteria criteria = new Criteria(new Column("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
        String topicName = (String)dbUtils.getResultObject("KB_Topics", criteria, "TOPICNAME");        
        logger.log(Level.FINEST, "topicID : {0} topicName : {1}", new Object[]{topicID,topicName});
        return topicName;        
    }
    
    /**
     * Counts a topic's solutions by loading all its Solution rows. A size of -1 is turned into 0,
     * so a topic without solutions reports zero.
     */
    public int getSolutionCount(Long topicID) throws Exception
    {
        Criteria topicCrit = new Criteria(new Column("Solution", "TOPICID"), topicID, QueryConstants.EQUAL);
        DataObject solutionDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Solution", topicCrit);
        int count = solutionDO.size("Solution");
        if(count == -1)
        {
            count = 0;
        }
        logger.log(Level.FINEST, "No. of Solutions available under the topicID : {0} is {1}", new Object[]{topicID,new Integer(count)});        
        return count;
    }
    
    /**
     * Returns the topic and its descendants with plain, unindented names, the topic itself first
     * at level 0.
     */
    public LinkedHashMap getSubTopicsWithHierarchy(Long topicID) throws Exception
    {
        logger.entering("SolutionUtil", "getSubTopicsWithHierarchy", topicID);
        LinkedHashMap subTopics = new LinkedHashMap();
        LinkedHashMap topicHier = new LinkedHashMap();
        subTopics = getHierarchy(topicID, topicHier, 0, false);
        logger.exiting("SolutionUtil", "getAllTopicsWithHierarchy", subTopics);
        return subTopics;
    }
    
//******************** From Action ******************************************
    
    public DataObject addKB(Long userId, HttpServletRequest request, String type, Long departmentID) throws Exception
    {
      // Entry point for creation from the UI. The JSON in the "items" parameter is flattened by
      // getSolMapFromJson, and the caller's user, department and type are added under the keys the
      // map-based addKB reads. The work is then delegated to that method.
      String items = request.getParameter("items");
      logger.log(Level.INFO, "items ::: " + items);
      JSONObject jsonObject = new JSONObject(items);
      HashMap solHash = getSolMapFromJson(jsonObject);
      solHash.put("userID", userId);
      solHash.put("departmentID", departmentID);
      solHash.put("type", type);
      return addKB(request, solHash);
    }
    
    /**
     * Flattens a JSON object into a map, keeping only String values and arrays. Each array element
     * must be an object and becomes a nested map. For {"TITLE":"T","attachments":[{"Attach":"a"}]}
     * the result is {TITLE=T, attachments=[{Attach=a}]}; numbers, booleans, nulls and nested
     * objects are dropped. Any JSON error is rethrown as RuntimeException.
     */
    public HashMap getSolMapFromJson(JSONObject solJson)
    {
    	HashMap solMap = new HashMap();
    	try
		{
			Iterator i1 = solJson.keys();
			while ( i1.hasNext() )
			{
				String catId = (String) i1.next();
				Object obj = solJson.get(catId);
				if(obj instanceof String)
				{
					solMap.put(catId, obj.toString());
				}
				else if(obj instanceof JSONArray)
				{
					JSONArray jsonArr = (JSONArray) obj;
					ArrayList detailsList = new ArrayList();
					for(int i = 0; i < jsonArr.length(); i++)
					{
						HashMap cMap = getSolMapFromJson(jsonArr.getJSONObject(i));
						detailsList.add(cMap);
					}
					solMap.put(catId, detailsList);
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    	return solMap;
    }
    
    public DataObject addKB(HttpServletRequest request, HashMap solHash) throws Exception
    {
        logger.entering("SolutionAction", "addKB");
        //This will be real creator if adding through import, or login user when created in the application.
        Long userId = solHash.get("CREATOR") != null ? (Long) solHash.get("CREATOR") : (Long) solHash.get("userID"); 
        Long departmentID = (Long) solHash.get("departmentID");
        String type = (String) solHash.get("type");
        // The "memo" value selects the mode. "XLS Import" and "API" let the map supply the status,
        // the created and updated times and the last updater. Other modes use the current time and
        // the creating user.
        String mode = (String)solHash.get("memo");
        String notify = (String)solHash.get("notify");
        
        String title = (String) solHash.get("TITLE");
        logger.log(Level.FINEST, "title : {0}", title);
        String description =(String) solHash.get("DESCRIPTION");
        logger.log(Level.FINEST, "description : {0}", description);
        // Description HTML goes through getCleanHTML before it is stored.
        if(description != null)
        {
			description = StringUtil.getInstance().getCleanHTML(description);            
        }
        // TOPICID is required as a numeric string. A missing or non-numeric value makes new Long
        // throw NumberFormatException before anything is written.
        Long topicID = new Long((String)solHash.get("TOPICID"));
        logger.log(Level.FINEST, "topicID : {0}", topicID);
        String isPublic = (String) solHash.get("ISPUBLIC");
        logger.log(Level.INFO, "isPublic : {0}", isPublic);
        String keywords = (String) solHash.get("KEYWORDS");
        logger.log(Level.FINEST, "keywords : {0}", keywords);
        String relatedSolutions = (String)solHash.get("RELATEDSOLUTIONIDS");
        
        // New solutions start UnApproved unless an import or API caller passes a STATUSID, which
        // must then be a Long.
        Long statusId=getSolutionStatusId("UnApproved");
        if(("XLS Import".equals(mode) || "API".equals(mode)) && solHash.get("STATUSID") != null)
        {
        	  statusId = (Long)solHash.get("STATUSID");     
        }

        DataObject kbDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row kbRow = new Row("Solution");
        kbRow.set("TITLE", title);
        kbRow.set("DESCRIPTION", description);
        kbRow.set("TOPICID", topicID);
        kbDO.set("Solution", "STATUSID", statusId);
        kbRow.set("STATUSID", statusId);
        // Only the exact type "WORKAROUND" stores WorkAround. Every other value, null included, is
        // stored as Solution.
        if(type!=null && "WORKAROUND".equals(type))
        {
            kbRow.set("SOLUTIONTYPE", "WorkAround");        
        }
        else
        {
            kbRow.set("SOLUTIONTYPE", "Solution");        
        }
        
        // One timestamp is reused for the created and updated times and for the expiry check, so
        // they agree to the millisecond.
        Long currentTime = new Long(System.currentTimeMillis());
        
        kbDO.addRow(kbRow);

        Row kbInfoRow = new Row("SolutionInfo");
        // The key read from the Solution row before it is stored is copied into each child row,
        // linking them inside the same DataObject. The stored ID is read back from the result of
        // add further down.
        kbInfoRow.set("SOLUTIONID", kbRow.get("SOLUTIONID"));
        // In import and API modes the times come from the map as Longs, and a missing entry is
        // stored as null.
        if("XLS Import".equals(mode) || "API".equals(mode))
        {
            kbInfoRow.set("CREATEDTIME", (Long)solHash.get("CREATEDTIME"));
            kbInfoRow.set("LASTUPDATEDTIME", (Long)solHash.get("LASTUPDATEDTIME"));        	
        }
        else
        {
            kbInfoRow.set("CREATEDTIME", currentTime);
            kbInfoRow.set("LASTUPDATEDTIME", currentTime);        	
        }
            
        // ISPUBLIC is set only for the string "true"; any other value leaves the column unset on
        // the new row.
        if(isPublic!=null && "true".equals(isPublic))
        {
            kbInfoRow.set("ISPUBLIC", true);        	
        }
        kbDO.addRow(kbInfoRow);

        Row kbCreateRow = new Row("SolutionCreationInfo");
        kbCreateRow.set("SOLUTIONID", kbRow.get("SOLUTIONID"));
        kbCreateRow.set("CREATEDBY", userId);
        kbDO.addRow(kbCreateRow);
        
        Row kbUpdateRow = new Row("SolutionUpdationInfo");
        kbUpdateRow.set("SOLUTIONID", kbRow.get("SOLUTIONID"));
        if("XLS Import".equals(mode) || "API".equals(mode))
        {
            kbUpdateRow.set("LASTUPDATEDBY", (Long)solHash.get("LASTUPDATOR"));        	
        }
        else
        {
            kbUpdateRow.set("LASTUPDATEDBY", userId);        	
        }        
        
        kbDO.addRow(kbUpdateRow);
        
        // The whole keyword string is stored, trimmed, as one Solution_Keywords row rather than
        // one row per keyword.
        if(keywords!=null)
        {
        	Row keyRow = new Row("Solution_Keywords");
        	keyRow.set("SOLUTIONID", kbRow.get("SOLUTIONID"));
        	keyRow.set("KEYWORD", keywords.trim());
        	kbDO.addRow(keyRow);        	
        }
        
        String expire = (String)solHash.get("EXPIRE");
      	//No SolExpireInfo row is needed for solutions that never expire.
      	if("ondate".equals(expire))
      	{
      		//OnDate check done for letting the users to save dates without giving time.
        	String expirydate = (String)solHash.get("EXPIREDATE");
        	// 0 is the no-expiry value. EXPIREDATEINLONG, already in milliseconds, takes
        	// precedence over the EXPIREDATE text.
        	Long date=0l;
        	if(solHash.get("EXPIREDATEINLONG") != null)
        	{
        	   date = (Long) solHash.get("EXPIREDATEINLONG");
        	}
        	else if(expirydate!=null)
        	{
        	  //First try with time, if fails try without time
        	    expirydate = expirydate + ", 23:59:59";
        	    // The text gets ", 23:59:59" appended so the solution expires at the end of the
        	    // given day. It is parsed as day, month name, year first, and as month name, day,
        	    // year if that throws.
        	    try{
        		date = new Long(sdUtil.dateInLong(expirydate , "dd MMM yyyy, HH:mm:ss"));
        	    }
        	    catch(Exception e)
        	    {
        		date = new Long(sdUtil.dateInLong(expirydate , "MMM dd yyyy, HH:mm:ss"));
        	    }
        	}
        	        	
        	Row expRow = new Row("SolExpireInfo");
        	expRow.set("SOLUTIONID", kbRow.get("SOLUTIONID"));
        	expRow.set("EXPIREDATE", date);
        	// A date that has already been reached marks the solution expired at creation.
        	if(date!=null && date>0l && date<=currentTime)
        	{
        	    kbDO.set("Solution", "ISEXPIRED", true);
        	}
        	// NOTIFYBEFORE is a day count as text, and NOTIFYUSERS is a comma-separated list of
        	// user IDs. One EscalateToMediator row is added, and its ESCALATETOID is shared by one
        	// EscalateToN row per user and by the expiry row. A non-numeric user ID makes new Long
        	// throw.
        	String notifydays = (String)solHash.get("NOTIFYBEFORE");
        	if(notifydays!=null && !"".equals(notifydays))        	    
        	{
        	    expRow.set("NOTIFYBEFORE", new Long(notifydays));
        	    String notifyUsers = (String)solHash.get("NOTIFYUSERS");
        	    Vector notifyList = new Vector();
        	    notifyList = StringUtil.getInstance().makeVector(notifyUsers, ",");
        	    if(notifyList.size()>0)
        	    {
        	    	Row escmedrow = new Row("EscalateToMediator");
        	        kbDO.addRow(escmedrow);
        	        Object escID = escmedrow.get("ESCALATETOID");
        	        int userSize = notifyList.size();
        	        for (int j = 0; j < userSize; j++)
        	        {
        	          Row escalateToNRow = new Row("EscalateToN");
        	          escalateToNRow.set("ESCALATETOID",escID);
        	          escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
        	          kbDO.addRow(escalateToNRow);        	        	
        	        }
        	        expRow.set("ESCALATETOID",escID);
        	    }
        	}
        	kbDO.addRow(expRow); 
        	
      	}
      	
      	// UDF values are read from the same map, but only when the department defines
      	// Solution_Fields. insertUDFProps returns the DataObject to use from here on, so kbDO is
      	// reassigned.
      	Vector udfVector = sdUtil.getUserDefinedFields("Solution_Fields",departmentID);
        if(udfVector.size() > 0)
        {
            UDFForm f = new UDFForm();
            f.setUdfMap(solHash);
            kbDO = sdUtil.insertUDFProps(f,kbDO,kbRow.get("SOLUTIONID"),udfVector,"Solution_Fields",true);
        }

      	// The "Created" history row joins the same add and is timestamped with the stored
      	// CREATEDTIME.
      	addSolutionHistoryRow(kbDO, kbRow.get("SOLUTIONID"), userId, statusId, "", "Created", (Long)kbInfoRow.get("CREATEDTIME"));
        // All rows built above are persisted by this single add. The returned DataObject holds the
        // stored rows and the generated keys.
        DataObject kbAdded = ResourcesUtil.getInstance().add(kbDO);          
        kbRow = kbAdded.getFirstRow("Solution");
        Long solutionId=(Long)kbRow.get("SOLUTIONID");
        String desc=(String)kbRow.get("DESCRIPTION");
        //If there are inline images, then move the images and update the URLs
        if(request != null)
        {
        // Both attributes are set on the request just before updateImageURLInData is called with
        // the real solution ID, which only exists after the add.
        request.setAttribute("INLINEIMAGES", (String)solHash.get("INLINEIMAGES"));
        request.setAttribute("MOD_IND", "Solution");        
        desc=WorkOrderUtil.getInstance().updateImageURLInData(request,desc,solutionId);
        kbRow.set("DESCRIPTION", desc);
        kbAdded.updateRow(kbRow);
        //Row kbRow returns a copy of rows stored,therefore update needs to be done
        ResourcesUtil.getInstance().update(kbAdded);
        }
        // Only the first attachments entry is read. Its Attach and AttSize strings are passed to
        // AttachmentUtil along with the current time.
        ArrayList attArr = (ArrayList)solHash.get("attachments");
        if(attArr != null && attArr.size() > 0)
        {
            HashMap attMap=(HashMap)attArr.get(0);
            String attachments=(String)attMap.get("Attach");
            String attSize=(String)attMap.get("AttSize");
            if(attachments!=null && !attachments.equals(""))
            {
                //Add attachments 
                AttachmentUtil aUtil=AttachmentUtil.getInstance();
                Long solId=(Long)kbRow.get("SOLUTIONID");
                aUtil.addAttachments(attachments, attSize,"Solutions", userId,solutionId,System.currentTimeMillis());	
            }	            
        }
        
        // Links the solutions listed in RELATEDSOLUTIONIDS. A new solution has no earlier group,
        // hence the null.
        updateRelatedSolutions(solutionId,null,relatedSolutions );
        
        // Notifications go out unless notify is exactly "false"; a missing value sends them.
        if(!"false".equals(notify)){
        	 notifyOnSolution(solutionId, null, "NotifyAdd_UpdateSolution",departmentID);        	
        }
        
        String status = (String)solHash.get("STATUS");
        // A requested approval is honoured only when the user holds SolutionsApprove. Otherwise
        // the solution keeps the status chosen above.
        status = "Approve".equalsIgnoreCase(status)  && (SDAuthorizationUtil.getInstance().isUserPermitted(request, "SolutionsApprove"))?"Approve":"UnApproved";
        // Approval is a second update after creation. It is followed by an Approved history row
        // with the localized comment and by the extra approved-solution notification.
        if("Approve".equals(status))
        {
            statusId=getSolutionStatusId("Approved");
            kbRow = kbAdded.getFirstRow("Solution");
            kbRow.set("STATUSID", statusId);
            kbAdded.updateRow(kbRow);
            ResourcesUtil.getInstance().update(kbAdded);
            SDResourceBundle bnd = new SDResourceBundle(request);
            String comments = bnd.getString("sdp.purchase.status.approved");
            addSolutionHistory(solutionId, userId, statusId, comments, bnd.getString("sdp.purchase.status.approved"));
            if(!"false".equals(notify)){
            	notifyOnSolution(solutionId, null, "Notify_NewApprovedSolution",departmentID);       
            }
        }
        // Queues the search-index add last, after all updates.
        sdUtil.enterIndexDetails("Solution", "Solution", "Add", solutionId, departmentID);
        logger.exiting("SolutionAction", "addKB", kbAdded);
        return kbAdded;
    }
    
    public DataObject saveKB(Long solutionID, Long userId, HttpServletRequest request) throws Exception
    {
      // Entry point for edits from the UI. It flattens the "items" JSON and adds the solution ID,
      // the user and the request's department under the keys the map-based saveKB reads.
      String items = request.getParameter("items");
      JSONObject  jsonObject =  new JSONObject(items);
      HashMap solHash = getSolMapFromJson(jsonObject);
      solHash.put("solutionID", solutionID);
      solHash.put("userID", userId);
      Long departmentID = sdUtil.getDepartmentID(request);
      solHash.put("departmentID", departmentID);
      return saveKB(solHash, request);
    }
    
    /**
     * Applies an edit to an existing solution. Its related rows are loaded, changed in memory and
     * persisted with one update; attachments, related-solution links, notifications and reindexing
     * follow. An empty title, description or topic keeps the stored value, while status, keywords
     * and expiry are rebuilt from the map. A solution that does not exist raises
     * ServiceDeskException with the ER_NO_DATA_EXISTS code.
     */
    public DataObject saveKB(HashMap solHash, HttpServletRequest request) throws Exception
    {
    	SDResourceBundle bnd = new SDResourceBundle(request);
        logger.entering("SolutionAction", "saveKB");
        String mode = (String)solHash.get("memo");
        Long solutionID= (Long) solHash.get("solutionID");
        Long userId=(Long) solHash.get("userID");
        Long departmentID = (Long) solHash.get("departmentID");

        String title = (String) solHash.get("TITLE");
        logger.log(Level.FINEST, "title : {0}", title);
        String description =(String) solHash.get("DESCRIPTION");
        logger.log(Level.FINEST, "description : {0}", description);
        // The description is cleaned and its inline image URLs are rewritten before saving,
        // because the solution ID is already known here. addKB has to do this after its add.
        if(description != null)
        {
        	description =  StringUtil.getInstance().removeMSHtmlComment(description);
            request.setAttribute("INLINEIMAGES", (String)solHash.get("INLINEIMAGES"));
            request.setAttribute("MOD_IND", "Solution");
            description=WorkOrderUtil.getInstance().updateImageURLInData(request,description,solutionID);
        }
        // TOPICID is optional on edit; when present, it must be a numeric string.
        Long topicID = solHash.get("TOPICID") != null ? new Long((String)solHash.get("TOPICID")): null;
        logger.log(Level.FINEST, "topicID : {0}", topicID);
        String isPublic = (String) solHash.get("ISPUBLIC");
        logger.log(Level.FINEST, "isPublic : {0}", isPublic);
        String  keywords = (String) solHash.get("KEYWORDS");
        logger.log(Level.FINEST, "keywords : {0}", keywords);
        String relatedSolutions = (String)solHash.get("RELATEDSOLUTIONIDS");
        Long relatedSolID = null;
        
        // Stays 0 unless the loaded data has SolutionInfo. The stored creation time is the
        // timestamp passed to addAttachments.
        Long solCreateTime = 0L;
        Long old_status = null;
        Long currentTime = new Long(System.currentTimeMillis());        
        Row row = new Row("Solution");
        row.set("SOLUTIONID", solutionID);
        // getForPersonality loads the Solution row together with its related tables. SolutionInfo,
        // SolutionUpdationInfo, keyword and expiry rows can then be edited in one DataObject.
        DataObject kbDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SolutionInfo", row);
        if(kbDO.isEmpty())
        {
            ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
            sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        Long statusId=null;
        // API callers may pass STATUSID and otherwise get UnApproved. UI edits become Approved
        // only when "Approve" is requested and the user holds SolutionsApprove, so any other UI
        // edit returns the solution to UnApproved.
        if("API".equals(mode))
        {
        	statusId = solHash.get("STATUSID") !=null ? (Long)solHash.get("STATUSID"):getSolutionStatusId("UnApproved");
        }
        else
        {
            String status = (String)solHash.get("STATUS");
            status = "Approve".equalsIgnoreCase(status)  && (SDAuthorizationUtil.getInstance().isUserPermitted(request, "SolutionsApprove"))?"Approve":"UnApproved";
            statusId = getSolutionStatusId("UnApproved");
            if("Approve".equalsIgnoreCase(status))
            {
                statusId = getSolutionStatusId("Approved");
            }        	
        }
        if (kbDO.containsTable("Solution"))
        {
            if (title != null && !"".equals(title))
            {
                kbDO.set("Solution", "TITLE", title);
            }
            
            if (description != null && !"".equals(description))
            {
                kbDO.set("Solution", "DESCRIPTION", description);
            }
            if (topicID != null)
            {
                kbDO.set("Solution", "TOPICID", topicID);
            }
            old_status = (Long)kbDO.getFirstValue("Solution", "STATUSID");
            kbDO.set("Solution", "STATUSID", statusId);
        }
        if (kbDO.containsTable("SolutionInfo"))
        {
            solCreateTime = (Long)kbDO.getFirstValue("SolutionInfo", "CREATEDTIME");
            kbDO.set("SolutionInfo", "LASTUPDATEDTIME", currentTime);
            // ISPUBLIC has three outcomes: "true" sets it, "false" clears it, and any other value,
            // null included, leaves it unchanged.
            if (isPublic != null && "true".equals(isPublic)){
                kbDO.set("SolutionInfo", "ISPUBLIC", Boolean.TRUE);            	
            }
            else if (isPublic != null && "false".equals(isPublic))	{
                kbDO.set("SolutionInfo", "ISPUBLIC", Boolean.FALSE);            	
            }
            
            // The previous group ID is kept so that updateRelatedSolutions can clear the old group
            // as well as this solution's own.
            relatedSolID =(Long)kbDO.getFirstValue("SolutionInfo", "RELATEDSOLUTIONID");            
        }
        
        // A solution may lack an updater row, so one is created when it is missing.
        if (kbDO.containsTable("SolutionUpdationInfo"))
        {
        	kbDO.set("SolutionUpdationInfo", "LASTUPDATEDBY", userId);
        }
        else
        {
        	Row updationRow = new Row("SolutionUpdationInfo");
        	updationRow.set("SOLUTIONID", solutionID);
        	updationRow.set("LASTUPDATEDBY", userId);
        	kbDO.addRow(updationRow);
        }

        keywords = keywords!=null ? keywords.trim(): keywords;
        // UI edits always drop the stored keywords, so a blank field clears them. API edits drop
        // them only when new non-empty keywords are given.
        if(!"API".equals(mode) || ("API".equals(mode) && keywords!=null && !keywords.equals("")))
        {
        	if(kbDO.containsTable("Solution_Keywords"))
        	{
        		Criteria crit = new Criteria(new Column("Solution_Keywords","SOLUTIONID"),solutionID,QueryConstants.EQUAL);
        		kbDO.deleteRows("Solution_Keywords",crit);        		
        	}
        }
        
    	if(keywords!=null && !keywords.equals("")){
    		Row keyRow = new Row("Solution_Keywords");
    		keyRow.set("SOLUTIONID", solutionID);
    		keyRow.set("KEYWORD", keywords.trim());
    		kbDO.addRow(keyRow);        	
    	}
    	String expire = (String)solHash.get("EXPIRE");
    	// In API mode EXPIRE is used as passed, possibly null. In the UI, anything other than
    	// "ondate" becomes "never".
    	if("API".equals(mode) || "ondate".equals(expire))
    	{
    		//In case of API, user may not pass expire date, but may update other values, so handle that scenario
    		//never condition is set for all the other scenarios.That is fine as expire date=0 for such scenarios.
    	}
    	else
    	{
    		//never
    		expire="never";
    	}
    	// A null EXPIRE, which is possible only in API mode, leaves the stored expiry untouched.
    	if(expire!=null)
    	{ 
    	      // The stored expiry row is deleted and, for "ondate", rebuilt from the map.
    	      if(kbDO.containsTable("SolExpireInfo")){
            	Criteria crit = new Criteria(new Column("SolExpireInfo","SOLUTIONID"),solutionID,QueryConstants.EQUAL);
            	kbDO.deleteRows("SolExpireInfo",crit);        		
    	      }
    	      if("ondate".equals(expire))
    	      {
    	    	  	String expirydate = (String)solHash.get("EXPIREDATE");
            	    Long date=0l;
                	if(solHash.get("EXPIREDATEINLONG") != null)
                	{
                	   date = (Long) solHash.get("EXPIREDATEINLONG");
                	}
                	else if(expirydate!=null)
                	{
                	  //First try with time, if fails try without time
                	    expirydate = expirydate + ", 23:59:59";
                	    try{
                		date = new Long(sdUtil.dateInLong(expirydate , "dd MMM yyyy, HH:mm:ss"));
                	    }
                	    catch(Exception e)
                	    {
                		date = new Long(sdUtil.dateInLong(expirydate , "MMM dd yyyy, HH:mm:ss"));
                	    }
                	}
            	        	
            	    Row expRow = new Row("SolExpireInfo");
	            	expRow.set("SOLUTIONID", solutionID);
	            	//a date of 0 means the solution never expires
	            	expRow.set("EXPIREDATE", date);
	            	//normally expire is set based on expiry date. If current time, mark it immediately as isExpired
	            	if(date!=null && date>0l){
		            	// A positive date sets ISEXPIRED either way from the comparison with now;
		            	// a 0 date leaves the flag unchanged.
		            	if(date<=currentTime)
		            	{
		            	    kbDO.set("Solution", "ISEXPIRED", true);
		            	}
		            	else
		            	{//this is to ensure if existing is already expired in previous edits is set to back in update too
			            	  kbDO.set("Solution", "ISEXPIRED", false);
			            }	            	
	            	}
	            	
	            	String notifydays = (String)solHash.get("NOTIFYBEFORE");
	            	if(notifydays!=null && !"".equals(notifydays))        	    
	            	{  
	            	    expRow.set("NOTIFYBEFORE", new Long(notifydays));
	            	    String notifyUsers = (String)solHash.get("NOTIFYUSERS");
	            	    Vector notifyList = new Vector();
	            	    notifyList = StringUtil.getInstance().makeVector(notifyUsers, ",");
	            	    if(notifyList.size()>0)
	            	    {
	            	    	Row escmedrow = new Row("EscalateToMediator");
	            	        kbDO.addRow(escmedrow);
	            	        Object escID = escmedrow.get("ESCALATETOID");
	            	        int userSize = notifyList.size();
	            	        for (int j = 0; j < userSize; j++)
	            	        {
	            	          Row escalateToNRow = new Row("EscalateToN");
	            	          escalateToNRow.set("ESCALATETOID",escID);
	            	          escalateToNRow.set("USERID", new Long((String)notifyList.get(j)));
	            	          kbDO.addRow(escalateToNRow);        	        	
	            	        }
	            	        expRow.set("ESCALATETOID",escID);
	            	    }
	            	    // delta is the number of whole days since the expiry date, zero or
	            	    // negative while that date is not a full day past. With an expiry 10 days
	            	    // ago and NOTIFYBEFORE "3", delta is 10, which exceeds 3, so ISESCALATED
	            	    // is set to false. A future date never exceeds a non-negative day count.
	            	    if(date!=null && date>0l){
		            	    Long delta = (currentTime-date);
		            	    delta = delta/(24*60*60*1000);
		            	    if(delta>Long.parseLong(notifydays))
		            	    	expRow.set("ISESCALATED", false);	            	    	
	            	    }
	            	}
	            	kbDO.addRow(expRow);        	
    	      }
    	      else
    	      {

		    	  // "never" clears the flag. Because the old expiry row was deleted above and no
		    	  // new one is added, the expiry is removed.
		    	  kbDO.set("Solution", "ISEXPIRED", false);
    	      }
    	}
    	else if("API".equals(mode) && solHash.get("NOTIFYBEFORE") != null)//update notification days alone
    	{
    		// An API call without EXPIRE but with NOTIFYBEFORE changes only the day count on the
    		// existing expiry row, and does nothing when there is no such row.
    		Row r = kbDO.getRow("SolExpireInfo");
    		String notifydays = (String)solHash.get("NOTIFYBEFORE");
        	if(notifydays!=null && !"".equals(notifydays))  
        	{
        		if(r != null)
        		{
	        		r.set("NOTIFYBEFORE", new Long(notifydays));	            	    
	        		kbDO.updateRow(r);
        		}
        	}
    	}
        Vector udfVector = sdUtil.getUserDefinedFields("Solution_Fields",departmentID);
        if(udfVector.size() > 0)
        {
            UDFForm f = new UDFForm();
            f.setUdfMap(solHash);
            kbDO = sdUtil.insertUDFProps(f,kbDO,solutionID,udfVector,"Solution_Fields",false);
        }
        String reason = (String)solHash.get("REASON");
        reason = reason != null ? reason :"";
        Long time = (Long) System.currentTimeMillis();
    	// An "Edited" row is recorded with the UnApproved status ID whatever the new status is. An
    	// approved edit adds an "Approved" row one millisecond later, so the two rows get distinct
    	// UPDATEDTIME keys in the history map built by getCommentHistoryDetails.
    	kbDO = addSolutionHistoryRow(kbDO, solutionID, userId, getSolutionStatusId("UnApproved"), reason, "Edited", time);
    	if(statusId.equals(getSolutionStatusId("Approved")))
    	{
        	kbDO = addSolutionHistoryRow(kbDO, solutionID, userId, statusId, "", "Approved", time+1L);    		
    	}
        // One update persists every change collected in kbDO.
        DataObject kbUpdated = ResourcesUtil.getInstance().update(kbDO);  
        ArrayList attArr = (ArrayList)solHash.get("attachments");
        if(attArr != null && attArr.size() > 0) 
        {
            HashMap attMap=(HashMap)attArr.get(0);
            String attachments=(String)attMap.get("Attach");
            String attSize=(String)attMap.get("AttSize");
            if(attachments!=null && !attachments.equals(""))
            {
                //Add attachments
    	        kbDO.set("Solution","ATTACHMENTS",true);
                 AttachmentUtil.getInstance().addAttachments(attachments, attSize,"Solutions", userId,solutionID,solCreateTime);
            }
        }
        // Relinks using the group ID read before the edit. The update notification is then sent
        // without checking a notify flag, unlike in addKB.
        updateRelatedSolutions(solutionID,relatedSolID,relatedSolutions );
        notifyOnSolution(solutionID, null, "NotifyAdd_UpdateSolution",departmentID);
        if(statusId.equals(getSolutionStatusId("Approved"))){
        	notifyOnSolution(solutionID, null,"Notify_NewApprovedSolution",departmentID);	        
        }
        sdUtil.enterIndexDetails("Solution", "Solution", "Update", solutionID, departmentID);
        return kbUpdated;
    }

    //Clears the previous related-solution links and links the given solutions to this one
    public void updateRelatedSolutions(Long solutionID, Long relatedSolID, String relatedSolIDs) throws Exception
    {
    	// Related solutions share one group value in SolutionInfo.RELATEDSOLUTIONID: the ID of the
    	// solution the links were saved from. Every row in this solution's group, and in the group
    	// it previously belonged to, is first set to null. For solution 5 saved with "8,9",
    	// solutions 8, 9 and 5 then all get RELATEDSOLUTIONID 5.
    	Criteria c1 = new Criteria(Column.getColumn("SolutionInfo", "RELATEDSOLUTIONID"), solutionID, QueryConstants.EQUAL);
    	if(relatedSolID!=null && !relatedSolID.equals(solutionID)){
    		Criteria c2 = new Criteria(Column.getColumn("SolutionInfo", "RELATEDSOLUTIONID"), relatedSolID, QueryConstants.EQUAL);
    		c1 = c1.or(c2);
    	}
    	dbUtils.updateColumnStatus("SolutionInfo", "RELATEDSOLUTIONID", null, c1);
    	// A null or empty list leaves the solution with no related links.
    	if(relatedSolIDs!=null && !relatedSolIDs.equals(""))
    	{
    		String[] relIDs = relatedSolIDs.split(",");
    		int length = relIDs.length;
    		if(length>0)
    		{
    			// The array grows by one so the solution itself joins its group, which is how
    			// getRelatedSolDO finds the members from this side.
    			relIDs = java.util.Arrays.copyOf(relIDs, length + 1);
    			relIDs[length] = solutionID.toString();
    			Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), relIDs, QueryConstants.IN);
    			dbUtils.updateColumnStatus("SolutionInfo", "RELATEDSOLUTIONID", solutionID, crit);
    		}
    	}
    }

//************************** UI JSON Methods *************************************//
    
    public JSONObject getKB(Long solutionID, String mode, Long userID) throws Exception //userID for timezone
    {
        // Loads the solution with the joins needed for the mode and returns its JSON, with the
        // description kept as HTML. A missing solution raises ServiceDeskException with the
        // ER_NO_DATA_EXISTS code.
        logger.entering("SolutionAction", "getKB", solutionID);
        DataObject kbDO = getSolutionDataObject(solutionID, mode);
        logger.log(Level.FINEST, "SolutionInfo : {0}", kbDO);
        if(kbDO.isEmpty())
        {
            ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
            sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        
        return getSolutionJson(solutionID, kbDO, mode, userID, true);
    }
    
    /**
     * Builds the solution JSON, reading tables by the lower-case aliases solution, kb_topics,
     * sol_status, sol_info, sol_crinfo, sol_keywords and sol_expire, plus the Creator and Updater
     * user aliases. Mode "edit" leaves out the status, counters, creator and updater. Mode "API"
     * leaves out internal IDs, the expire and notify fields, attachments and related solutions.
     * Any other mode returns everything.
     */
    public JSONObject getSolutionJson(Long solutionID, DataObject kbDO, String mode, Long userID, boolean htmlFormat) throws Exception {
    JSONObject kbContents = new JSONObject();
    Long updatedTime=null;
    
    kbContents.put("solutionID",solutionID);
    if (kbDO.containsTable("solution"))
    {
        String title = (String)kbDO.getFirstValue("solution", "TITLE");
        if (title != null)
        {
           kbContents.put("title", title);            
        }
        String description =  (String)kbDO.getFirstValue("solution", "DESCRIPTION");
        if (description != null)
        {
        	// With htmlFormat false, the description is reduced to text by getText.
        	description = htmlFormat ? description : ServiceDeskUtil.getInstance().getText(description);
            kbContents.put("description",  description);            
        }            
    }

    if (kbDO.containsTable("kb_topics"))
    {
        Long topicID = (Long)kbDO.getFirstValue("kb_topics", "TOPICID");
        String topicName = (String)kbDO.getFirstValue("kb_topics", "TOPICNAME");
        if(!"API".equals(mode))
        {
        	kbContents.put("topicID",topicID);
        	kbContents.put("departmentID", ((Long)kbDO.getFirstValue("kb_topics", "DEPARTMENTID")));
        }
        	kbContents.put("topicName",topicName);
        
    }
    
    if(kbDO.containsTable("sol_status") && !"edit".equals(mode))
    {
        String  status = (String)kbDO.getFirstValue("sol_status", "STATUSNAME");
        kbContents.put("approvalStatus", status);
    }
    
    Long relatedSolID = null;
    if (kbDO.containsTable("sol_info"))
    {
    	if(!"edit".equals(mode))
    	{
	        Long createdTime = (Long)kbDO.getFirstValue("sol_info", "CREATEDTIME");
	        String createdTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userID, createdTime, "-");
	        // Only createdOn is guarded this way. The formatted string is built before the null
	        // check and used only when the time exists.
	        if(createdTime != null)
	        {
	            kbContents.put("createdOn", createdTimeStr);
	        }
	        
	        //Last updated is by default set as created time
	        updatedTime = (Long)kbDO.getFirstValue("sol_info", "LASTUPDATEDTIME");
	        // A null or -1 LASTUPDATEDTIME means the solution was never updated, so the creation
	        // time is shown instead.
	        updatedTime = updatedTime != null && updatedTime != -1 ? updatedTime : createdTime;	        
	        String updatedTimeStr = ServiceDeskUtil.getInstance().getTimeAsString(userID, updatedTime, "-");
	        kbContents.put("lastUpdatedOn", updatedTimeStr);
	
	        Long views = (Long)kbDO.getFirstValue("sol_info", "NOOFHITS");
	        // Null or negative counters are reported as 0; likes, dislikes and comments below
	        // follow the same rule.
	        views = (views != null && views >= 0) ? views : 0;
	        kbContents.put("views", views);
	
	        Long likes = (Long)kbDO.getFirstValue("sol_info", "NOOFLIKES");
	        likes = (likes != null && likes >= 0) ? likes : 0;	        
	        kbContents.put("likes", likes);
	
	        Long disLikes = (Long)kbDO.getFirstValue("sol_info", "NOOFDISLIKES");
	        disLikes = (disLikes != null && disLikes >= 0) ? disLikes : 0;	        
	        kbContents.put("disLikes", disLikes);
	
	        Long commetCount = (Long)kbDO.getFirstValue("sol_info", "NOOFCOMMENTS");
	        commetCount = (commetCount != null && commetCount >= 0) ? commetCount : 0;
	        kbContents.put("comments", commetCount);
    	}
        
        // ISPUBLIC and ISEXPIRED are unboxed from Boolean and reported as "Yes" or "No". ISEXPIRED
        // comes from the solution table even though it is read inside the sol_info block.
        boolean isPublic =(Boolean)kbDO.getFirstValue("sol_info", "ISPUBLIC");
		if(isPublic)
		{
		    kbContents.put("isPublic","Yes");
		}
		else
		{
		    kbContents.put("isPublic","No");
		}
		
        boolean isExpired =(Boolean)kbDO.getFirstValue("solution", "ISEXPIRED");
		if(isExpired)
		{
		    kbContents.put("isExpired","Yes");
		}
		else
		{
		    kbContents.put("isExpired","No");
		}

		// The group ID read here feeds getRelatedSolutionJsonArrray at the end.
		relatedSolID = (Long)kbDO.getFirstValue("sol_info", "RELATEDSOLUTIONID");
    }

    if(!"edit".equals(mode))
    {
    	if (kbDO.containsTable("sol_crinfo"))
        {
            Long  owner = (Long)kbDO.getFirstValue("Creator", "USER_ID");
            String userName = (String)kbDO.getFirstValue("Creator", "FIRST_NAME");
            kbContents.put("createdBy", userName);
            if(!"API".equals(mode))
        	{
            	kbContents.put("ownerID", owner);            		
        	}
            
        }
        // The updater is reported only when an update time was recorded; otherwise lastUpdatedBy
        // and updaterID repeat the creator. updatedTime is set only outside edit mode, and this
        // whole block runs only outside edit mode.
        if (kbDO.containsTable("sol_upinfo") && updatedTime != null && updatedTime != -1)
        {
            Long lastModifiedBy = (Long)kbDO.getFirstValue("Updater", "USER_ID");
            String userName = (String)kbDO.getFirstValue("Updater", "FIRST_NAME");
            kbContents.put("lastUpdatedBy", userName);
            if(!"API".equals(mode))
        	{
                kbContents.put("updaterID", lastModifiedBy);            		
        	}
        }
        else
        {
            kbContents.put("lastUpdatedBy", kbContents.get("createdBy"));
            if(!"API".equals(mode))
        	{
                kbContents.put("updaterID", kbContents.get("ownerID"));
            }
        }
    }

    String keywords = null;
    // Keyword rows are joined with ", " in row order; "-" is reported when there are none.
    if (kbDO.containsTable("sol_keywords"))
    {
        boolean isFirst=true;
        Iterator it = kbDO.getRows("sol_keywords");
        String keyword = null;
        while(it.hasNext())
        {
            Row keyRow = (Row)it.next();
            keyword = (String)keyRow.get("KEYWORD");
            if(!isFirst)
            {
                keywords = keywords + ", " + keyword; 
            }
            else
            {
                keywords = keyword;   
            }
            isFirst=false;
        }
    }
    if(keywords!= null && !"".equals(keywords))
    {
        kbContents.put("keyWords", keywords);           
    }
    else
    {
        kbContents.put("keyWords", "-");
    }


            // Expiry defaults to 0, the no-expiry value. A null or negative EXPIREDATE or
            // NOTIFYBEFORE is also treated as 0.
            Long expireDate=0l;
            Long notifyBeforeDays=0l;
            if(kbDO.containsTable("sol_expire"))
            {
                    expireDate = (Long)kbDO.getFirstValue("sol_expire", "EXPIREDATE");
                    expireDate =(expireDate != null && expireDate >= 0) ? expireDate : 0;
                    notifyBeforeDays = (Long)kbDO.getFirstValue("sol_expire", "NOTIFYBEFORE");
                    notifyBeforeDays =(notifyBeforeDays != null && notifyBeforeDays >= 0) ? notifyBeforeDays : 0;
            }
            if(expireDate==0l){
            	if(!"API".equals(mode))
            	{
            		kbContents.put("expire", "never");
            		kbContents.put("notifyBefore", "");
            	}
                kbContents.put("expiryDate", "-");
            }
            else{
            	if("edit".equals(mode))
            	{
            	   // Edit mode formats the date as day, short month name, year. That is the first
            	   // pattern saveKB tries once it has appended the end-of-day time.
            	   kbContents.put("expiryDate", ServiceDeskUtil.getInstance().getTimeAsString(userID,new Long(expireDate),"dd MMM yyyy",""));
            	}
            	else
            	{
            		kbContents.put("expiryDate", ServiceDeskUtil.getInstance().getDateAsString(userID,new Long(expireDate),"-"));
            	}
            	if(!"API".equals(mode))
            	{
            		kbContents.put("expire", "ondate");
                	kbContents.put("notifyBefore", notifyBeforeDays);
                    String user_ids = null;
                    String user_names = null;
                    // Notify users come back as comma-separated IDs and as names joined by
                    // "##SCP##", in the same row order, so the two lists line up.
                    if (kbDO.containsTable("notifyUsers"))
                    {                    
                        Iterator it = kbDO.getRows("notifyUsers");
                        while(it.hasNext())
                        {
                            Row esc_row = (Row)it.next();
                            String notifyUserID = ((Long)esc_row.get("USER_ID")).toString();
                            String user_Name = (String)esc_row.get("FIRST_NAME");
                            if(user_ids==null)
                            {
                                user_ids = notifyUserID;
                                user_names = user_Name;
                            }
                            else
                            {
                                user_ids +=","+notifyUserID;
                                user_names+="##SCP##"+user_Name;
                            }
                        }
                        kbContents.put("notifyUsers",user_ids);
                        kbContents.put("notifyUser_Names",user_names);
                    }
            	}
            }
    
    // The department comes from the topic row. The UDF definitions are positional vectors: the API
    // branch reads index 1 as alias names, 3 as column names and 5 as types.
    Long departmentID = (Long)kbDO.getFirstValue("kb_topics", "DEPARTMENTID");
    Vector udfVector = sdUtil.getUserDefinedFields("Solution_Fields",departmentID);
    if(udfVector != null && udfVector.size() > 0 )
    {
    	if("edit".equals(mode)){ // used to populate in edit UI region
    	  UDFForm f = new UDFForm();
    	  sdUtil.setUDFColumValues("Solution_Fields",udfVector,solutionID,f);
    	  HashMap valueMap = f.getUdfMap();
    	  kbContents.put("UDFValues", valueMap);
    	}
    	else if("API".equals(mode))//get the details in API format
    	{
    	      Row sfRow=null;
    		  if(kbDO.containsTable("Solution_Fields"))
    	      {
    	    	  sfRow = kbDO.getRow("Solution_Fields");    		  
    	      }
    		  Vector aliasVec = (Vector)udfVector.get(1);
    		  Vector columnVec = (Vector)udfVector.get(3);
    		  Vector typeVec = (Vector)udfVector.get(5);
    		  for(int k=0;k<columnVec.size();k++){
    			  String udfName = (String)columnVec.get(k);
    			  String type = (String)typeVec.get(k);
    			  String aliasName = (String)aliasVec.get(k);
    			  Object columnValue = null;
    			  if(sfRow != null)
    			  {
        			  columnValue = sfRow.get(udfName);    				  
    			  }
    			  String udfValue=""; //there may be null values as well, set empty for them.
    			  // Time-typed fields are formatted for the user's time zone. Other values use
    			  // toString, and null becomes an empty string.
    			  if ((type.indexOf("Time") != -1) && (columnValue != null)) 
    			  {
        				udfValue = ServiceDeskUtil.getInstance().getTimeAsString(userID,(Long)columnValue,null);
    			  } 
    			  else 
    			  {
        				udfValue = columnValue != null ? columnValue.toString(): "";
    			  }
    			  kbContents.put(aliasName, udfValue);
    		  }
    	}
        else
        {
            // The map created here is replaced by the one getUDFColumValues returns.
            TreeMap udfTreeMap = new TreeMap(new CompareImpl());
            udfTreeMap = sdUtil.getUDFColumValues("Solution_Fields",udfVector,solutionID,kbDO);
            kbContents.put("UDFValues",udfTreeMap);
        }
    }
    if(!"API".equals(mode)) //In case of API, no need of fetching attachments & related solution details
    {
        kbContents.put("ATTDETAILS", getAttachmentJsonArray(solutionID));
        kbContents.put("RELATEDSOLUTIONS", getRelatedSolutionJsonArrray(solutionID,relatedSolID ));
    }
    logger.exiting("SolutionAction", "getKB", kbContents);
    return kbContents;
    }

    /**
     * Turns the related solutions into [{"id":..,"title":..}]. Any failure is logged and the array
     * built so far is returned.
     */
    public JSONArray getRelatedSolutionJsonArrray(Long solutionID, Long relatedSolID)
    {
        JSONArray relatedSolArrray = new JSONArray();
        try
        {
        	DataObject solDO = getRelatedSolDO(solutionID,relatedSolID);
	       	if(!solDO.isEmpty() && solDO.containsTable("Solution"))
	        {
	        	Iterator it = solDO.getRows("Solution"); 
	        	while(it.hasNext())
	            {
	        		Row r = (Row)it.next();
	        		JSONObject detailsJson = new JSONObject();
	        		detailsJson.put("id", (Long)r.get("SOLUTIONID"));
	        		detailsJson.put("title", (String)r.get("TITLE"));
	        		relatedSolArrray.put(detailsJson);
	            }
	        } 
        }
        catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception while getting related solution list " + e);
			e.printStackTrace();
		}
        return relatedSolArrray;
    }

    /**
     * Selects the other members of this solution's group: rows whose RELATEDSOLUTIONID is this
     * solution's ID or, when it belongs to another solution's group, that group's ID, excluding
     * the solution itself. If solution 8 belongs to group 5, whose members are 5, 8 and 9, then 5
     * and 9 are returned.
     */
    public DataObject getRelatedSolDO(Long solutionID, Long relatedSolID) throws Exception
    {
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("Solution"));
        Join join1 = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
    	sql.addJoin(join1);
		Criteria c1 = new Criteria(Column.getColumn("SolutionInfo", "RELATEDSOLUTIONID"), solutionID, QueryConstants.EQUAL);
		if(relatedSolID!=null && !relatedSolID.equals(solutionID)){
			Criteria c2 = new Criteria(Column.getColumn("SolutionInfo", "RELATEDSOLUTIONID"), relatedSolID, QueryConstants.EQUAL);
			c1 = c1.or(c2);
		}
		c1 = c1.and(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionID, QueryConstants.NOT_EQUAL));
		sql.setCriteria(c1);
		sql.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
		sql.addSelectColumn(Column.getColumn("Solution", "TITLE"));
		sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
    	DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
    	return solDO;
    }
    
	/**
	 * Raises NOOFHITS by one: the value is read, changed in memory and written with an update. The
	 * SolutionInfo part is taken out of the loaded DataObject with getDataObject, and only that
	 * part is passed to update. A missing solution raises ServiceDeskException with the
	 * ER_NO_DATA_EXISTS code.
	 */
	public void incrementHitCount(Long solutionID) throws Exception
	{
		Row row = new Row("Solution");
		row.set("SOLUTIONID", solutionID);
		DataObject kbDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SolutionInfo", row);
		
		if (kbDO.isEmpty())
		{
			ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
			sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		
		if (kbDO.containsTable("SolutionInfo"))
		{
			ArrayList arr=new ArrayList();
			arr.add("SolutionInfo");
			DataObject do1=kbDO.getDataObject(arr,row);
			Long hits = (Long) do1.getFirstValue("SolutionInfo", "NOOFHITS");
			do1.set("SolutionInfo","NOOFHITS",new Long(hits.longValue() + 1));
			ResourcesUtil.getInstance().getPersistenceRemote().update(do1);
		}
	}
       
    /**
     * Converts the attachment table to JSON. Each value list holds the file name at index 0, the
     * size as an Integer at index 1 and the auth key at index 3. Hashtable enumeration has no
     * defined order, so the array order is not fixed.
     */
    public JSONArray getAttachmentJsonArray(Long solID) throws Exception
    {
        JSONArray attArrray = new JSONArray();
        Hashtable attDetails = getAttachmentDetails(solID);
        if (attDetails != null && attDetails.size() > 0) 
        {
            Enumeration attKeys = attDetails.keys();
            while (attKeys.hasMoreElements()) 
            {
                JSONObject jsonObj = new JSONObject();
                Long id = (Long) attKeys.nextElement();
                ArrayList list = (ArrayList)attDetails.get(id);
                String fileName = (String) list.get(0);
                Integer fileSize = (Integer) list.get(1);
                String authKey = (String) list.get(3);
                
                jsonObj.put("id", id);
                jsonObj.put("fileName", fileName);
                jsonObj.put("fileSize", fileSize);
                jsonObj.put("authKey", authKey);
                
                attArrray.put(jsonObj);
            }
        }
        return attArrray;
    }

    public Hashtable getAttachmentDetails(Long solID) throws Exception
    {
    	Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions", solID);
    	return attDetails;
    }

    /**
     * The ID arrives as text and must parse as a long; the stored ISPUBLIC Boolean is returned.
     */
    public Boolean checkPublic(String id) throws Exception{
    	Criteria cr = new Criteria(new Column("SolutionInfo","SOLUTIONID"),new Long(id),QueryConstants.EQUAL);
    	DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionInfo", cr);
    	Boolean val = (Boolean)solDO.getFirstValue("SolutionInfo","ISPUBLIC");
    	return val;
    }
    
    public DataObject getSolutionDataObject(Long id, String mode) throws Exception
    {
        // The mode decides which tables sdUtil joins. Errors are logged and rethrown unchanged.
        SelectQuery sq = sdUtil.getSolutionsSelectQuery(new String[]{mode});
        sq.setCriteria(new Criteria(Column.getColumn("solution", "SOLUTIONID"), id, QueryConstants.EQUAL));
        
        DataObject dobj=null;
        try
        {
        	dobj=ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        }
        catch(Exception e)
        {
        	logger.log(Level.INFO,"Exception occuered"+e);
        	throw e;
        } 
        return dobj;
    }
    
    //Strips the HTML tags and trims the text to 100 characters
    public String getTrimmedString(String stringInDB)
    {
        // Collects the text outside angle-bracket tags and trims it to 100 characters. For
        // "<p>Hello</p> world", the text before the first tag is empty, "Hello" lies between the
        // first '>' and the next '<', and " world" follows the last '>', giving "Hello world". A
        // '<' without a closing '>' keeps the rest of the string, tag included. Collection stops
        // early once more than 100 characters have been gathered.
        logger.log(Level.FINEST, "getTrimmedString : {0}", stringInDB);
        String str = "";
        int startTag = stringInDB.indexOf("<");
        logger.log(Level.FINEST, "getTrimmedString :  startTag : {0}", Integer.valueOf(startTag));
        if(startTag == -1)
        {
            logger.log(Level.INFO, "returning");
            return StringUtil.getInstance().getTrimmedString(stringInDB, 100);
        }
        logger.log(Level.FINEST, "getTrimmedString :  str {0}", str);
        str = str + stringInDB.substring(0, startTag);
        logger.log(Level.FINEST, "getTrimmedString -- :  str {0}", str);
        while(true)
        {
            int endTag = stringInDB.indexOf(">", startTag);
            logger.log(Level.FINEST, "getTrimmedString :  endTag {0}", Integer.valueOf(endTag));
            if(endTag == -1)
            {
                str = str + stringInDB.substring(startTag);
                return StringUtil.getInstance().getTrimmedString(str, 100);
            }
            int nextStartTag = stringInDB.indexOf("<", endTag);
            logger.log(Level.FINEST, "getTrimmedString :  nextStartTag {0}", Integer.valueOf(nextStartTag));
            if(nextStartTag == -1)
            {
                str = str + stringInDB.substring(endTag + 1, stringInDB.length());
                logger.log(Level.INFO, "before returning getTrimmedString : +++ str {0}", str);
                return StringUtil.getInstance().getTrimmedString(str, 100);
            }
            str = str + stringInDB.substring(endTag + 1, nextStartTag);
            if(str.length() > 100)
            {
                logger.log(Level.INFO, "string length more than 100. returning getTrimmedString : +++ str {0}", str);
                return StringUtil.getInstance().getTrimmedString(str, 100);
            }
            logger.log(Level.FINEST, "getTrimmedString : +++  str {0}", str);
            startTag = nextStartTag;
        }
    }
    
//**************************Other Methods ***************************************
    
    public void getHierarchy(HttpServletRequest request,Long topicId) throws Exception
    {
        // Builds a breadcrumb for a topic and stores it in the request attribute Hierarchy.
        // Ancestors become links to showTopicDetails.sd with their IDs, while the topic itself
        // stays plain text; all parts are joined with " > " and prefixed by " > ". Names are
        // HTML-escaped, and a requestID parameter is URL-encoded into each link. For topic 7 under
        // 3 under 1, the result is " > link1 > link3 > name7".
        Long Parentid;
        String Parent = null;
        String temp = null;
        String Hierarchy=StringUtil.escapeHtml(getInstance().getTopicName(topicId));
        String url = "showTopicDetails.sd?id=";
        if(request.getParameter("requestID")!=null)
        url = "showTopicDetails.sd?requestID="+URLEncoder.encode(request.getParameter("requestID"), "UTF-8")+"&id=";

        // Walks up one parent per pass, with two queries each, until getParentTopic reports -1.
        while(topicId != -1)
        {
            Parentid = getInstance().getParentTopic(topicId);
            if(Parentid != -1)
            {
            temp=StringUtil.escapeHtml(getInstance().getTopicName(Parentid));
            Parent = "<a href='"+url+Parentid+"' >"+temp+"</a>";
            if(Hierarchy != null && Parent != null)
            {
            Hierarchy = Parent +" > "+ Hierarchy;
           }
          }
          topicId = Parentid;
         }
        Hierarchy = " > " + Hierarchy;
        request.setAttribute("Hierarchy",Hierarchy);
    }
/**
     * Method for getting the categories list for display in the New HTML File
     * shows add kb page
     * @param request
     * @throws Exception
    */
    public void getCategoriesList(HttpServletRequest request) throws Exception
    {
		// Loads the topics visible to this session in one query and keeps the top-level ones for
		// topicList. The indented tree and the shortened sub-topic lists are then derived from the
		// same DataObject instead of querying per topic.
		DataObject topicDO=getTopicDataObject(request);
		LinkedHashMap topics = new LinkedHashMap();
		if(topicDO!=null)
		{
		    for(Iterator it = topicDO.getRows("KB_Topics"); it.hasNext();)
		    {
		        Row row = (Row)it.next();
		        if(row!=null)
		        {
                	String topicName=(String)row.get("TOPICNAME");
		            topics.put(row.get("TOPICID"), topicName);
		        }
		    }
		    ArrayList removeIDs = new ArrayList();
		    // Any topic with a TopicHierarchy row has a parent, so removing those IDs leaves only
		    // top-level topics in topicList.
		    for(Iterator it = topicDO.getRows("TopicHierarchy"); it.hasNext();)
		    {
		        Row row = (Row)it.next();
		        if(row!=null)
		        {
		            removeIDs.add(row.get("TOPICID"));
		        }
		    }
		    for(int i = 0; i < removeIDs.size(); i++)
		    {
		        topics.remove((Long)removeIDs.get(i));
		    }
		    
		    request.setAttribute("topicList", topics);
			
			try
			{
				//Instead of getting all the top level and then getting subtopics and hierarchy separately, getting them in one go and separating them later on.
				LinkedHashMap treemap = get_AllTopicsWithHierarchy(topics,topicDO,true);
			    // A failure here adds a localized failure message and returns, so subTopics is not
			    // set.
			    getInstance().getAsArrayList(treemap,request,"topicHierarchy");
			}
			catch(Exception e)
			{
			    ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.failure.showalltopics"),true);
			    logger.log(Level.FINEST, "Exception while fetching the hierarchy of the topics : ", e);
			    return;
			}
			try
			{
				// Maps each top-level topic to its children, cut down by truncate_SubTopics.
				LinkedHashMap subTopics = getTruncated_SubTopics(topics,topicDO);
			    request.setAttribute("subTopics", subTopics);
			}
			catch(Exception e)
			{
			    ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.home.alltopics.failure.subtopics"),true);
			    logger.log(Level.FINEST, "Exception while fetching the truncated sub-topics : ", e);
			    return;
			}
		}
		else
		{
			// With no visible topics an empty map is still set, so the page gets topicList either
			// way.
			request.setAttribute("topicList", topics);
		}
	}
	
	/**
	 * Keeps children in order while the names collected so far, each followed by ", ", fit in 50
	 * characters. The first name is always kept. Once the length passes 50, the current name is
	 * dropped and -1 mapped to "truncated" ends the map. This is the same rule truncate_SubTopics
	 * applies.
	 */
	private LinkedHashMap truncateSubTopics(LinkedHashMap subTopicsHash) throws Exception
	{
	    logger.entering("SolutionUtil", "truncateSubTopics", subTopicsHash);
	    String checkTopicLength = null;
	    LinkedHashMap truncSubTopic = new LinkedHashMap();
	    Set subTopicsSet = subTopicsHash.entrySet();
	    Iterator keys = subTopicsSet.iterator();
	    while (keys.hasNext())
	    {
			Map.Entry entry = (Map.Entry) keys.next();
			Long topicID = (Long) entry.getKey();
			String topicName = (String) entry.getValue();
			if (checkTopicLength == null)
			{
				checkTopicLength = topicName + ", ";
			} else
			{
				checkTopicLength = topicName + ", " + checkTopicLength;
				if (checkTopicLength.length() > 50)
				{
					truncSubTopic.put(new Long(-1), "truncated");
					break;
				}
			}
			truncSubTopic.put(topicID, topicName);
	     }
	    logger.exiting("SolutionUtil", "truncateSubTopics", truncSubTopic);
	    return truncSubTopic;
	}

	/*
	 * Collects the given topic and the IDs of all its sub-topics.
	 */
	public ArrayList getSubTopicIds(Long topicID) throws Exception 
	{
		// Gathers the topic and all its descendants in breadth-first order using a work list, with
		// one getSubTopics query per topic. For topic 1 with children 2 and 3, where 2 has child
		// 4, the list moves [1], [2,3], [3,4], [4], [], producing [1,2,3,4].
		ArrayList TopicIds = new ArrayList();
		ArrayList temp1 = new ArrayList();
		Long TopicId = new Long(topicID.longValue());
		temp1.add(topicID);
		while (!temp1.isEmpty()) 
		{
			LinkedHashMap temp = getInstance().getSubTopics(TopicId);
			if(!temp.isEmpty()) 
			{
				temp1.remove(TopicId);
				TopicIds.add(TopicId);
				temp1.addAll(temp.keySet());
				TopicId = (Long) temp1.get(0);

			} else 
			{
				TopicIds.add(TopicId);
				temp1.remove(TopicId);
				if (!temp1.isEmpty()) 
				{
					TopicId = (Long) temp1.get(0);
				}
			}
		}
		return TopicIds;
	}

	/**
	 * Maps a status name to its ID through sdUtil. updateSolutionStatus and updateSolCommentStatus
	 * treat a null result as an unknown status and do nothing.
	 */
	public Long getSolutionStatusId(String status) throws Exception
	{
			Long statusID=sdUtil.getSolutionStatusId(status);
			return statusID;
	}
	
	public String getSolutionStatusName(Long statusID) throws Exception
	{
		 // Reverse lookup through the cached status table from getAllSolutionApprovalStatus; an
		 // unknown ID gives null.
		 Hashtable hash = getAllSolutionApprovalStatus();
		 return (String)hash.get(statusID);
	}
	
	/**
	 * Returns status ID to status name for every Sol_StatusDefinition row, cached under
	 * SDPSol_ApprovalStatus with that table name. On a cache miss, a null criteria loads all rows.
	 * Properties is a Hashtable subclass, so Long keys and String values fit the declared type.
	 */
	public Hashtable getAllSolutionApprovalStatus() throws Exception
	    {
		List tableNames=new ArrayList();
		tableNames.add("Sol_StatusDefinition");
		Hashtable allSol_ApprovalStatus = (Hashtable) CacheManager.getCacheRepository().getFromCache("SDPSol_ApprovalStatus", tableNames, true);
	        if(allSol_ApprovalStatus == null)
	        {
	            allSol_ApprovalStatus = new Properties();
	            Criteria cri = null;
	            DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get("Sol_StatusDefinition",cri);
	            Iterator itr = dobj.getRows("Sol_StatusDefinition");
	            while(itr.hasNext())
	            {
	                Row row = (Row) itr.next();
	                allSol_ApprovalStatus.put((Long)row.get("STATUSID"),(String)row.get("STATUSNAME"));
	            }
	            CacheManager.getCacheRepository().addToCache("SDPSol_ApprovalStatus", allSol_ApprovalStatus, tableNames);
	        }
	        return allSol_ApprovalStatus;
	    }
	
	/**
	 * Sends one kind of solution mail and logs any failure instead of throwing, so a failed
	 * notification does not undo or interrupt the save that triggered it.
	 */
	public void notifyOnSolution(Long solutionID, Long userID, String notify,Long departmentID)
	{
		try			{
		    NotificationFactory.getInstance().sendSolutionMailNotification(notify, solutionID,userID,departmentID,null);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while sending solution notifications "+e);			
		}
	}
	
	/**
	 * Every status except Approval Pending sends the add/update mail, and Approved also sends the
	 * new-approved-solution mail. Approved and Rejected additionally send AcknowledgeUserSolution
	 * with the creator's ID.
	 */
	public void sendStatusChangeNotification(Long solutionId, Long statusId, Long departmentID) throws Exception
	{
		Long approveStatus=getSolutionStatusId("Approved");
		Long approvalPendingStatus=getSolutionStatusId("Approval Pending");
		Long rejectedStatus=getSolutionStatusId("Rejected");
		if(!statusId.equals(approvalPendingStatus))//wont be for Approval Pending.
		{
			 notifyOnSolution(solutionId, null, "NotifyAdd_UpdateSolution", departmentID);
		}
		if(statusId.equals(approveStatus))
		{
			 notifyOnSolution(solutionId, null,"Notify_NewApprovedSolution", departmentID);
		}
		if(statusId.equals(approveStatus) || statusId.equals(rejectedStatus))
		{
			Long updator = getCreationAuthor(solutionId);
			notifyOnSolution(solutionId, updator,"AcknowledgeUserSolution", departmentID);
		}	
	}
	
	public TreeMap getSolutionCommentsHistory(Long solutionId) throws Exception
	{
		TreeMap commentshistory = getCommentHistoryDetails(solutionId);
		return commentshistory;
	}
	
	/**
	 * Builds the solution's history as a map from UPDATEDTIME, as a string, to a Hashtable of
	 * display fields, newest first. One query loads the history rows with user names; another
	 * loads the solution's notifications and recipients. Keys compare as strings, which matches
	 * numeric order while the millisecond values have the same number of digits. Entries sharing a
	 * time string replace one another, and getSoutionNotificationDetails then adds the
	 * notification entries to the same map.
	 */
	public TreeMap getCommentHistoryDetails(Long solutionId) throws Exception
    {
        Comparator reverse = Collections.reverseOrder();
        TreeMap commentshistory = new TreeMap(reverse);
        
        SelectQueryImpl sqImpl1 = new SelectQueryImpl(new Table("Sol_CommentHistory"));
        Join join2 = new Join("Sol_CommentHistory", "AaaUser", new String[]{"UPDATEDBY"}, new String[]{"USER_ID"}, "Sol_CommentHistory", "AaaUser", Join.LEFT_JOIN);
        sqImpl1.addJoin(join2);
        sqImpl1.addSelectColumn(new Column("Sol_CommentHistory", "*"));
        sqImpl1.addSelectColumn(new Column("AaaUser", "USER_ID"));
        sqImpl1.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
        sqImpl1.addSortColumn(new SortColumn(new Column("Sol_CommentHistory", "UPDATEDTIME"), true));
        sqImpl1.setCriteria(new Criteria(new Column("Sol_CommentHistory", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        
        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl1);
        Hashtable hash = getAllSolutionApprovalStatus();  
        
        Iterator it1 = dobj1.getRows("Sol_CommentHistory");
        Row row1 = null;
        Criteria cri = null;
        String userName1 = null;
        String status = null;
        Long createdTime = getCreationTime(solutionId);
        
        Hashtable techHash = sdUtil.getTechsWithRole("SolutionsApprove","Email");
        
        SelectQueryImpl sqImpl2 = new SelectQueryImpl(new Table("Notify_Solution"));
        Join join3 = new Join("Notify_Solution","Notification", new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
        sqImpl2.addJoin(join3);
        Join join4 = new Join("Notification","Notification_Recipients", new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
        sqImpl2.addJoin(join4);
        Criteria cri1 = new Criteria(new Column("Notify_Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL);
        sqImpl2.setCriteria(cri1);
        sqImpl2.addSelectColumn(new Column("Notification","*"));
        sqImpl2.addSelectColumn(new Column("Notification_Recipients","*"));
        sqImpl2.addSelectColumn(new Column("Notify_Solution","*"));
        DataObject dobj2 = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl2);
        
        String[] temp = null;
        HashMap mailToUser = new HashMap();
        while(it1.hasNext())
        {
            Hashtable commentsTemp = new Hashtable();
            row1 = (Row)it1.next();
            status = (String)hash.get(row1.get("STATUSID"));
            cri = new Criteria(new Column("AaaUser", "USER_ID"), row1.get("UPDATEDBY"), QueryConstants.EQUAL);
            userName1 = (String)dobj1.getValue("AaaUser", "FIRST_NAME",cri);
            
            // Stored status names are relabelled for display: UnApproved becomes "Edited" and
            // Approval Pending becomes "Submitted for Approval".
            if(status.equals("UnApproved"))
            {
            status="Edited";
            }
            else if(status.equals("Approval Pending"))
            {
            status="Submitted for Approval";  
            }
            
            Long updatedbyID = (Long) row1.get("UPDATEDBY");
            commentsTemp.put("STATUS",status);
            commentsTemp.put("UPDATEDBY",userName1);
            commentsTemp.put("UPDATEDTIME",row1.get("UPDATEDTIME").toString());
            commentsTemp.put("COMMENTS",(String)row1.get("COMMENTS"));
            commentsTemp.put("UPDATEDBYID",updatedbyID.toString());
            commentsTemp.put("OPERATION",(String)row1.get("OPERATION"));
            if(status.equals("Submitted for Approval"))
            {
                Hashtable userName = new Hashtable();
                Long time = (Long)row1.get("UPDATEDTIME");
                // Recipients of notifications sent in the minute up to this submission are taken
                // as the people asked to approve it. That window runs from after time minus 60000
                // ms up to and including time.
                cri1 = new Criteria(new Column("Notification", "NOTIFICATIONDATE"), time, QueryConstants.LESS_EQUAL);
                cri1 = cri1.and(new Criteria(new Column("Notification", "NOTIFICATIONDATE"), Long.valueOf(time.longValue()-(60*1000)), QueryConstants.GREATER_THAN));
                Iterator it2 =  (Iterator) dobj2.getRows("Notification_Recipients",cri1);
                Row row2 = null;
                while(it2.hasNext())
                {
                    row2 = (Row)it2.next();
                    String email = (String)row2.get("RECIPIENT_EMAIL");
                    // Per-email cache, so getUserDetails runs once per address across all history
                    // rows. The first two elements are stored as key and value in NOTIFYTO.
                    if(mailToUser.containsKey(email))
                    {
                        temp = (String[])mailToUser.get(email);
                    }
                    else
                    {
                        temp =(String[])sdUtil.getUserDetails(email);
                        mailToUser.put(email, temp);
                    }
                    if (temp != null && temp.length > 0) 
                    {
                        userName.put(temp[0], temp[1]);
                    }
                }
            commentsTemp.put("NOTIFYTO",userName);            
            }
            
            // The UPDATEDTIME string is the key, so the one-millisecond offset in saveKB keeps its
            // Edited and Approved rows apart.
            commentshistory.put(row1.get("UPDATEDTIME").toString(), commentsTemp);
        }
        
        commentshistory =  getSoutionNotificationDetails(commentshistory,solutionId,dobj2);
        
        return commentshistory;
    }
	
	/**
	 * Adds one entry per sent notification, keyed by NOTIFICATIONDATE as a string, skipping
	 * Notify_ApproveSolution ones. Sender names are cached per sender ID. TO and CC recipients are
	 * joined with ", " into TOADDRESS and CCADDRESS; other recipient types are ignored, and an
	 * empty list leaves its key out.
	 */
	public TreeMap getSoutionNotificationDetails(TreeMap commentshistory, Long solutionId,DataObject solNotifyDO) throws Exception
    {
		if(solNotifyDO.containsTable("Notification"))
		{
        Iterator it = solNotifyDO.getRows("Notification");
            HashMap userMap = new HashMap();
            while(it.hasNext())
            {
				Row notifyRow = (Row)it.next();
				String type = (String)notifyRow.get("NOTIFICATIONTYPE");
				if("Notify_ApproveSolution".equals(type))
				{
					continue;
				}
                Long senderID = (Long) notifyRow.get("SENDERID");
                    
                String userName1 = null;
                if(userMap.containsKey(senderID)){
                	userName1 = (String) userMap.get(senderID);
                }
                else
                {
                    Criteria cri = new Criteria
                    (new Column("AaaUser", "USER_ID"), senderID
                    , QueryConstants.EQUAL);
                    userName1 = (String)dbUtils.getResultObject("AaaUser",cri,"FIRST_NAME");
                    userMap.put(senderID, userName1);
                }
				String updatedtime = ((Long)notifyRow.get("NOTIFICATIONDATE")).toString();
				Long notifyID = (Long)notifyRow.get("NOTIFICATIONID");
				Hashtable hash = new Hashtable();
				hash.put("OPERATION", "Notifications sent");
				hash.put("UPDATEDBY", userName1);
				hash.put("UPDATEDBYID", senderID.toString());
				hash.put("UPDATEDTIME", updatedtime);
				hash.put("NOTIFYID", notifyID.toString());
				hash.put("TITLE",(String) notifyRow.get("NOTIFICATIONTITLE"));
				Criteria cri1 = new Criteria(new Column("Notification_Recipients","NOTIFICATIONID"),notifyID,QueryConstants.EQUAL);
				Iterator it2 = solNotifyDO.getRows("Notification_Recipients",cri1);
				String toAddress = null;
				String ccAddress = null;
				while(it2.hasNext())
				{
					Row row = (Row)it2.next();
					type = (String)row.get("TO_CC_BCC");
					String mailID = (String)row.get("RECIPIENT_EMAIL");
					if(type != null && type.equals("TO"))
					{
                        if(toAddress != null)
                        {
                            toAddress = toAddress+", "+mailID;
                        }
                        else
                        {
                            toAddress = mailID;
                        }
					}
					else if(type != null && type.equals("CC"))
					{
                        if(ccAddress != null)
                        {
                            ccAddress = ccAddress+", "+mailID;
                        }
                        else
                        {
                            ccAddress = mailID;
                        }
					}				
				}
                if(toAddress != null)
                {
                    hash.put("TOADDRESS",toAddress);
                }
                if(ccAddress != null)
                {
                    hash.put("CCADDRESS",ccAddress);
                }
                commentshistory.put(notifyRow.get("NOTIFICATIONDATE").toString(), hash);
            }
		}
		return commentshistory;
    }
	
	/**
	 * TRUE only when the user holds SolutionsApprove and the self-approval setting is "true",
	 * compared ignoring case.
	 */
	public Boolean getSolutionSelfApprove(HttpServletRequest request) throws Exception
	{
		if (SDAuthorizationUtil.getInstance().isUserPermitted(request, "SolutionsApprove")){
			String state = sdUtil.showsolSelfApprove();
			if(state.equalsIgnoreCase("true"))
			{
				return Boolean.TRUE;  
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * FALSE only when self-approval is off for this request and the solution's last updater is the
	 * logged-in user. When no updater is stored, the creator is checked instead. Every other case
	 * gives TRUE.
	 */
	public Boolean getSolutionSelfApprove(HttpServletRequest request, Long solId) throws Exception
	{
		String state = getSolutionSelfApprove(request).toString();
		Long userID=getUpdationAuthor(solId);
		if(userID==null)
			userID=getCreationAuthor(solId);
		if(!state.equalsIgnoreCase("true") && userID.equals(AuthenticationUtil.getUserCredential().getUserId()))
			return Boolean.FALSE;
		return Boolean.TRUE;
	}
	
	/**
	 * Resolves an account's topic group for a department in two lookups. The Department_Account
	 * row for the pair gives DEPARTMENT_ACCOUNTID, and the Account_TopicGroup row for that ID
	 * gives TOPICGROUPID, returned as a string. No mapping gives null, and any exception is logged
	 * and also gives null.
	 */
	public String  GetAccountTopicCheck(Long accId,Long departmentID)
    {
    	try
    	{    		
    		Criteria criteria1 = new Criteria(new Column("Department_Account", "ACCOUNTID"), accId, QueryConstants.EQUAL);
    		criteria1 = criteria1.and(new Criteria(new Column("Department_Account", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
	        Long dep_accID = (Long)dbUtils.getResultObject("Department_Account", 
	                                                       criteria1, "DEPARTMENT_ACCOUNTID");
	        Criteria crit = new Criteria(new Column("Account_TopicGroup"
	                , "DEPARTMENT_ACCOUNTID"), dep_accID, QueryConstants.EQUAL);
	    	logger.log(Level.INFO, "Criteria is...............>"+crit); 
	    	Long topicgpID = (Long)dbUtils.getResultObject("Account_TopicGroup" 
	    			, crit, "TOPICGROUPID");
			if(topicgpID == null)
			{
				return null;
			}
			else
			{
		    	String topicgpIDstr = topicgpID.toString();
		    	return topicgpIDstr;
			}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.INFO,"Exception occured while get topic permission {0}", e);
    	}
    	return null;
    }
	
	
	/**
	 * Moves a subtree under another root. fromId and all its descendants are collected from the
	 * full topic table, and their Topic_Root.ROOT is set to toId.
	 */
	public boolean updateTopicRoot(Long fromId, Long toId) throws Exception
	{
	 	DataObject SDO = getSolutionData();
	 	Vector vect = new Vector();
	 	vect = getSubTopicsVector(fromId,SDO,vect);
	 	boolean result = updateTopicRootDB(vect,toId);
	 	return result;
	}
    
	/**
	 * Loads every KB_Topics row of every department, each with its TopicHierarchy row, sorted by
	 * name, for the in-memory walks below.
	 */
	public DataObject getSolutionData() throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("KB_Topics"));
        
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[] {
            "TOPICID"}, new String[] {"TOPICID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join);
        
        SortColumn sortCol = new SortColumn(new Column("KB_Topics", "TOPICNAME"), true);
        sqImpl.addSortColumn(sortCol);
        
        sqImpl.addSelectColumn(new Column("KB_Topics", "*"));
        sqImpl.addSelectColumn(new Column("TopicHierarchy", "*"));
        
        DataObject SDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        return SDO;
    }
	
	/**
	 * Appends the topic and then its descendants, depth-first, using only the loaded DataObject.
	 * The same Vector is filled and returned.
	 */
	public Vector getSubTopicsVector(Long topicId,DataObject obj,Vector vect) throws Exception
    {
        vect.addElement(topicId);
        Criteria crit = new Criteria(new Column("TopicHierarchy", "PARENTID"), topicId, QueryConstants.EQUAL);        
        Iterator iterate = obj.getRows("TopicHierarchy", crit);        
        while(iterate.hasNext())
        {
            Long subTopics = (Long)((Row)iterate.next()).get("TOPICID");
            getSubTopicsVector(subTopics,obj,vect);
        }
        return vect;
    }
    
	 /**
	  * Runs one ROOT update per topic. The result is that of the last update only, and false for
	  * an empty vector.
	  */
	 public boolean updateTopicRootDB(Vector vect,Long id) throws Exception
	{
	 	boolean result = false;
	 	for(int i=0;i<vect.size();i++){
	 		result = dbUtils.updateColumnStatus("Topic_Root","ROOT",id,new Criteria(new Column("Topic_Root","TOPICID"),vect.get(i),QueryConstants.EQUAL));
	 	}
	 	return result;
    }
	
	/**
	 * Recomputes the root of each listed topic from the hierarchy as currently stored and writes
	 * it to Topic_Root, one update per topic. The result is that of the last update.
	 */
	public boolean changeRootOnDeleteTopic(Vector vect) throws Exception
	{
	 	boolean result = false;
	 	logger.log(Level.INFO,"INSIDE ROOT_TOPIC UPDATE");
	 	DataObject solnDO = getSolutionData();
	 	for(int i=0;i<vect.size();i++)
	 	{
	 	    Long id = (Long)vect.get(i);
	 	    Long root = GetTopicRootValue(solnDO, id);
	 	    logger.log(Level.INFO,"TOPIC ID TO CHANGE IS "+id+" TO "+root);
	 	    result = dbUtils.updateColumnStatus("Topic_Root","ROOT",root,new Criteria(new Column("Topic_Root","TOPICID"),id,QueryConstants.EQUAL));
	 	}
	 	return result;
    }
	
	/**
	 * Follows PARENTID links upward through the loaded DataObject until getValue finds no parent,
	 * and returns that topmost ID. For 4 under 2 under 1, it returns 1.
	 */
	public Long GetTopicRootValue(DataObject dob,Long topicId) throws Exception
	{
	    Long root = topicId;
	    Criteria crit = new Criteria(new Column("TopicHierarchy","TOPICID"),topicId,QueryConstants.EQUAL);
	    Long db_root = (Long)dob.getValue("TopicHierarchy", "PARENTID", crit);
	    if(db_root == null)
	        return root;
	    root = GetTopicRootValue(dob,db_root);
	    return root;
	}
	
	public TreeMap getDefaultViews(HttpServletRequest request)throws Exception
	{
		TreeMap viewList = getDefaultViews(request, null);
		return viewList;
	}
	
	/**
	 * Builds the solution list views for the session. Technicians get their saved view order for
	 * module 11 when manageViews is null. When manageViews is "true" or nothing was found, they
	 * get the fixed default views plus filters from getFiltersAsTree instead. Requesters get All
	 * and Recent; other sessions get an empty map.
	 */
	public TreeMap getDefaultViews(HttpServletRequest request, String manageViews)throws Exception
	{
	  String utype = (String)request.getSession().getAttribute("userType");
      SDResourceBundle bnd = new SDResourceBundle(request);
      Long departmentID = sdUtil.getDepartmentID(request);
      TreeMap viewList = new TreeMap(new CompareImpl());
	  if("Technician".equals(utype))
      {
    	  // Only a null manageViews reads the saved order. Any other value starts from the empty
    	  // map, and the size check then loads the defaults.
    	  if(manageViews==null)
    		  viewList = sdUtil.getReOrderedViewsAsTree(request,new Long(11), departmentID); 
          if("true".equals(manageViews) || viewList.size()<1)
          {
              viewList.put("RecentSolutions",bnd.getString("sdp.solution.listview.recentsolutions"));
              viewList.put("AllSolutions",bnd.getString("sdp.solution.listview.allsolutions"));
              viewList.put("AllApprovedSolutions",bnd.getString("sdp.solution.listview.approvedsolutions"));
              viewList.put("Approval_PendingSolutions",bnd.getString("sdp.solution.listview.approvalpendingsolutions"));
              viewList.put("AllUnApprovedSolutions",bnd.getString("sdp.solution.listview.unapprovedsolutions"));
              viewList.put("RejectedSolutions",bnd.getString("sdp.solution.listview.rejectedsolutions"));
              viewList.put("ExpiredSolutions",bnd.getString("scp.solutions.expiredsolutions"));
              viewList.put("Solutions_Expiring_In_7days",bnd.getString("sdp.contract.conViewAct.sel3"));
              viewList = sdUtil.getFiltersAsTree(new Integer(11), request, viewList);		  
          }
        }
        if(("Requester").equals(utype))
  	    {
        	viewList.put("AllSolutions",bnd.getString("sdp.solution.listview.allsolutions"));
        	viewList.put("RecentSolutions",bnd.getString("sdp.solution.listview.recentsolutions"));
        }
        return viewList;
	}
	
	/**
	 * Only technicians get the pending-approvals view; others get an empty map.
	 */
	public TreeMap getDefaultSolCommentViews(HttpServletRequest request)throws Exception
	{
	  String utype = (String)request.getSession().getAttribute("userType");
      TreeMap viewList = new TreeMap(new CompareImpl());
	  if("Technician".equals(utype))
      {
          SDResourceBundle bnd = new SDResourceBundle(request);
          viewList.put("PendingApprovals",bnd.getString("sdp.home.pendingapproval.summary.heading"));
      }
      return viewList;		
	}
	
	/**
	 * Collects the title, description and times, plus attachment details, into a Hashtable.
	 * Hashtable rejects null values, hence the check before each put. A -1 LASTUPDATEDTIME,
	 * meaning never updated, leaves UPDATEDTIME out.
	 */
	public Hashtable getSolutionDetails(Long solutionID) throws Exception
    {
      Hashtable kbContents = new Hashtable();
      Long updatedTime=null;
      DataObject kbDO = sdUtil.getSolutionDataObject(solutionID);
      logger.log(Level.FINEST, "SolutionInfo : {0}", kbDO);
      if(kbDO.isEmpty())
      {
          ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
          sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
          throw sde;
      }

      kbContents.put("SOLUTIONID",solutionID);

      if (kbDO.containsTable("solution"))
      {
        String title = (String)kbDO.getFirstValue("solution", "TITLE");
        if (title != null)
        {
          kbContents.put("TITLE", title);            
        }
          String resolution = (String)kbDO.getFirstValue("solution", "DESCRIPTION"); 
          if (resolution != null){
              kbContents.put("RESOLUTION", resolution);            
          }
      }

      if (kbDO.containsTable("sol_info"))
      {
          Long createdTime = (Long)kbDO.getFirstValue("sol_info", "CREATEDTIME");
          if(createdTime != null)
          {
              kbContents.put("CREATEDTIME",createdTime);
          }
          updatedTime = (Long)kbDO.getFirstValue("sol_info", "LASTUPDATEDTIME");
          if(updatedTime != null && updatedTime != -1 && updatedTime != null)
          {
              kbContents.put("UPDATEDTIME",updatedTime);
          }         
      }
      kbContents.put("attachmentDetails", getAttachmentDetails(solutionID));
      return kbContents;
    }
	
	
    /**
     * Filters solution IDs, usually search hits, to those the session may see, keeping the input
     * order. Technicians keep the list unchanged. Requesters and sessions without a known type get
     * only public, approved, unexpired solutions, possibly limited further to a topic group. A
     * "Restrict", "notopics" or null template returns an empty list.
     */
    public ArrayList getSolutionsForUser(ArrayList parentIDs, HttpServletRequest request) throws Exception{
    ArrayList newparentIDs = new ArrayList();
    HttpSession session = request.getSession();
    String utype = (String)session.getAttribute("userType");
    Criteria critAcc = null;
    boolean isAccountBased = false;
    String acctemplate = null;
    if (utype != null && utype.equals("Technician"))
    {
    	newparentIDs = parentIDs;
    }
    else if (utype != null && utype.equals("Requester"))
    {
        Long departmentID = sdUtil.getDepartmentID(request);
        Long uID = (Long)request.getSession().getAttribute("userID");
        Hashtable uht = CustomersUtil.getInstance().getCustomerNameForRequester(uID);
        Long accId = (Long)uht.get("CustomerID");
        Criteria suba = new Criteria(new Column("SubAccount","SUBACCOUNTID"),accId,QueryConstants.EQUAL);
        Long issubacc = (Long)dbUtils.getResultObject("SubAccount",suba,"SUBACCOUNTID");
        if(issubacc != null)
        {
        	logger.log(Level.INFO, "Entering if sub acc topic : ");
        	accId = (Long)dbUtils.getResultObject("SubAccount",suba,"PARENTACCOUNTID");
        	logger.log(Level.INFO, "primary accId : {0}", accId);
        }
        if(accId != null)
	    {
	    	    // This overload comes from SelectQueryUtil and has its own return values.
	    	    // "Restrict" hides everything, "-1" allows all topics, and anything else is parsed
	    	    // as a topic group ID.
	    	    String solnTypeStr = SelectQueryUtil.getInstance().GetAccountTopicCheck(accId,departmentID);
	    	    if(solnTypeStr !=null && solnTypeStr.equals("Restrict"))//true 
	    	    {
	    	    	return newparentIDs;
	        	}
	    	    else if("-1".equals(solnTypeStr))
	    	    {
	    	    	isAccountBased=false;
	    	    }
	    	    else
	    	    {	
	    	    	   critAcc = new Criteria(new Column("TopicGroup_Topics","TOPICGROUPID"), new Long(solnTypeStr), QueryConstants.EQUAL);
	    	    	   isAccountBased=true;
	    	    }
	    }
	    else
	    {
	    	   acctemplate = sdUtil.getSolutionViewDetails("UserWithoutAccount");
	    	   if(acctemplate!=null && acctemplate.equals("alltopics"))
	    	   {
	    		   isAccountBased=false;
	    	   }
	    	   else if(acctemplate==null || acctemplate.equals("notopics"))
	    	   {
	    		   return newparentIDs;
	    	   }
	    	   else
	    	   {
	    		    critAcc = new Criteria(new Column("TopicGroup_Topics","TOPICGROUPID"), new Long(acctemplate), QueryConstants.EQUAL);
	    		    isAccountBased=true;
	        	}
	    }    
    }
    else
    {
	    	// Portal sessions without a user type: an all-topics setting limits results to the
	    	// portal's departments, and any other setting limits them to the group's topics.
	    	Long portalID = sdUtil.getPortalID(request);
	    	acctemplate = sdUtil.getSolutionViewForNLUser(portalID);
	    	if(acctemplate!=null && acctemplate.equals("alltopics"))
	    	{
	    		isAccountBased=false;
	    		Long[] departmentIDs = sdUtil.getDepartmentIDsForPortal(portalID);
	    	    critAcc = new Criteria(Column.getColumn("kb_topics", "DEPARTMENTID"), departmentIDs, QueryConstants.IN);
	    	}
	    	else if(acctemplate==null || acctemplate.equals("notopics"))
	    	{
	    		return newparentIDs;
	    	}
	    	else
	    	{
	    		critAcc = new Criteria(new Column("TopicGroup_Topics","TOPICGROUPID"), new Long(acctemplate), QueryConstants.EQUAL);
	    		isAccountBased=true;
	    	}
	    	// The type is switched so that the query below applies the requester rules to these
	    	// sessions.
	    	utype = "Requester"; 
    }
    if(("Requester").equals(utype))
	{

		    String[] baseTableColumns1 = new String[]
		    {
		       "SOLUTIONID"
		    };
		    String[] referencedTableColumns1 = new String[]
		    {
		       "SOLUTIONID"
		    };
		   	    
		   	Table tb = new Table("Solution","solution");
		   	SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
		   	Join join1 = new Join("Solution","SolutionInfo",baseTableColumns1,referencedTableColumns1,"solution","sol_info",Join.INNER_JOIN);
			sqImpl.addJoin(join1);
		    String[] baseTableColumns2 = new String[]
		    {
		       "SOLUTIONID"
		    };
		    String[] referencedTableColumns2 = new String[]
		    {
		       "SOLUTIONID"
		    };
		   	Join join2 = new Join("SolutionInfo","SolutionCreationInfo",baseTableColumns2,referencedTableColumns2,"sol_info","sol_crinfo",Join.LEFT_JOIN);
			sqImpl.addJoin(join2);
		    Join join3 = new Join("Solution", "KB_Topics", new String[] {"TOPICID"},new String[] {
		    "TOPICID"}, "solution", "kb_topics",Join.LEFT_JOIN);
		    sqImpl.addJoin(join3);   	
		   	if(isAccountBased)
		   	{
		   		// Same topic rule as getTopicDataObject: each topic is joined to its root through
		   		// Topic_Root, and the root to the group through TopicGroup_Topics.
		   		Join joinAcc = new Join("kb_topics","Topic_Root",new String[]{"TOPICID"},new String[]{"TOPICID"},Join.INNER_JOIN);
		        Join joinb = new Join("Topic_Root","TopicGroup_Topics",new String[]{"ROOT"},new String[]{"TOPICID"},Join.INNER_JOIN);
		        sqImpl.addJoin(joinAcc);
		        sqImpl.addJoin(joinb);		   		
		   	}
	        
		   	Criteria criteria = new Criteria(new Column("sol_info", "ISPUBLIC"), Boolean.valueOf(true), QueryConstants.EQUAL);
	        Long approveStatus = getInstance().getSolutionStatusId("Approved");
	        Criteria criteria1= new Criteria(new Column("solution", "STATUSID"), approveStatus, QueryConstants.EQUAL);
	        criteria1 = criteria1.and(new Criteria(new Column("solution", "ISEXPIRED"), Boolean.valueOf(false), QueryConstants.EQUAL));
	        criteria = criteria.and(criteria1);
	        if(critAcc!=null)
	        	criteria = criteria.and(critAcc);
  		   	// Only IDs from the input list can come back; the query result is used as a membership
  		   	// set.
  		   	Criteria criteria_sol = new Criteria(new Column("solution","SOLUTIONID"),parentIDs.toArray(), QueryConstants.IN);
  		    criteria = criteria.and(criteria_sol);
	        sqImpl.setCriteria(criteria);
	        sqImpl.addSelectColumn(new Column("solution", "SOLUTIONID"));

	        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
	        ArrayList newArr = new ArrayList();
	        if (!dObject.isEmpty()) 
	        {
	        	Iterator it = dObject.getRows("solution");
		        while (it.hasNext()) 
		        {
		        	Row row = (Row) it.next();
		        	Long solID = (Long) row.get("SOLUTIONID");
		        	newArr.add(solID);
		        }	
			}
	        // Walks the input list rather than the query result so the search ranking order
	        // survives. IDs are normalized to Long through toString.
	        for (int i=0;i<parentIDs.size();i++)
	        {
	        	Long id = new Long(parentIDs.get(i).toString());
	        	if(newArr.contains(id))
	        	{
	        		newparentIDs.add(id);
	        	}
	        }
	}
    return newparentIDs;
   }

    /**
     * Returns one page of visible solutions as Hashtables for display and stores the total visible
     * count in the request attribute solTotalCount. startIndex is 1-based, and lastIndex is
     * inclusive and capped at the total. With startIndex 11, lastIndex 20 and 15 visible
     * solutions, list positions 10 to 14 are read. A null list gives an empty page and a count of
     * 0.
     */
    public Vector getSolutionSearchVector(ArrayList parentIDs,int startIndex,int lastIndex, HttpServletRequest request) throws Exception{
	Vector vec = new Vector();
	int totalCount = 0; //If null parentIDs, then return with zero count 
   	if(parentIDs!=null){
   		parentIDs = getSolutionsForUser(parentIDs,request); //takencare for user and account check
   		
   		totalCount = parentIDs.size();
   		int lastCount = lastIndex;
  		if(totalCount < lastIndex)//to ensure it is lesser than the last index
  		{
  			lastCount = totalCount;
  		}
  		
  		for(int i=startIndex-1; i<lastCount; i++)
  		{
    	    final Long solutionID = new Long(parentIDs.get(i).toString());
           	Hashtable reqHT1 = new  Hashtable();
            // One DataObject is loaded per solution on the page.
            DataObject kbDO = sdUtil.getSolutionDataObject(solutionID);

        	if(!kbDO.isEmpty()){          	
            	String title="";			   
	        	String desc="";
	        	String category="";
  			    String createdon="";
    		    String createdby="";
    		    Long views = null;
    		      
                  if (kbDO.containsTable("solution"))
                  {
                      title = (String)kbDO.getFirstValue("solution", "TITLE");
                      // Title and description are stripped of HTML and cut to 100 and 150
                      // characters respectively.
                      title=StringUtil.getInstance().getUnHTMLTrimmedString(title,100);
                      
                      desc = (String)kbDO.getFirstValue("solution", "DESCRIPTION");
                      StringUtil strUtil = new StringUtil();
                      desc =(String) strUtil.getUnHTMLTrimmedString(desc, 150);
                  }
      
                  if (kbDO.containsTable("sol_info"))
                  {
                      Long createdTime = (Long)kbDO.getFirstValue("sol_info", "CREATEDTIME");
                      createdon =  sdUtil.getTimeAsString(sdUtil.getLoggedInUserID(request), createdTime, "-");
                      views = (Long)kbDO.getFirstValue("sol_info", "NOOFHITS"); 
                  }
      
                  if (kbDO.containsTable("kb_topics"))
                  {
                       category = (String)kbDO.getFirstValue("kb_topics", "TOPICNAME");
                  }
    			  if (kbDO.containsTable("sol_crinfo"))
                  {
        	            Long  owner = (Long)kbDO.getFirstValue("Creator", "USER_ID");
        	            createdby = (String)kbDO.getFirstValue("Creator", "FIRST_NAME");
                  }
        	          
          		  reqHT1.put("solutionID", solutionID);
                  // Hashtable rejects nulls, so each value is added only when present.
                  if(title != null)
                  {
                  reqHT1.put("title", title);
                  }
                  if(desc != null)
                  {
                  reqHT1.put("desc", desc);
                  }
                  if(category != null)
                  {
                  reqHT1.put("category", category);
                  }
                  if(createdon != null)
                  {
                  reqHT1.put("createdon", createdon);
                  }
                  if(views != null)
                  {
                  reqHT1.put("views", views);
                  }
                  if(createdby != null)
                  {
                  reqHT1.put("createdby", createdby);
                  }
                  vec.add(reqHT1);
          	}
       }
	}
   	request.setAttribute("solTotalCount", totalCount);   	
   	return vec;
    }
    

	public ArrayList getSearchSolutionIDs(String searchText,Long departmentID,HttpServletRequest request) throws Exception
	{
		Long[] department = new Long[1];
		department[0]=departmentID;
		ArrayList parentIDs = getSearchSolutionIDs(searchText, department, request);
		return parentIDs;
	}
	
	/**
	 * Searches the index for the Solution module in the given departments and filters the hits
	 * through getSolutionsForUser. Null comes back when the search returns no Solution entry.
	 */
	public ArrayList getSearchSolutionIDs(String searchText,Long[] department, HttpServletRequest request) throws Exception
	{
		String[] modules = new String[]{"Solution"};
	    Hashtable hash = SearchFiles.search(searchText, modules, department);
		ArrayList parentIDs =(ArrayList) hash.get("Solution");
		
		if(parentIDs != null)
		{
		parentIDs = getSolutionsForUser(parentIDs,request); //Added to take care of catering user access after search

		}
	 return parentIDs;	
	}
	
    /**
     * Maps each top-level topic to its children, shortened by truncate_SubTopics. Everything is
     * read from the given DataObject without further queries.
     */
    private LinkedHashMap getTruncated_SubTopics(LinkedHashMap topics , DataObject allSolutionsDo) throws Exception
	{
        LinkedHashMap hash = new LinkedHashMap();
        Set topicsSet = topics.entrySet();
        Iterator topicsIt = topicsSet.iterator();
        while (topicsIt.hasNext())
        {
        	Map.Entry entry = (Map.Entry) topicsIt.next();
        	Long topicID = (Long) entry.getKey();
            LinkedHashMap orgsubTopicsHash = get_SubTopics(topicID,allSolutionsDo);
            LinkedHashMap truncSubTopic = truncate_SubTopics(orgsubTopicsHash);
            hash.put(topicID, truncSubTopic);
        }
        return hash;
	}
    
    /**
     * Picks the KB_Topics rows in the loaded DataObject whose hierarchy row names topicID as
     * parent, mapping ID to name in the loaded order.
     */
    private LinkedHashMap get_SubTopics(Long topicID, DataObject allSolutionsDO) throws Exception
	{
    	LinkedHashMap hash = new LinkedHashMap();
    	Criteria topicCrit = new Criteria(new Column("TopicHierarchy", "PARENTID"), topicID, QueryConstants.EQUAL);
    	Iterator it = allSolutionsDO.getRows("KB_Topics", topicCrit);
    	while (it.hasNext())
    	{	
    		Row row = (Row) it.next();
    		if (row != null)
    		{
    			hash.put(row.get("TOPICID"), row.get("TOPICNAME"));
    		}
    	}
    	return hash;
    }
    
    /**
     * Keeps children while the names collected so far, each followed by ", ", add up to at most 50
     * characters. With names of 20 characters each, the first gives 22 and is kept, and the second
     * gives 44 and is kept. The third gives 66, so -1 mapped to "truncated" is added in its place
     * and the loop ends.
     */
    private LinkedHashMap truncate_SubTopics(LinkedHashMap subTopicsHash) throws Exception
    {
		String checkTopicLength = null;
		LinkedHashMap truncSubTopic = new LinkedHashMap();
		Set subTopicsSet = subTopicsHash.entrySet();
		Iterator keys = subTopicsSet.iterator();
		while (keys.hasNext())
		{
			Map.Entry entry = (Map.Entry) keys.next();
			Long topicID = (Long) entry.getKey();
			String topicName = (String) entry.getValue();
			if (checkTopicLength == null)
			{
				checkTopicLength = topicName + ", ";
			} else
			{
				checkTopicLength = topicName + ", " + checkTopicLength;
				if (checkTopicLength.length() > 50)
				{
					truncSubTopic.put(new Long(-1), "truncated");
					break;
				}
			}
			truncSubTopic.put(topicID, topicName);
		}
		return truncSubTopic;
	}
    
    /**
     * Same flattening as getAllTopicsWithHierarchy, but each name and child list comes from the
     * loaded DataObject, so no query runs per topic.
     */
    public LinkedHashMap get_AllTopicsWithHierarchy(LinkedHashMap mainTopics, DataObject topicDo,boolean isIndented) throws Exception
    {
        LinkedHashMap subTopics = new LinkedHashMap();
        LinkedHashMap topicHier = new LinkedHashMap();
        Set topicsSet = mainTopics.entrySet();
        Iterator topicsIt = topicsSet.iterator();
        while (topicsIt.hasNext())
        {
            Map.Entry entry = (Map.Entry) topicsIt.next();
            Long topicID = (Long) entry.getKey();
            subTopics = get_Hierarchy(topicID, topicHier, 0, isIndented, topicDo);
        }
        return subTopics;
    }
    
    /**
     * Same pre-order walk as getHierarchy, reading names and children from the DataObject. Every
     * topic reached must have a KB_Topics row in it.
     */
    private LinkedHashMap get_Hierarchy(Long topicID, LinkedHashMap topicHier, int level, boolean isIndented, DataObject topicDo) throws Exception
    {
        Criteria criteria = new Criteria(new Column("KB_Topics", "TOPICID"), topicID, QueryConstants.EQUAL);
        Row topic_Row = topicDo.getRow("KB_Topics", criteria);
        String str = (String) topic_Row.get("TOPICNAME");
        if (isIndented) 
        {
            topicHier.put(topicID, indentSubTopics(level)+URLEncoder.encode("&#8226;&nbsp;", "UTF-8")+URLEncoder.encode(StringUtil.escapeHtml(str), "UTF-8"));
        } else 
        {
            topicHier.put(topicID, str);
        }
        LinkedHashMap subTopicsHash = get_SubTopics(topicID,topicDo);
        Set subtopicsSet = subTopicsHash.entrySet();
        Iterator subtopicsIt = subtopicsSet.iterator();
        while (subtopicsIt.hasNext())
        {
            Map.Entry entry = (Map.Entry) subtopicsIt.next();
            Long subtopicID = (Long) entry.getKey();
            get_Hierarchy(subtopicID, topicHier, level + 1, isIndented, topicDo);
        }
        return topicHier;
    }
    
    /**
     * Stores the user's rating row, then raises NOOFLIKES or NOOFDISLIKES by one with a read and
     * an update. The prefix increment changes the local value, so the returned LIKES and DISLIKES
     * already include this vote.
     */
    public HashMap rateSolution(Long solID, String isLiked, Long userID) throws Exception
    {
    	boolean liked = "true".equals(isLiked);
    	DataObject rateDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    	Row r = new Row("SolRatingInfo");
    	r.set("SOLUTIONID", solID);
    	r.set("USERID", userID);
    	r.set("ISLIKED", liked);
    	rateDO.addRow(r);
    	ResourcesUtil.getInstance().getPersistenceRemote().add(rateDO);

		Criteria crit = new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"),solID,QueryConstants.EQUAL);
		DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionInfo", crit);
		Row solRow = solDO.getFirstRow("SolutionInfo");
		Long noLikes = (Long)solRow.get("NOOFLIKES");
		Long noDisLikes = (Long)solRow.get("NOOFDISLIKES");
		if(liked)
		{
			solRow.set("NOOFLIKES", new Long(++noLikes));
		}
		else
		{
			solRow.set("NOOFDISLIKES", new Long(++noDisLikes));
		}
		solDO.updateRow(solRow);
		ResourcesUtil.getInstance().getPersistenceRemote().update(solDO);
		HashMap hash = new HashMap();
		hash.put("LIKES", new Long(noLikes.longValue()));
		hash.put("DISLIKES", new Long(noDisLikes.longValue()));
    	return hash;
    }
    
    /**
     * Returns "true" or "false" from the user's stored rating, or "NoRating" when no rating exists
     * or the lookup fails.
     */
    public String getSolRatingForUser(Long solID, Long userID)
    {
    	String rating = "NoRating";
    	try
    	{
			Criteria crit = new Criteria(Column.getColumn("SolRatingInfo","SOLUTIONID"),solID,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SolRatingInfo","USERID"),userID,QueryConstants.EQUAL));
			DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolRatingInfo", crit);
			if(!solDO.isEmpty() && solDO.containsTable("SolRatingInfo"))
			{
				Row solRow = solDO.getFirstRow("SolRatingInfo");
				rating = ((Boolean)solRow.get("ISLIKED")).toString();
			}    		
    	}
    	catch(Exception e)
    	{
			logger.log(Level.SEVERE, "Exception while getting solution rating for user "+e);
    	}
    	return rating;
    }
    
    /**
     * Counts comments with a COUNT query over its own connection, which is closed in finally.
     * Requesters and callers without a user type count only public comments with the Approved
     * status; technicians count all comments. Errors are logged and the count stays 0.
     */
    public Long getSolutionCommentCount(Long solID, String userType)
    {
    	Long commetCount = 0l;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try
        {
    	SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("SolutionComments"));
		Criteria crit = new Criteria(Column.getColumn("SolutionComments","SOLUTIONID"),solID,QueryConstants.EQUAL);
		if(userType == null || "Requester".equalsIgnoreCase(userType))
		{
			Criteria publicCrit = new Criteria(Column.getColumn("SolutionComments","ISPUBLIC"),Boolean.valueOf(true),QueryConstants.EQUAL);
			Criteria statusCrit = new Criteria(Column.getColumn("SolutionComments","STATUSID"),getSolutionStatusId("Approved"),QueryConstants.EQUAL,false);
			crit=crit.and(publicCrit).and(statusCrit);
		}
	    sqImpl.setCriteria(crit);
		Column col = Column.getColumn("SolutionComments","COMMENTID").count();
		col.setColumnAlias("CommentCount");
		sqImpl.addSelectColumn(col);
        conn = relapi.getConnection();
    	ds = relapi.executeQuery(sqImpl, conn);
        while (ds.next())
        {
        	// The count comes back as an Integer here and is widened into the Long result.
        	commetCount = new Long(((Integer) ds.getValue("CommentCount")).intValue());
        }
        ds.close();
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE, "Exception while getting solution comments count "+e);
        	e.printStackTrace(); 
        }
        finally
        {
        	         try
                   {
   					if(ds!=null)
   					  ds.close();
   					if(conn != null)
   					  conn.close();
                   }
   	        	  catch(Exception e)
   	              {
   		              logger.log(Level.INFO, "Exception while closing connection in finally    "+e);
   	              }
        }
        return commetCount;        
    }
    
    /**
     * Builds the comment query joined to the commenter's name and the status name. It applies the
     * same requester rule as getSolutionCommentCount, but matches the status by name. Comments
     * sort by date ascending unless "desc" is passed.
     */
    public SelectQueryImpl getSolutionCommentsSq(Long solID, String userType, String solCommentsSortType) throws Exception
    {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("SolutionComments"));
        Join join1 = new Join("SolutionComments", "AaaUser", new String[] {"USERID"},new String[] {
        "USER_ID"},  Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        Join join2 = new Join("SolutionComments", "Sol_StatusDefinition", new String[] {"STATUSID"},new String[] {
        "STATUSID"},  Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
		Criteria crit = new Criteria(Column.getColumn("SolutionComments","SOLUTIONID"),solID,QueryConstants.EQUAL);
		if(userType == null || "Requester".equalsIgnoreCase(userType))
		{
			Criteria publicCrit = new Criteria(Column.getColumn("SolutionComments","ISPUBLIC"),Boolean.valueOf(true),QueryConstants.EQUAL);
			Criteria statusCrit = new Criteria(Column.getColumn("Sol_StatusDefinition","STATUSNAME"),"Approved",QueryConstants.EQUAL,false);
			crit=crit.and(publicCrit).and(statusCrit);
		}
	    sqImpl.setCriteria(crit);
        sqImpl.addSelectColumn(Column.getColumn("SolutionComments", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Sol_StatusDefinition", "STATUSID"));
        sqImpl.addSelectColumn(Column.getColumn("Sol_StatusDefinition", "STATUSNAME"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn(
                "AaaUser", "FIRST_NAME"));
        boolean isSolCommentSortType = true;
        if("desc".equals(solCommentsSortType))
        {
            isSolCommentSortType = false;                    
        }
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SolutionComments", "COMMENTDATE"), isSolCommentSortType));
        return sqImpl;
    }
    
    /**
     * Returns comments as JSON. API mode uses camelCase keys under solutionComment, present even
     * when empty. Other modes use upper-case keys under DETAILS, present only when rows exist.
     * countFrom and count page the query when both are given. Any error is logged and the JSON
     * built so far is returned.
     */
    public JSONObject getSolutionComments(Long solID, String userType, Long userID, Integer countFrom, Integer count,  String solCommentsSortType, String mode)
    {
    	JSONObject mainJson = new JSONObject(); 
    	JSONArray commentsArray = new JSONArray();
    	try
    	{
        SelectQueryImpl sqImpl = getSolutionCommentsSq(solID, userType,solCommentsSortType);
        if (countFrom!=null && count!=null){
        	Range range= new Range(countFrom,count);
            sqImpl.setRange(range);
        }
		DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
    	if(!solDO.isEmpty() && solDO.containsTable("SolutionComments"))
		{
        	Iterator it = solDO.getRows("SolutionComments");
            Long date = null;
        	while (it.hasNext())
            {
        		Row r = (Row)it.next();
           		date = (Long)r.get("COMMENTDATE");
           		Criteria c1 = new Criteria(Column.getColumn("AaaUser","USER_ID"),(Long)r.get("USERID"),QueryConstants.EQUAL);
          		String name = (String)solDO.getValue("AaaUser","FIRST_NAME",c1);
          		Criteria c2 = new Criteria(Column.getColumn("Sol_StatusDefinition","STATUSID"),(Long)r.get("STATUSID"),QueryConstants.EQUAL);
              	String status = (String) solDO.getValue("Sol_StatusDefinition","STATUSNAME",c2);
            	JSONObject json = new JSONObject();
            	if("API".equals(mode))
            	{
                	json.put("commentID", (Long)r.get("COMMENTID"));
                	json.put("commentText", (String)r.get("COMMENTTEXT"));
                    json.put("date", ServiceDeskUtil.getInstance().getTimeAsString(userID, date, "-"));
                    json.put("isPublic", (Boolean)r.get("ISPUBLIC"));
                    json.put("userName", name);
                    json.put("status", status);            		
            	}
            	else
            	{
            		json.put("COMMENTID", (Long)r.get("COMMENTID"));
                	json.put("COMMENT", (String)r.get("COMMENTTEXT"));
                	json.put("DATE", ServiceDeskUtil.getInstance().getTimeAsString(userID, date, "-"));
                    json.put("USERID", (Long)r.get("USERID"));
                    json.put("ISPUBLIC", (Boolean)r.get("ISPUBLIC"));
                    json.put("USERNAME", name);
                    json.put("STATUS", status);
            	}
            	commentsArray.put(json);
            }
        	if(!"API".equals(mode))
        	{
            	mainJson.put("DETAILS", commentsArray);        		
        	}
		}
    	if("API".equals(mode))
    	{
    		mainJson.put("solutionComment", commentsArray);
    	}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception while getting solution comments list "+e);
        	e.printStackTrace();     		
    	}
    	return mainJson;
    }
    
    /**
     * Adds a comment and raises the solution's NOOFCOMMENTS inside one user transaction, then
     * queues the comment for indexing after the commit. Technician comments are Approved, and
     * public or private as the isPublic string says. Other comments are public and wait in
     * Approval Pending. On any exception, ServiceDeskUtil.rollback is called and the exception
     * rethrown.
     */
    public void addSolutionComments(HashMap hash) throws Exception
    {
    	try
    	{
    	logger.log(Level.INFO, "addSolutionComments hash {0}", hash);
	    ResourcesUtil.getInstance().getUserTransaction().begin();
    	DataObject commentDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    	Row r = new Row("SolutionComments");
    	r.set("SOLUTIONID", (Long)hash.get("solID"));
    	r.set("COMMENTTEXT", (String)hash.get("comment"));
    	r.set("USERID", (Long)hash.get("userID"));
    	r.set("COMMENTDATE", new Long(System.currentTimeMillis()));
    	r.set("USERID", (Long)hash.get("userID"));
    	boolean isPublic = true;
    	String userType = (String)hash.get("userType");
    	Long statusID = getSolutionStatusId("Approval Pending");
    	if("Technician".equals(userType))
    	{
    		statusID = getSolutionStatusId("Approved");
        	// Boolean.valueOf(String) is true only for "true", ignoring case, so a missing value
        	// makes the comment private.
        	isPublic = Boolean.valueOf((String)hash.get("isPublic"));
    	}
    	r.set("STATUSID", statusID );
    	r.set("ISPUBLIC", isPublic);
    	commentDO.addRow(r);
    	DataObject kbAdded = ResourcesUtil.getInstance().getPersistenceRemote().add(commentDO);

    	Criteria crit = new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"),(Long)hash.get("solID"),QueryConstants.EQUAL);
		DataObject solCmtDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionInfo", crit);
		Row solRow = solCmtDO.getFirstRow("SolutionInfo");
		Long count = (Long)solRow.get("NOOFCOMMENTS");
		// A null counter counts as 0, so the first comment sets it to 1.
		if(count!=null)
		{
			count = new Long(count.longValue()+1);
		}
		else{
			count=new Long(1l);
		}
		solRow.set("NOOFCOMMENTS", count);
		solCmtDO.updateRow(solRow);
		ResourcesUtil.getInstance().getPersistenceRemote().update(solCmtDO);	
	   
	    ResourcesUtil.getInstance().getUserTransaction().commit();
	    r = kbAdded.getFirstRow("SolutionComments");
	    Long departmentID = getDepartmentForSolution((Long)hash.get("solID"));
	    sdUtil.enterIndexDetails("SolutionComments", "Solution", "Add", (Long) r.get("COMMENTID"), departmentID);	    
    	}
        catch(Exception e)
        {
			ServiceDeskUtil.rollback("Exception while rollback of transaction : addSolutionComments");
            logger.log(Level.SEVERE, "Exception while adding solution comments "+e);
    		e.printStackTrace(); 	
    		throw e;
        }
    }
    
    /**
     * Changes expiry for a comma-separated list of solution IDs. "noEndDate" deletes their expiry
     * rows and clears ISEXPIRED. A date string sets that end-of-day date on every listed solution,
     * creating missing expiry rows, and sets ISEXPIRED from the comparison with now. A null
     * expireDate changes nothing.
     */
    public void makeSolutionActive(HashMap hash) throws Exception
    {
		logger.log(Level.INFO, "IN makeSolutionActive "+hash);
    	String ids = (String)hash.get("ids");
      	String[] idArr = ids.split(",");
      	String expireDate = (String)hash.get("expireDate");
    	int length = idArr.length;
	    if(length>0)
	    {	
	    	Criteria crit = new Criteria(Column.getColumn("SolExpireInfo","SOLUTIONID"),idArr,QueryConstants.IN);
    		Criteria crit1 = new Criteria(Column.getColumn("Solution","SOLUTIONID"),idArr,QueryConstants.IN);
    		if("noEndDate".equals(expireDate))//make not expired..deleting sol expire details
    		{
    			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
    			dbUtils.updateColumnStatus("Solution","ISEXPIRED",Boolean.valueOf(false),crit1);
    		}
    		else if(expireDate!=null)
	    	{
		        Long date=0l;
                Long currentTime = new Long(System.currentTimeMillis());
                // Parsed like the dates in addKB: the end-of-day time is appended, and the
                // day-first pattern is tried before the month-first one.
                expireDate = expireDate + ", 23:59:59";
                try{
                  date = new Long(sdUtil.dateInLong(expireDate,"dd MMM yyyy, HH:mm:ss"));
                }
                catch(Exception e)
                {
                  date = new Long(sdUtil.dateInLong(expireDate,"MMM dd yyyy, HH:mm:ss"));
                }
                if(date!=null && date!=0)
                {
					DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolExpireInfo", crit);
					List arr = new ArrayList();
					Row r = null;
					if (!solDO.isEmpty() && solDO.containsTable("SolExpireInfo"))
					{
						Iterator it = solDO.getRows("SolExpireInfo");
						while (it.hasNext()) {
							r = (Row) it.next();
							arr.add((Long) r.get("SOLUTIONID"));
							// Existing rows get the new date and ISESCALATED false, so escalation
							// can run again for the new date.
							r.set("EXPIREDATE", date);				
							r.set("ISESCALATED", false);						
							solDO.updateRow(r);
						}
					}
					// A count mismatch means some listed solutions had no expiry row; those get
					// one here.
					if(arr.size()!=length)
					{						
						Long id = null;						
						for(int i = 0; i < length; i++)
						{
							id = new Long(idArr[i]);
							if(!arr.contains(id))
							{
								r = new Row("SolExpireInfo");
								r.set("SOLUTIONID",id);
								r.set("EXPIREDATE",date);
								solDO.addRow(r);
							}
						}
					}
					ResourcesUtil.getInstance().getPersistenceRemote().update(solDO);
                    if(date<=currentTime)
                    {
                        //Currently, when make as active we don't send the notifications.
                        dbUtils.updateColumnStatus("Solution","ISEXPIRED",Boolean.valueOf(true),crit1);
                    }
                    else 
                    {
                        dbUtils.updateColumnStatus("Solution","ISEXPIRED",Boolean.valueOf(false),crit1);
                    }
	    		}	    		
	    	}
	    }
	}
    
    /**
     * Applies a status, given by name, to a comma-separated list of solution IDs, one solution at
     * a time. Each gets the status and updater, a history row with the given comments and
     * operation, notifications and reindexing. An unknown status name returns without changes.
     */
    public void updateSolutionStatus(HashMap hash) throws Exception
    {
    	String ids = (String)hash.get("ids");
      	String[] idArr = ids.split(",");
      	String status = (String)hash.get("status");
      	Long statusId = getSolutionStatusId(status);
      	logger.log(Level.INFO, "statusId :::;  "+statusId);
      	if(statusId == null)
      	{
      		return;
      	}
      	for(int i=0; i<idArr.length; i++)
      	{
      		Long solutionId = new Long(idArr[i]);
      		updateSolStatus(solutionId, statusId, (Long)hash.get("userID"));
      		addSolutionHistory(solutionId, (Long)hash.get("userID"), statusId, (String)hash.get("comments"), (String)hash.get("operation"));
      		getInstance().sendStatusChangeNotification(solutionId, statusId, (Long)hash.get("departmentID"));
            sdUtil.enterIndexDetails("Solution", "Solution", "Update", solutionId, (Long)hash.get("departmentID"));
      	}
    }
    
    /**
     * Loads only the columns it changes. It sets the status, LASTUPDATEDTIME and the updater,
     * creating the updater row when missing, and writes them back in one update. A missing
     * solution raises ServiceDeskException with the ER_NO_DATA_EXISTS code.
     */
    public void updateSolStatus(Long solID, Long statusId, Long userID) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Solution"));
        Join join1 = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        Join join2 = new Join("SolutionInfo","SolutionUpdationInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
		Criteria cri = new Criteria(Column.getColumn("Solution","SOLUTIONID"),solID,QueryConstants.EQUAL);
        sqImpl.setCriteria(cri);
        sqImpl.addSelectColumn(Column.getColumn("Solution","SOLUTIONID"));
        sqImpl.addSelectColumn(Column.getColumn("Solution","STATUSID"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","SOLUTIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","LASTUPDATEDTIME"));
        sqImpl.addSelectColumn(Column.getColumn("SolutionUpdationInfo","*"));
		DataObject kbDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
		if (kbDO.isEmpty())
	    {
			ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
			sde.setErrorCode(sdUtil.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
	    }
	    kbDO.set("Solution", "STATUSID", statusId);
	    Long currentTime = new Long(System.currentTimeMillis());
	    kbDO.set("SolutionInfo", "LASTUPDATEDTIME", currentTime);
	    if (kbDO.containsTable("SolutionUpdationInfo"))
	    {
	    	kbDO.set("SolutionUpdationInfo", "LASTUPDATEDBY", userID);
	    }
	    else
	    {
	    	Row updationRow = new Row("SolutionUpdationInfo");
	    	updationRow.set("SOLUTIONID", solID);
	    	updationRow.set("LASTUPDATEDBY", userID);
	    	kbDO.addRow(updationRow);
	    }
	    ResourcesUtil.getInstance().getPersistenceRemote().update(kbDO);	    
	}
    
    /**
     * Sets one status on all listed comments with a single bulk update; an unknown status name
     * changes nothing.
     */
    public void updateSolCommentStatus(HashMap hash) throws Exception
    {
    	String ids = (String)hash.get("ids");
      	String[] idArr = ids.split(",");
      	String status = (String)hash.get("status");
      	Long statusId = getSolutionStatusId(status);
      	if(statusId == null)
      	{
      		return;
      	}
      	if(idArr.length>0)
      	{
    		Criteria cri = new Criteria(Column.getColumn("SolutionComments","COMMENTID"),idArr,QueryConstants.IN);
    		dbUtils.updateColumnStatus("SolutionComments", "STATUSID", statusId, cri);      		
      	}
    }

    
    /**
     * Deletes the listed comments and lowers each affected solution's NOOFCOMMENTS by the number
     * removed, all in one user transaction. Comments 11 and 12 on solution 5 and comment 13 on
     * solution 6 lower solution 5 by 2 and solution 6 by 1. On any exception,
     * ServiceDeskUtil.rollback is called and the exception rethrown.
     */
    public void deleteSolutionComment(HashMap hash) throws Exception
    {
    	try
    	{
	    ResourcesUtil.getInstance().getUserTransaction().begin();
    	String ids = (String)hash.get("ids");
      	String[] idArr = ids.split(",");
      	if(idArr.length>0)
      	{
    		Criteria cri = new Criteria(Column.getColumn("SolutionComments","COMMENTID"),idArr,QueryConstants.IN);
    		DataObject solCmtDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionComments", cri);
    		if (!solCmtDO.isEmpty() && solCmtDO.containsTable("SolutionComments"))
    		{
    			Iterator it = solCmtDO.getRows("SolutionComments");
    			HashMap solMap = new HashMap();
    			ArrayList solArr = new ArrayList();
    			while(it.hasNext())
    			{    
    				Row r = (Row)it.next();
    				Long solID = (Long)r.get("SOLUTIONID");
    				// solMap counts the deleted comments per solution, and solArr lists each
    				// solution once for the counter query.
    				long count=1;
    				if(solMap.containsKey(solID))
    				{
    					count = ((Long)solMap.get(solID)).longValue();
    					count++;
    		    	}
    		    	else
    		    	{
    		    		solArr.add(solID);
    		    	}
    		    	solMap.put(solID, new Long(count));
    			}
    			solCmtDO.deleteRows("SolutionComments", cri);
    		    ResourcesUtil.getInstance().getPersistenceRemote().update(solCmtDO);	
          		Criteria crit = new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"),solArr.toArray(),QueryConstants.IN);
          		solCmtDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SolutionInfo", crit);
          		it = solCmtDO.getRows("SolutionInfo");
    			while(it.hasNext())
    			{
    				Row r = (Row)it.next();
    				Long solID = (Long)r.get("SOLUTIONID");
    				Long count = (Long)r.get("NOOFCOMMENTS");
    				long decCount = ((Long)solMap.get(solID)).longValue();
    				if(count!=null)
    				{
    					count = new Long(count.longValue()-decCount);
    		    		r.set("NOOFCOMMENTS", count);
    		    		solCmtDO.updateRow(r);
    		    	}
    			}
    		    ResourcesUtil.getInstance().getPersistenceRemote().update(solCmtDO);	      			
    		}
      	}
	    ResourcesUtil.getInstance().getUserTransaction().commit();
    	}
 	catch(Exception e)
     {
            ServiceDeskUtil.rollback("Exception while rollback of transaction : deleteSolutionComment");
         logger.log(Level.SEVERE,"Exception while updating the hit count : ",e);
         e.printStackTrace();
         throw e;
     }
    }
    
    /**
     * Writes one history row in its own add, stamped with the current time. Failures are logged
     * and not thrown, so status changes go on without history.
     */
    public void addSolutionHistory(Long solutionId, Long userID, Long statusId, String comments, String operation)
    {
    	try
    	{
    		DataObject dob1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    		addSolutionHistoryRow(dob1, solutionId, userID, statusId, comments, operation, System.currentTimeMillis());
    		ResourcesUtil.getInstance().getPersistenceRemote().add(dob1);
    	}
		catch(Exception e)
	       {
	           logger.log(Level.SEVERE, "Exception while adding solution history "+e);
	           e.printStackTrace();
	       } 
    }

    /**
     * Appends a history row to the caller's DataObject without persisting it. The same object is
     * returned for chaining, and the caller's add or update stores the row.
     */
    public DataObject addSolutionHistoryRow(DataObject kbDO, Object solutionId, Long userID, Long statusId, String comments, String operation, Long time) throws Exception
    {
    	Row row = new Row("Sol_CommentHistory");
    	row.set("SOLUTIONID", solutionId);
    	row.set("UPDATEDBY", userID);
    	row.set("STATUSID", statusId);
    	row.set("COMMENTS", comments);
    	row.set("UPDATEDTIME", time);
    	row.set("OPERATION", operation);
    	kbDO.addRow(row);
    	return kbDO;
    }
    
    /**
     * Builds the list query for solution comments in a department, under the aliases that list
     * views depend on. "PendingApprovals" maps to the Approval Pending status, and other view
     * names are looked up as status names. A name that matches no status adds no status filter.
     */
    public SelectQuery getSolutionCommentsSelectQuery(Long departmentID, String viewName) throws Exception
    {
    	SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("SolutionComments", "sol_comment"));
    	Join join = new Join("SolutionComments", "Solution", new String[] {
    	  "SOLUTIONID"}, new String[] {"SOLUTIONID"}, "sol_comment", "solution", Join.LEFT_JOIN);
    	sqImpl.addJoin(join);
    	Join join1 = new Join("Solution", "KB_Topics", new String[] {"TOPICID"},new String[] {
    	    "TOPICID"}, "solution", "kb_topics",Join.LEFT_JOIN);
    	  sqImpl.addJoin(join1);
        Join join2 = new Join("SolutionComments", "AaaUser", new String[] {"USERID"},new String[] {
        "USER_ID"}, "sol_comment", "commentUser",Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        sqImpl.addSelectColumn(Column.getColumn("solution", "SOLUTIONID", "SolutionId"));
        sqImpl.addSelectColumn(Column.getColumn("solution", "TITLE", "Title"));
        sqImpl.addSelectColumn(Column.getColumn("kb_topics", "TOPICID"));
        sqImpl.addSelectColumn(Column.getColumn("sol_comment", "COMMENTID", "CommentId"));//please use comment id. Otherwise comment view wont work
        sqImpl.addSelectColumn(Column.getColumn("sol_comment", "COMMENTTEXT", "commentText"));
        sqImpl.addSelectColumn(Column.getColumn("sol_comment", "COMMENTDATE", "CommentDate"));        
        sqImpl.addSelectColumn(Column.getColumn("sol_comment", "STATUSID", "Actions")); //alias text is used in some other places
        sqImpl.addSelectColumn(Column.getColumn("commentUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("commentUser", "FIRST_NAME", "commentedUser"));
    	Criteria crit = new Criteria(Column.getColumn("kb_topics", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
	    viewName = "PendingApprovals".equals(viewName)?"Approval Pending":viewName;
    	Long statusID = getSolutionStatusId(viewName);
    	if(statusID != null)
    	{
        	crit = crit.and(new Criteria(Column.getColumn("sol_comment", "STATUSID"), statusID, QueryConstants.EQUAL));	          		
    	}
    	sqImpl.setCriteria(crit);	  
    	return sqImpl;
    }
    
    /**
     * Records which solutions a user is about to delete, IDs with titles, in the module error log
     * and the server log. Failures are logged and not rethrown, so the deletion goes ahead.
     */
    public void logDelete(String[] solIDs, String userName)
    {
        try
        {
            SelectQuery selectQuery =new SelectQueryImpl(new Table("Solution"));
            selectQuery.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
            selectQuery.addSelectColumn(Column.getColumn("Solution", "TITLE"));
            Criteria c = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solIDs, QueryConstants.IN);
            selectQuery.setCriteria(c);
            DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(selectQuery);
            Iterator iter=dataObject.getRows("Solution");
            StringBuffer delBuf=new StringBuffer();
            delBuf.append("User:").append(userName).append(" trying to Delete the following solutions(s):\n");
            while(iter.hasNext())
            {
                Row row=(Row)iter.next();
                delBuf.append("SolutionID:").append(row.get("SOLUTIONID")).append("  Title:").append(row.get("TITLE")).append("\n");
            }
            sdUtil.populateErrorLog("Solution", delBuf.toString(), "");
            logger.log(Level.INFO, "Trying to DELETE SOLUTIONS by "+userName+":::: "+delBuf.toString());
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception occurred while retrieving the Solutions from table.",e);
        }
    }
    
    /**
     * Deletes the listed solutions except those in Approval Pending, after logging them and
     * removing their attachments, then queues an index delete for each removed solution. If every
     * listed solution is pending or none exists, an exception is thrown and nothing is deleted.
     */
    public void deleteSolutions(String[] solIDs,Long userID,Long departmentID) throws Exception
    {    	
    	int size=(solIDs!=null)?solIDs.length:0;
    	if(size>0)
    	{
    		logDelete(solIDs,sdUtil.getUserName(userID));
    		//solutions in Approval Pending status are excluded from deletion
    		String appPendingID = getSolutionStatusId("Approval Pending").toString();
    		Criteria criteria = new Criteria(new Column("Solution","SOLUTIONID"),solIDs,QueryConstants.IN);
    		criteria = criteria.and(new Criteria(new Column("Solution","STATUSID"),appPendingID, QueryConstants.NOT_EQUAL));
    		SelectQueryImpl sql = new SelectQueryImpl(new Table("Solution"));
            Join j=new Join("Solution","SolutionsAttachment",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"}, Join.LEFT_JOIN);
            sql.addJoin(j);
            sql.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
            sql.addSelectColumn(Column.getColumn("SolutionsAttachment", "*"));
    		sql.setCriteria(criteria);
    		// Attachment rows are loaded before the delete so that deleteSolAttachments can still
    		// remove their files.
    		DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
    		if(solDO.isEmpty() || !solDO.containsTable("Solution"))
    		{
    			throw new Exception("Solutions which are in Approval Pending status cannot be deleted");
    		}
    		deleteSolAttachments(solDO);
    		
    		ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria);
    		// The IDs come from the rows loaded before the delete, so only solutions that passed
    		// the status filter are reindexed.
    		Iterator it = solDO.get("Solution", "SOLUTIONID");
    		while(it.hasNext())
    		{
                ServiceDeskUtil.getInstance().enterIndexDetails(
                        "Solution", "Solution", "Delete", (Long)it.next(),
                        departmentID);
    		}
    	}
    }
    
    /**
     * Deletes each attachment listed in the loaded SolutionsAttachment rows through
     * AttachmentUtil.
     */
    public void deleteSolAttachments(DataObject solDO) throws Exception
    {
    	logger.log(Level.FINE, " solDO {0}",solDO);
		if(!solDO.isEmpty() && solDO.containsTable("SolutionsAttachment"))
		{
	    	Iterator it = solDO.get("SolutionsAttachment", "ATTACHMENTID");
	    	while(it.hasNext())
	    	{
	    		Long attachID = (Long)it.next();
	    		AttachmentUtil.getInstance().deleteAttachments(attachID);
	    	}
		}
    }

     /**
      * Returns one solution's status name, expired flag and expiry as JSON. Errors are printed and
      * the JSON built so far is returned.
      */
     public JSONObject getSolJsonForActions(Long id, Long userID) throws Exception {
    JSONObject kbContents = new JSONObject();
    try
    {
    SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Solution", "solution"));
    Join join8 = new Join("Solution", "SolExpireInfo", new String[] {
			"SOLUTIONID"}, new String[] {"SOLUTIONID"}, "solution", "sol_expire", Join.LEFT_JOIN);
	sqImpl.addJoin(join8);
    sqImpl.addSelectColumn(Column.getColumn("solution", "SOLUTIONID", "SolutionId"));
    sqImpl.addSelectColumn(Column.getColumn("solution", "STATUSID"));
    sqImpl.addSelectColumn(Column.getColumn("solution", "ISEXPIRED"));
    sqImpl.addSelectColumn(Column.getColumn("sol_expire", "SOLUTIONID"));
    sqImpl.addSelectColumn(Column.getColumn("sol_expire", "EXPIREDATE", "ExpireDate"));
    sqImpl.setCriteria(new Criteria(Column.getColumn("solution", "SOLUTIONID"), id, QueryConstants.EQUAL));
    DataObject kbDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
    if(!kbDO.isEmpty())
    {
    	kbContents.put("solutionID",(Long)kbDO.getFirstValue("solution", "SOLUTIONID"));
        Long statusID = (Long)kbDO.getFirstValue("solution", "STATUSID");
        kbContents.put("approvalStatus", getSolutionStatusName(statusID));
    	boolean isExpired =(Boolean)kbDO.getFirstValue("solution", "ISEXPIRED");
		if(isExpired)
		{
		    kbContents.put("isExpired","Yes");
		}
		else
		{
		    kbContents.put("isExpired","No");
		}
	    Long expireDate=0l;
	    if(kbDO.containsTable("sol_expire"))
	    {
	        expireDate = (Long)kbDO.getFirstValue("sol_expire", "EXPIREDATE");
	        expireDate =(expireDate != null && expireDate >= 0) ? expireDate : 0;
	    }
	    // As in getSolutionJson, an expiry of 0 is reported as "never".
	    if(expireDate==0l){
	        kbContents.put("expire", "never");
	        kbContents.put("expiryDate", "-");
	    }
	    else{
	        kbContents.put("expire", "ondate");
	        kbContents.put("expiryDate", ServiceDeskUtil.getInstance().getDateAsString(userID,new Long(expireDate),""));
	    }
    }
   }
   catch(Exception e)
   {
   	e.printStackTrace();
   }
    return kbContents;
    }
     
     /**
      * Resolves a solution's department through its topic. Null comes back when the solution has
      * no topic row or the query fails; a failure is logged.
      */
     public Long getDepartmentForSolution(Long solID)
     {
     	Long departmentID = null;
     	try
     	{
         	SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Solution", "solution"));
         	Join join1 = new Join("Solution", "KB_Topics", new String[] {
         	  "TOPICID"}, new String[] {"TOPICID"}, "solution", "kb_topics", Join.LEFT_JOIN);
         	sqImpl.addJoin(join1);
         	sqImpl.addSelectColumn(Column.getColumn("solution", "SOLUTIONID", "SolutionId"));
         	sqImpl.addSelectColumn(Column.getColumn("kb_topics", "TOPICID"));
         	sqImpl.addSelectColumn(Column.getColumn("kb_topics", "DEPARTMENTID"));
         	Criteria crit = new Criteria(Column.getColumn("solution", "SOLUTIONID"), solID, QueryConstants.EQUAL);
         	sqImpl.setCriteria(crit);
         	DataObject solDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
         	if(!solDO.isEmpty() && solDO.containsTable("kb_topics"))
         	{
         	   departmentID = (Long)solDO.getFirstValue("kb_topics", "DEPARTMENTID");
         	}
     	}
     	catch(Exception e)
     	{
     		logger.log(Level.SEVERE, "Exception while getting departmentID for solution ",e);
            e.printStackTrace(); 
     	}
     	return departmentID;     	
     }

	/**
     * Method for checking whether a solution's id is available in the database
     *
     * @param solutionID
     * @throws Exception
     * @return a boolean value true or false - denoting if the solutionId is
     * present in the database
     *
     */
    public boolean checkSolutionID(Long solutionID) throws Exception {
        Criteria solCrit = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
        Long solID = (Long) DBUtilities.getInstance().getResultObject("Solution", solCrit, "SOLUTIONID");
        return solID != null;
    }
    
  /**
   * Adds the criteria for a solution list view to the given query, ANDed with any criteria already
   * on it. A view matches by its key or by its English label from an en_US bundle. The query must
   * carry the aliases solution, sol_info and sol_expire used here. View names that match none of
   * the built-in views are handled as custom views.
   */
  public SelectQuery setSolutionCriteriaForView(String status, SelectQuery sqImpl, Long departmentID) throws Exception
    {
        Criteria criteria=null;
        Long approveStatus = getSolutionStatusId("Approved");
        Long unApproveStatus = getSolutionStatusId("UnApproved");
        Long approvalPendingStatus = getSolutionStatusId("Approval Pending");
        Long rejectedStatus = getSolutionStatusId("Rejected");
        SDResourceBundle bnd=new SDResourceBundle(new Locale("en","US"));
	    Criteria expNotCrit = new Criteria(new Column("solution", "ISEXPIRED"), Boolean.valueOf(false), QueryConstants.EQUAL);
    	Criteria expCrit = new Criteria(new Column("solution", "ISEXPIRED"), Boolean.valueOf(true), QueryConstants.EQUAL);
    	if(status.equals("AllSolutions")||status.equalsIgnoreCase(bnd.getString("sdp.solution.listview.allsolutions")))
    	{
    		criteria = expNotCrit;
    	}
    	else if(status.equals("AllApprovedSolutions")||status.equalsIgnoreCase(bnd.getString("sdp.solution.listview.approvedsolutions")))
    	{
            criteria = new Criteria(new Column("solution", "STATUSID"), approveStatus, QueryConstants.EQUAL);
            criteria = criteria.and(expNotCrit);
    	}
    	else if(status.equals("AllUnApprovedSolutions")||status.equalsIgnoreCase(bnd.getString("sdp.solution.listview.unapprovedsolutions")))
    	{
            criteria = new Criteria(new Column("solution", "STATUSID"), unApproveStatus, QueryConstants.EQUAL);
            criteria = criteria.and(expNotCrit);
    	}
    	else if(status.equals("Approval_PendingSolutions")||status.equalsIgnoreCase(bnd.getString("sdp.solution.listview.approvalpendingsolutions")))
    	{
            criteria = new Criteria(new Column("solution", "STATUSID"), approvalPendingStatus, QueryConstants.EQUAL);
            criteria = criteria.and(expNotCrit);
    	}
    	else if(status.equals("RejectedSolutions")||status.equalsIgnoreCase(bnd.getString("sdp.solution.listview.rejectedsolutions")))
    	{
            criteria = new Criteria(new Column("solution", "STATUSID"), rejectedStatus, QueryConstants.EQUAL);
            criteria = criteria.and(expNotCrit);
    	}
    	else if(status.equals("RecentSolutions")||status.equalsIgnoreCase(bnd.getString("sdp.solution.listview.recentsolutions")))
    	{
            // Recent covers solutions created after 00:00:00 on the first day of the month two
            // months back and before now, so about three calendar months. Calendar is lenient by
            // default, so a negative month rolls back into the previous year.
            Calendar cal = Calendar.getInstance(Locale.US);
            Calendar cal1 = Calendar.getInstance(Locale.US);
            logger.log(Level.FINE, "MONTH "+cal.get(Calendar.MONTH));
            cal1.set(Calendar.MONTH,cal.get(Calendar.MONTH)-2);
            cal1.set(Calendar.DATE,1);
            cal1.set(Calendar.HOUR_OF_DAY,0);
            cal1.set(Calendar.MINUTE,0);
            cal1.set(Calendar.SECOND,0);
            long time1 = cal1.getTimeInMillis();
            long time2 = cal.getTimeInMillis();
            logger.log(Level.INFO, "Date : "+cal1.getTime());
            logger.log(Level.INFO, "Date : "+cal.getTime());
            criteria = new Criteria(new Column("sol_info", "CREATEDTIME"), new Long(time1), QueryConstants.GREATER_THAN);
            criteria = criteria.and(new Column("sol_info", "CREATEDTIME"), new Long(time2), QueryConstants.LESS_THAN);
            criteria = criteria.and(expNotCrit);
        }
        else if(status.equals("ExpiredSolutions")||status.equalsIgnoreCase(bnd.getString("scp.solutions.expiredsolutions")))
        {
        	criteria = expCrit;
        }
		else if (status.equals("Solutions_Expiring_In_7days")||status.equalsIgnoreCase(bnd.getString("sdp.contract.conViewAct.sel3"))) 
		{
            criteria = expNotCrit;
            Calendar cal = Calendar.getInstance(Locale.US);
            logger.log(Level.FINE, "DAY_OF_MONTH "+cal.get(Calendar.DAY_OF_MONTH));
            // Expiring soon means not yet flagged expired, with an expiry after now and before the
            // same time seven days ahead. The lenient calendar carries day overflow into the next
            // month.
            cal.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH)+7);
            long time = cal.getTimeInMillis();
            logger.log(Level.FINE, "Date : "+cal.getTime());
			criteria = criteria.and(new Criteria(Column.getColumn("sol_expire", "EXPIREDATE"), Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN));
			criteria = criteria.and(new Criteria(Column.getColumn("sol_expire", "EXPIREDATE"), new Long(time), QueryConstants.LESS_THAN));
        } 
        else
        {
	    	// Names not already in the "<queryID>_MyView" form are translated by
	    	// getCustomViewName. A custom view contributes the criteria and joins of its stored
	    	// query; a join the query refuses is logged and skipped.
	    	if(!status.endsWith("_MyView"))
	        {	
	    		status = sdUtil.getCustomViewName(status,departmentID);
	        }
	        logger.log(Level.INFO, "custom view name :: "+status);
	        if(status!=null && status.endsWith("_MyView"))
	        {
				Long queryID = Long.parseLong(status.substring(0, status.indexOf("_MyView")));
				SelectQuery sql = QueryUtil.getSelectQuery(queryID);
				criteria=sql.getCriteria();
		        List joins=sql.getJoins();
		        if(!joins.isEmpty())
                {
                    for(int i = 0;i < joins.size(); i++)
                    {
                        Join j=(Join)joins.get(i);
                        try
                        {
                            sqImpl.addJoin(j);
                        }
                        catch(IllegalArgumentException ex)
                        {
                            logger.log(Level.SEVERE, "Exception while getting select query for user view "+ex);
                        }
                        catch(Exception ex)
                        {
                            logger.log(Level.SEVERE, "Exception while getting select query for user view "+ex);
                        }
                    }
                } 
	        }
	        else
	        {
	        	// A name that resolves to no custom view falls back to non-expired solutions.
	        	criteria = expNotCrit;
            }	        
        }
        if(criteria!=null)
        {
        	Criteria sqlCrit = sqImpl.getCriteria();
        	// The view criteria go first, ANDed with whatever the query already had.
        	sqlCrit = sqlCrit!=null?criteria.and(sqlCrit):criteria;
        	logger.log(Level.INFO, "sqlCrit :::::::::::::: "+sqlCrit);
        	sqImpl.setCriteria(sqlCrit);
        }
        
        return sqImpl;
    }

    /**
     * Turns a search into an IN criteria over the matching solution IDs in one department. Blank
     * text or no hits give null.
     */
    public Criteria getSolutionSerchCriteria(String searchText,Long departmentID) throws Exception
    {
    	Criteria searchCrit=null;	
    	if(searchText!=null && !"".equals((searchText).trim()))//for search in user view and recent solutions
    	{    		
    		String[] modules = new String[]{"Solution"};
    		Long[] deptids = new Long[]{departmentID};
     	    Hashtable hash = SearchFiles.search(searchText, modules, deptids);
     	    ArrayList parentIDs =(ArrayList) hash.get("Solution");
    		if(parentIDs != null && parentIDs.size()>0)
    		{
    			searchCrit = new Criteria(Column.getColumn("solution", "SOLUTIONID"),parentIDs.toArray(),QueryConstants.IN);
    		}
    	}
    	return searchCrit;
    }

}
