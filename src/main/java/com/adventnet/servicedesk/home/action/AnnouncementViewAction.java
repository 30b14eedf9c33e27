/*
 * Shows one announcement with previous and next navigation. execute asks
 * getAnnounceItemsSelectQuery for the ordered list of announcement ids the user may see under the
 * chosen filter. It walks that list to find the neighbours of the requested id, then loads one
 * announcement through getAnnounceViewSelectQuery. The loaded fields go on the request as "set",
 * with "hasprevious" and "hasnext" flags for the page. When nothing is loaded, a failure message
 * is added instead; control forwards to "viewPage" unless parsing the id throws first.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.form.AnnouncementViewForm;
import com.adventnet.servicedesk.home.util.AnnounceCriteria;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AnnouncementViewAction extends Action {
	private static Logger logger = Logger.getLogger(AnnouncementViewAction.class.getName());
	/**
	 * Moves to the previous or next neighbour of the id parameter when the "previous" or "next"
	 * parameter is present, and shows the id itself otherwise. For example, with the ordered ids
	 * 30, 20, 10 and id 20, the loop gives previousValue 30, nextValue 10 and lastValue 10. A
	 * "next" request then loads 10, and sets hasprevious through the later check because
	 * previousValue is not null.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse res)
			throws Exception {
		Long user = (Long) request.getSession().getAttribute("userID");
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
		AnnouncementViewForm avf=(AnnouncementViewForm)form;
		String viewID = request.getParameter("id");
		// A missing or non-numeric id throws NumberFormatException here, outside the try block, so
		// it leaves execute instead of producing the no-data message.
		Long viewid = new Long(viewID);
		String previous=request.getParameter("previous");
		String next=request.getParameter("next");
		String select=request.getParameter("select");
		String froms=request.getParameter("from");
		// When present, process is written back to the request; the values "add" and "edit" change
		// how the loop sets idTest.
		String Oper=(String)request.getAttribute("process");
		if(Oper!=null){
			request.setAttribute("process", Oper);
		}
		try{
			// The order of these rows decides what previous and next mean.
			DataObject prenext = this.getAnnounceItemsSelectQuery(select, request);
			Iterator iterator = prenext.getRows("Announcement");
			Long firstValue=null;
			Long lastValue=null;
			Long preOne=null;
			Long previousValue=null;
			Long nextValue=null;
			Row taken1=null;
			Row nextValue1=null;
			Hashtable ht=null;
			boolean firstTime=true;
			boolean idTest=false;
			while(iterator.hasNext()){
				taken1 = (Row)iterator.next();
				Long taken = (Long)taken1.get("ANNOUNCEID");
				if(firstTime){
					firstValue=taken; 
					firstTime=false; 
				}
				// pre holds the id of the row read just before this one, or null on the first row.
				Long pre=preOne;
				logger.log(Level.FINEST, "Taken id : {0}", taken);
				logger.log(Level.FINEST, "View id : {0}", viewid);
				if(taken.equals(viewid)){	
					idTest=true;
					previousValue=pre;
					logger.log(Level.FINEST, "previousValue id : {0}", previousValue);
					// The following row is consumed here so that it becomes nextValue; if nothing
					// comes after it, it is also the last id.
					if(iterator.hasNext()){
						nextValue1=(Row)iterator.next();
						nextValue = (Long)nextValue1.get("ANNOUNCEID");
						logger.log(Level.FINEST, "Taken nextValue : {0}", nextValue);
						if(!iterator.hasNext()){
							lastValue=nextValue;
							logger.log(Level.FINEST, "Taken lastValue : {0}", lastValue);
						}
					} else  if(!iterator.hasNext()){
						lastValue=taken;
						logger.log(Level.FINEST, "Taken lastValue : {0}", lastValue);
					}
				} else if(Oper!=null && (Oper.equals("add")||Oper.equals("edit"))){
					idTest=true;	
				} else 
				if(!iterator.hasNext()){
					lastValue=taken;
					logger.log(Level.FINEST, "Taken lastValue : {0}", lastValue);
				}
				preOne=taken;
			}
			// In this branch the previous neighbour is loaded; hasprevious stays unset when that
			// neighbour is the first id in the list.
			if(previous!=null && previousValue!=null){	
					ht=this.getAnnounceViewSelectQuery(previousValue);
					request.setAttribute("process", "previous");
					if(!previousValue.equals(firstValue)){
						request.setAttribute("hasprevious", "yes");
						logger.log(Level.FINEST, "It is first value : {0}" , previousValue);
					}
					if(viewid.equals(lastValue)){
						request.setAttribute("hasnext", "yes");
						logger.log(Level.FINEST, "It is lastValue : {0}", nextValue);
					}
				logger.log(Level.FINEST, "It is hasprevious value , : {0} " , previousValue);
			} else if(next!=null && nextValue!=null){
				ht=this.getAnnounceViewSelectQuery(nextValue);
				request.setAttribute("process", "next");
				if(!nextValue.equals(lastValue)){
					request.setAttribute("hasnext", "yes");
					logger.log(Level.FINEST, "It is lastValue : {0}", nextValue);
				}
				if(viewid.equals(firstValue)){
					request.setAttribute("hasprevious", "yes");
					logger.log(Level.FINEST, "It is first value : {0}" , previousValue);
				}
				logger.log(Level.FINEST, "It is hasnext value , : {0} " , previousValue);
			} 
			// Without a navigation parameter, the flags simply report whether the requested id has
			// neighbours in the list.
			if(previous==null && previousValue!=null){	
				request.setAttribute("hasprevious", "yes");
				logger.log(Level.FINEST, "Taken previousValue : {0}", previousValue);
			}
			if(next==null && nextValue!=null){
				request.setAttribute("hasnext", "yes");
				logger.log(Level.FINEST, "Taken nextValue : {0}", nextValue);
			}
			// If idTest is still false, the id was not found and no add/edit happened, so ht stays
			// null and the no-data message follows.
			if(previous==null && next==null && idTest){	
				ht=this.getAnnounceViewSelectQuery(viewid);
				logger.log(Level.FINEST, "It is previous value , : {0} " , previousValue);
			}
			request.setAttribute("from", froms);
			request.setAttribute("select", select);
			if(ht==null){
				String Emessage=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceViewAction.noDataErr");
				logger.log(Level.SEVERE,Emessage);
				ServiceDeskUtil.addFailureMessage(request,Emessage,false);
			} else if(ht!=null){
				request.setAttribute("set", ht);
			}
		} catch(Exception e){
			// This also catches a NullPointerException from a missing select parameter and any
			// failure while loading an announcement's details.
			logger.log(Level.SEVERE, "Exception in View", e);
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceViewAction.noDataErr"),false);
		}
		return mapping.findForward("viewPage");
	}
	

	/**
	 * Builds the criteria by AND-ing each filter that applies, starting from null, and returns a
	 * DataObject holding only ANNOUNCEID values. When no filter applies, criteria stays null and
	 * the query is not restricted.
	 */
	private DataObject getAnnounceItemsSelectQuery(String select,HttpServletRequest request) throws Exception{
		Date date = new Date();
		Long today  = date.getTime();
		String tableName = "Announcement";
		Table tb=new Table(tableName);
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
		Criteria c = null;
		Long departmentID = new Long(0);
		String from = request.getParameter("from");
		departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		Criteria criteria=null;
		// Codes 2 to 5 map to named criteria from AnnounceCriteria; code 1 is handled further
		// down, and other codes add nothing here.
		if(select.equals("2")){
			criteria=AnnounceCriteria.getCriteria("currentlyShowing");
		} else if(select.equals("3")){
			criteria=AnnounceCriteria.getCriteria("toBeShown");
		} else if(select.equals("4")){
			criteria=AnnounceCriteria.getCriteria("alreadyShown");
		} else if(select.equals("5")){
			criteria=AnnounceCriteria.getCriteria("showingToUser");
		}
		// Users whose session type is not "Technician" only see announcements with ISPUBLIC true.
		if(!"Technician".equals(request.getSession().getAttribute("userType"))){
			Criteria cc=new Criteria(new Column("Announcement","ISPUBLIC"),new Boolean(true),QueryConstants.EQUAL);
			if(criteria!=null)
				criteria=criteria.and(cc);
			else
				criteria=cc;
		}
		// The department filter applies only when a department is known and the page was opened
		// from "home" or "Announcements".
		if(departmentID!=null && ("home".equals(from) || "Announcements".equals(from))){
			Criteria dep_crit = new Criteria(new Column("Announcement","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
			if(criteria!=null)
			criteria=criteria.and(dep_crit);
			else
				criteria=dep_crit;
		}
		Long userID = (Long)request.getSession().getAttribute("userID");
		// Code 3 also limits the list to announcements whose USERID is the session user.
		if (select.equals("3")){
			Criteria cr = new Criteria(new Column("Announcement" , "USERID"), userID, QueryConstants.EQUAL);
			if (criteria != null)
				criteria=criteria.and(cr);
			else
				criteria=cr;
		}
		// Code 1 keeps announcements whose DATE_FROM is before the current time; technicians also
		// see their own announcements whatever their start date.
		if (select.equals("1")) {
			if(!"Technician".equals(request.getSession().getAttribute("userType"))){
				c = new Criteria(new Column("Announcement","DATE_FROM"), today,QueryConstants.LESS_THAN);
			} else{
				c = new Criteria(new Column("Announcement","USERID"), userID,QueryConstants.EQUAL);
				c = c.or(new Criteria(new Column("Announcement","DATE_FROM"), today,QueryConstants.LESS_THAN));
			}
			if(criteria!=null)
				criteria=criteria.and(c);
			else
				criteria=c;
		}
		logger.log(Level.FINEST, "criteria ain here  : {0}",criteria);
		sqImpl.addSelectColumn(new Column(tableName,"ANNOUNCEID"));
		sqImpl.setCriteria(criteria);
        // The false flag sorts by DATE_FROM in the reverse of ascending order; execute's previous
        // and next follow this order.
        SortColumn sc = new SortColumn(new Column("Announcement","DATE_FROM"),false);
        sqImpl.addSortColumn(sc);
        DataObject idsDO =ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        logger.log(Level.FINEST, "Taken query value : {0}", idsDO);
        return idsDO;
	}

	/**
	 * Loads one announcement by id, with its creator's first name, and returns its display values
	 * keyed by the names the page reads from "set".
	 */
	private Hashtable getAnnounceViewSelectQuery(Long viewid) throws Exception{
		String tableName = "Announcement";
		Table tb=new Table(tableName);
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
		Criteria criteria=null;
		criteria=new Criteria(new Column(tableName ,"ANNOUNCEID"), viewid,QueryConstants.EQUAL);
		logger.log(Level.FINEST, "criteria view : {0}",criteria);
		String[] baseTableColumns = {"USERID"};
		String[] referencedTableColumns = {"USER_ID"};
		// A left join keeps the announcement row even when no AaaUser row matches its USERID;
		// FIRST_NAME and USER_ID are then absent.
		Join join1 = new Join(tableName, "AaaUser", baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		sqImpl.addSelectColumn(new Column(tableName, "ANNOUNCEID"));
		sqImpl.addSelectColumn(new Column(tableName, "TITLE"));
		sqImpl.addSelectColumn(new Column(tableName, "MESSAGE"));
		sqImpl.addSelectColumn(new Column(tableName, "ISPUBLIC"));
		sqImpl.addSelectColumn(new Column(tableName, "DATE_FROM"));
		sqImpl.addSelectColumn(new Column(tableName, "DATE_TO"));
		sqImpl.addSelectColumn(new Column(tableName, "CREATEDDATE"));
		sqImpl.addSelectColumn(new Column(tableName, "USERID"));
		sqImpl.addSelectColumn(new Column("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
		sqImpl.setCriteria(criteria);
		logger.log(Level.FINEST, "sqImpl   view : {0}",sqImpl);
		DataObject viewDO =ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
		logger.log(Level.FINEST, "sqImpl   view after try : {0}",viewDO);
		logger.log(Level.FINEST, "view after try the selected id  : {0}",viewid);
		// Hashtable rejects null keys and values, so any field read as null makes put throw;
		// execute's catch turns that into the no-data message.
		Hashtable ht=new Hashtable();
		String format = "dd MMM yyyy HH:mm:ss";
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		String message = (String)viewDO.getFirstValue("Announcement","MESSAGE");
		String title = (String)viewDO.getFirstValue("Announcement","TITLE"); 
		String name = (String)viewDO.getFirstValue("AaaUser", "FIRST_NAME");
		Long createddate = (Long)viewDO.getFirstValue("Announcement","CREATEDDATE");
		// The created date uses the overload without a format string, while the start and end
		// dates use the format above; "-" is passed to each call.
		String create = ServiceDeskUtil.getTimeAsString(userID,createddate,"-");
	    Long datefrom = (Long)viewDO.getFirstValue("Announcement","DATE_FROM");
	    String datf = ServiceDeskUtil.getTimeAsString(userID,datefrom,format,"-");
	    Long dateto = (Long)viewDO.getFirstValue("Announcement","DATE_TO");
	    String datt = ServiceDeskUtil.getTimeAsString(userID,dateto,format,"-");
	    Long announceid=(Long)viewDO.getFirstValue("Announcement","ANNOUNCEID");
	    Long userid=(Long)viewDO.getFirstValue("AaaUser","USER_ID");
	    ht.put("message", message);
		ht.put("title", title);
		ht.put("createddate", create);
		ht.put("datefrom",datf);
		ht.put("dateto",datt);
		ht.put("name",name);
		ht.put("userid",userid);
		ht.put("announceid",announceid);
		return ht;
	}
}
