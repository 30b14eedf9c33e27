/*
 * Builds announcement list queries on the Announcement table and runs them through the custom view
 * manager, storing the resulting table model on the servlet request for a list page. A caller
 * takes the shared instance from getInstance and calls setCVToRequest with a task name and
 * optionally a type. That picks a base query from the task and type, adds filters for the caller's
 * user type, owner, start date and department, and fetches the model. The model's row range then
 * comes from request attributes, and a fixed list of page-size options is stored as well.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AnnounceUtilSelectQuery
{
    /**
     * Lazily created single instance; it is only assigned after init has succeeded.
     */
    private static AnnounceUtilSelectQuery util;
    private Logger logger = Logger.getLogger(AnnounceUtilSelectQuery.class.getName());
    /**
     * Taken from ResourcesUtil during init.
     */
    private PersistenceRemote persistenceRemote;
    /**
     * Set once in init and used to reach the custom view manager for every query.
     */
    private ResourcesUtil rUtil;

    private AnnounceUtilSelectQuery()
    {
    }

    private void init()throws Exception
    {
        rUtil = ResourcesUtil.getInstance();
        persistenceRemote = rUtil.getPersistenceRemote();
    }

    /**
     * Synchronized so that concurrent first calls build one instance. If init throws, util stays
     * null and the next call tries again.
     */
    public  static synchronized AnnounceUtilSelectQuery getInstance()throws Exception
    {
        if( util == null )
        {
            AnnounceUtilSelectQuery instance = new AnnounceUtilSelectQuery();
            instance.init();
            util = instance;
        }
        return util;
    }


    /**
     * Stores the model under the task name plus "Model", so "announce" becomes "announceModel".
     * The options list is set even when no model came back.
     */
    public void setCVToRequest(String modelName,HttpServletRequest request) throws Exception
    {
        logger.log(Level.FINE,"Inside setCVToRequest ... modelName : {0}",modelName);
        CVTableModelImpl model = null;

        model = (CVTableModelImpl) getCVModel(modelName);
        modelName = modelName+"Model";
        logger.log(Level.FINE," modelName : {0}",modelName);
        logger.log(Level.FINE," model : {0}",model);
        if( model != null )
        {
            request.setAttribute(modelName,model);
            setListViewRange(request,model);
        }
        setViewOptionsList(request);
    }


    /**
     * Same as the two-argument form, but the model is built by the type- and session-aware
     * getCVModel overload.
     */
    public void setCVToRequest(String modelName,String type,HttpServletRequest request) throws Exception
    {
        logger.log(Level.FINE,"Inside setCVToRequest ... modelName : {0}",modelName);
        CVTableModelImpl model = null;

        model = (CVTableModelImpl) getCVModel(modelName,type,request);
        modelName = modelName+"Model";
        logger.log(Level.FINE," modelName : {0}",modelName);
        logger.log(Level.FINE," model : {0}",model);
        if( model != null )
        {
            request.setAttribute(modelName,model);
            setListViewRange(request,model);
        }
        setViewOptionsList(request);
    }

    /**
     * A FROM_INDEX request attribute overrides the model's own range, and TO_INDEX is then
     * expected too, because both are parsed as Long. Without FROM_INDEX, the model's current start
     * and end are reapplied.
     */
    public static void setListViewRange(HttpServletRequest request,CVTableModelImpl model )
    {
        String startIndex = (String) request.getAttribute("FROM_INDEX");
        String endIndex = (String) request.getAttribute("TO_INDEX");

        if( startIndex != null )
        {
            model.showRange(new Long(startIndex), new Long(endIndex));
        }
        else
        {
            model.showRange(model.getStartIndex(), model.getEndIndex());
        }
    }

    /**
     * Page-size choices offered to the view. The larger one matches the 25 used in the base
     * query's Range.
     */
    public static void setViewOptionsList(HttpServletRequest request)
    {
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        request.setAttribute("optionsList",list);
    }


    /**
     * Wraps the query in a CustomViewRequest, fetches the view data and unwraps its table model.
     */
    private CVTableModel getCVModel(SelectQuery sqImpl) throws Exception
    {
        CustomViewManager cvMgr = rUtil.getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
        logger.log(Level.FINEST,"ViewData : {0}",viewData);
        CVTableModel model = (CVTableModel)viewData.getModel();
        logger.log(Level.FINEST,"View Datamodel : {0}",model);
        return model;
    }

    /**
     * Task-only path: no session, user-type or department filters are added.
     */
    public CVTableModel getCVModel(String task) throws Exception
    {
        logger.log(Level.FINEST,"ViewTASK : {0}",task);
        SelectQuery sqImpl = getSelectQuery(task);
        CVTableModel model = getCVModel(sqImpl);
        logger.log(Level.FINEST,"ViewMODEL : {0}",model);
        return model;
    }


    /**
     * Filters are ANDed onto whatever criteria the chosen base query already has. For example, a
     * Technician with type "1" gets (base AND (USERID = own id OR DATE_FROM before now) AND
     * department). Other users get (base AND ISPUBLIC = true AND DATE_FROM before now AND
     * department).
     */
    public CVTableModel getCVModel(String task,String type, HttpServletRequest request) throws Exception
    {
        logger.log(Level.FINEST,"ViewTASK : {0}",task);
        SelectQuery sqImpl = getSelectQuery(task,type);
    Date create = new Date();
    long ddate = create.getTime();
	Criteria tempC=sqImpl.getCriteria();
	// The user id is read from the session and used only by the owner filters for types "3" and
	// "1".
	Long userID = (Long)request.getSession().getAttribute("userID");
	// The defaulting happens after getSelectQuery has already seen the original type. A null type
	// therefore got the plain base query and is now filtered as type "1".
	if(type == null || "".equals(type)){ type="1"; } 
	// Anyone whose session userType is not exactly "Technician", including a missing one, sees
	// only public announcements.
	if(!"Technician".equals(request.getSession().getAttribute("userType")))
	{
		Criteria c = new Criteria(new Column("Announcement","ISPUBLIC"),new Boolean(true),QueryConstants.EQUAL);
		if(tempC != null)
		{
			tempC = tempC.and(c);
		}
		else
		{
			tempC = c;
		}
	}

	if(type.equals("3"))
	{
         Criteria c = new Criteria(new Column("Announcement","USERID"),userID,QueryConstants.EQUAL);
	 if(tempC != null)
         {
                 tempC = tempC.and(c);
         }
         else
         {
                 tempC = c;
         }	
	}
	// Technicians also see their own announcements regardless of start date. Other users see only
	// announcements whose DATE_FROM is earlier than the current time in milliseconds.
	if(type.equals("1"))
	{
      Criteria c=null;
	  if("Technician".equals(request.getSession().getAttribute("userType"))){
      c = new Criteria(new Column("Announcement","USERID"),userID,QueryConstants.EQUAL);
      c = c.or(new Criteria(new Column("Announcement","DATE_FROM"),ddate,QueryConstants.LESS_THAN));
  } else {
      c = new Criteria(new Column("Announcement","DATE_FROM"),ddate,QueryConstants.LESS_THAN);
      }
      if(tempC != null)
         {
                 tempC = tempC.and(c);
         }
         else
         {
                 tempC = c;
         }
	
	}

	// Restrict to the current department
    Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
    // The department filter is applied for every type and user, so the final criteria are never
    // null.
    Criteria dep_crit =  new Criteria( new Column("Announcement","DEPARTMENTID" ), departmentID, QueryConstants.EQUAL );
    if(tempC != null)
    {
        tempC = tempC.and(dep_crit);
    }
    else
    {
        tempC = dep_crit;
    }

	System.out.println("Announce ment final selectquery is "+tempC);
	sqImpl.setCriteria(tempC);
        CVTableModel model = getCVModel(sqImpl);
        logger.log(Level.FINEST,"ViewMODEL : {0}",model);
        return model;
    }


    /**
     * Type "2", or the task "announcehome", selects the currently-showing query. "3" and "4"
     * select the to-be-shown and already-shown queries. Any other type, and a null one, gets the
     * unfiltered base query.
     */
    private SelectQuery getSelectQuery(String task,String type) throws Exception
    {
        logger.log(Level.INFO,"Select query needed for the task : "+task );
        SelectQuery sq = null;

        if( type != null )
        {
            if(type.equals("2") || task.equals("announcehome"))
            {
                sq = getAnnouncehomeSelectQuery();
            }
            else if(type.equals("3"))
            {
                sq = getAnnounceToBeShownSelectQuery();
            }
            else if(type.equals("4"))
            {
                sq = getAnnounceAlreadyShownSelectQuery();
            }
            else
            {
                sq = getSelectQuery();
            }
        }
        else
        {
            sq = getSelectQuery();
        }

        return sq;
    }



    /**
     * Only "announce" and "announcehome" are recognised. Any other task leaves the result null.
     */
    private SelectQueryImpl getSelectQuery(String task) throws Exception
    {
        SelectQueryImpl sqImpl = null;


        if(task.equals("announce"))
        {
            sqImpl = getSelectQuery();
        }
        else if(task.equals("announcehome"))
        {
            sqImpl = getAnnouncehomeSelectQuery();
        }
        return sqImpl;
    }


    /**
     * Replaces any criteria on the base query with the "currentlyShowing" criteria from
     * AnnounceCriteria.
     */
    private SelectQueryImpl getAnnouncehomeSelectQuery() throws Exception
    {
        SelectQueryImpl sqImpl = null;
        sqImpl = getSelectQuery();

        Criteria criteria = null ;
        criteria = AnnounceCriteria.getCriteria("currentlyShowing");
        logger.log(Level.FINEST,"criteria aaaaaaaaaaaaaaaaaaaaaa : {0}",criteria);
        sqImpl.setCriteria(criteria);
        logger.log(Level.FINEST,"sqImpl aaaaaaaaaaaaaaaaaaaaaa : {0}",sqImpl);

        return sqImpl;
    }

    /**
     * Same pattern with the "toBeShown" criteria.
     */
    private SelectQueryImpl getAnnounceToBeShownSelectQuery() throws Exception
    {
        SelectQueryImpl sqImpl = null;
        sqImpl = getSelectQuery();

        Criteria criteria = null ;
        criteria = AnnounceCriteria.getCriteria("toBeShown");
        logger.log(Level.FINEST,"criteria aaatobe : {0}",criteria);
        sqImpl.setCriteria(criteria);
        logger.log(Level.FINEST,"sqImpl Tobe : {0}",sqImpl);

        return sqImpl;
    }

    /**
     * Same pattern with the "alreadyShown" criteria.
     */
    private SelectQueryImpl getAnnounceAlreadyShownSelectQuery() throws Exception
    {
        SelectQueryImpl sqImpl = null;
        sqImpl = getSelectQuery();

        Criteria criteria = null ;
        criteria = AnnounceCriteria.getCriteria("alreadyShown");
        logger.log(Level.FINEST,"criteria Already : {0}",criteria);
        sqImpl.setCriteria(criteria);
        logger.log(Level.FINEST,"sqImpl already : {0}",sqImpl);

            return sqImpl;
    }

    /**
     * Base query shared by every variant: the Announcement table with a Range built from 1 and 25,
     * the newest DATE_FROM first, and the columns the list view reads.
     */
    private SelectQueryImpl getSelectQuery() throws Exception
    {
        String tableName = "Announcement";
        Table tb = new Table(tableName);
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Range range =  new Range(1,25);
        sqImpl.setRange(range);
        // The false flag sorts DATE_FROM in descending order.
        SortColumn sc = new SortColumn(new Column("Announcement","DATE_FROM"),false);
        sqImpl.addSortColumn(sc);
        sqImpl.addSelectColumn(new Column(tableName, "ANNOUNCEID"));
        sqImpl.addSelectColumn(new Column(tableName, "TITLE"));
        sqImpl.addSelectColumn(new Column(tableName, "MESSAGE"));
        sqImpl.addSelectColumn(new Column(tableName, "ISPUBLIC"));
        sqImpl.addSelectColumn(new Column(tableName, "DATE_FROM"));
        sqImpl.addSelectColumn(new Column(tableName, "DATE_TO"));
        sqImpl.addSelectColumn(new Column(tableName, "CREATEDDATE"));
        sqImpl.addSelectColumn(new Column(tableName, "USERID"));
        return sqImpl;
    }



}
