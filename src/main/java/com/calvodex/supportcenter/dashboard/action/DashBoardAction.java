/*
 * Struts dispatch action that serves the dashboard page and the background calls the page makes to
 * reorder, edit and delete widgets, return widget text, set a per-user default dashboard and
 * delete dashboards. Page requests pass through setRequestParams, which resolves the dashboard id,
 * falling back to the user's default and then the global default. It builds DashboardDetails and
 * publishes its fields, the permitted action links and the dashboards the user may see as request
 * attributes for the "showDashboard" view. Widget handlers read WidgetAssociation joined to
 * WidgetSource through getWidgetDO, and widget properties are replaced as a whole set by
 * saveWidgetProperties. The session attribute userID links per-user defaults and dashboard
 * visibility.
 */
package com.calvodex.supportcenter.dashboard.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.dashboard.util.DashBoardUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * The redirect URLs built here select handlers through the methodCall parameter, for example
 * methodCall=showCustomDashboard.
 */
public class DashBoardAction extends DispatchAction {
	
	private static Logger logger = Logger.getLogger(DashBoardAction.class.getName());

    /**
     * Runs when no handler is named and does the same work as showCustomDashboard. Exceptions are
     * only printed and the forward is still returned, so the view can render with only the
     * attributes set before the failure.
     */
    @Override
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setAttribute("fromPage", "dashBoards");
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboards"));
            setRequestParams(request);
            String mode = request.getParameter("mode");
            // The match is exact and case-sensitive, so mode=fullscreen leaves the normal layout.
            if (mode!=null && "fullScreen".equals(mode)) {
                request.setAttribute("fullScreen", "fullScreen");
            }
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        return mapping.findForward("showDashboard");
    }
    
    /**
     * Target of the redirects from setAsDefault and deleteDashBoard; the dashboardID parameter is
     * optional because setRequestParams falls back to a default.
     */
    public ActionForward showCustomDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	try {
    		request.setAttribute("fromPage", "dashBoards");
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboards"));
    		setRequestParams(request);
    		String mode = request.getParameter("mode");
            if (mode!=null && "fullScreen".equals(mode)) {
                request.setAttribute("fullScreen", "fullScreen");
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return mapping.findForward("showDashboard");
    }
    
    /**
     * positionArray is a comma-separated list of ASSOCIATIONID_LEVEL entries, and an empty string
     * skips the save. This handler is the one that reports failure, with status 500, because
     * savePosition rethrows its exceptions.
     */
    public ActionForward updatePosition(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	try {
    		String dashId = request.getParameter("dashboardID");
    		String positionArray = request.getParameter("positionArray");
    		if(positionArray.length()!=0) {
    			savePosition(new Long(dashId), positionArray); 
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    	return mapping.findForward("");
    }
    
    /**
     * widgetID here is the association id (ASSOCIATIONID), not the WIDGETID of the widget source.
     * A non-numeric value fails in new Long and is only printed.
     */
    public ActionForward deleteWidget(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	try {
    		String widgetID = request.getParameter("widgetID");
    		logger.log(Level.INFO, "widgetID in deleteWidget : "+widgetID);
    		deleteWidget(new Long(widgetID));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return mapping.findForward("");
    }
    
    /**
     * Removes every WidgetProperty row of the association. The second delete removes the
     * GlobalConfig row ContactSettings/CustomWidget by category and parameter alone, whatever
     * widget id was passed.
     */
    public ActionForward deleteWidgetProperty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	try {
    		String widgetID = request.getParameter("widgetID");
    		logger.log(Level.INFO, "widgetID in deleteWidget : "+widgetID);
    		deleteWidgetProperty(new Long(widgetID));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return mapping.findForward("");
    }
    
    /**
     * The id is parsed before the try block, so a missing or non-numeric widgetID throws out of
     * the handler instead of being logged. The editWidget view reads widgetName, widgetDesc,
     * widgetSrc and widgetProperties.
     */
    public ActionForward editWidget(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
            String wID = request.getParameter("widgetID");
            Long widgetID = Long.valueOf(wID);
            try {
                    setValuesInRequest(widgetID, request, response);
            } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while editing a widget "+e);
                    e.printStackTrace();
            }
    	return mapping.findForward("editWidget");
    }
    
    public ActionForward submitEditWidget(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	String wID = request.getParameter("widgetID");
    	// A missing or empty id returns without touching the database.
    	if(wID==null || "".equals(wID)) {
    		return mapping.findForward("");
    	} else {
    		try {
    			saveWidgetDetails(new Long(wID), request);
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while saving the widget details");
    			e.printStackTrace();
    		}
    	}
    	return mapping.findForward("");
    }
    
    /**
     * Writes a plain-text body: the custom HTML, then the marker &&WIDGETNAME&& and the name, then
     * &&WIDGETDESC&& and the description. For HTML "<b>x</b>", name "Sales" and description "d"
     * the body is "<b>x</b>&&WIDGETNAME&&Sales&&WIDGETDESC&&d". If the id is missing or the lookup
     * fails, customHTML stays null and PrintWriter.print writes the text "null".
     */
    public ActionForward getHTMLContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String wID = request.getParameter("widgetID");
    	String customHTML = null;
    	if(wID!=null && !"".equals(wID)) {
    		try {
    			DataObject widgetDO = getWidgetDO(new Long(wID));
    			Row widget_row = widgetDO.getFirstRow("WidgetAssociation");
    			String widgetName = (String) widget_row.get("NAME");
    			String widgetDesc = (String) widget_row.get("DESCRIPTION");
	 			// The stored name may be a resource-bundle key; when it is not one the lookup
	 			// throws and the raw name is kept.
	 			try{
	 				ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
	 				widgetName = bnd.getString(widgetName);
	    		} catch (Exception e){}
    			Hashtable hash = DashBoardUtil.getInstance().getWidgetProperties(wID);
    			customHTML = (String) hash.get("HTML");
    			// A widget with no HTML property yields an empty prefix, so the body still has
    			// both markers.
    			customHTML =(customHTML!=null) ? customHTML : ""; 
    			customHTML = customHTML+"&&WIDGETNAME&&"+widgetName+"&&WIDGETDESC&&"+widgetDesc;
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while getting the custom html string ");
    			e.printStackTrace();
    		}
    	}
    	response.setCharacterEncoding("UTF-8");
	    response.setContentType("text/plain");
	    PrintWriter out = response.getWriter();
	    out.print(customHTML);
	    out.close();
    	// The body is already written and the writer closed, so no view is rendered.
    	return mapping.findForward(null);
    }
    
    /**
     * Same lookup as getHTMLContent but returns only the description, translated when it is a
     * bundle key. A null description makes getString throw NullPointerException, which the inner
     * catch drops, so the body then reads "null".
     */
    public ActionForward getWidgetDescription(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String wID = request.getParameter("widgetID");
    	String widgetDesc = null;
    	if(wID!=null && !"".equals(wID)) {
    		try {
    			DataObject widgetDO = getWidgetDO(new Long(wID));
    			Row widget_row = widgetDO.getFirstRow("WidgetAssociation");
    			widgetDesc = (String) widget_row.get("DESCRIPTION");
	 			try{
	 				widgetDesc = ResourcesUtil.getInstance().getResourceBundle(request).getString(widgetDesc);
	    		} catch (Exception e){}    			
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while getting the widget description ");
    			e.printStackTrace();
    		}
    	}
    	response.setCharacterEncoding("UTF-8");
	    response.setContentType("text/plain");
	    PrintWriter out = response.getWriter();
	    out.print(widgetDesc);
	    out.close();
    	return mapping.findForward(null);
    }
        
    public ActionForward setAsDefault(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	String dashboardID = request.getParameter("dashboardID");
    	// A missing id skips the update but still redirects.
    	if(dashboardID==null || "".equals(dashboardID)) {
    	} else {
    		try {
    			setAsDefault(dashboardID, request);
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while setting the dashboard as default dashboard for the user "+e);
    		}
    	}
        // The redirect carries the raw parameter. When it was absent the URL holds
        // dashboardID=null, which setRequestParams treats as no selection and replaces with the
        // default. Because it is a redirect, reloading the resulting page does not repeat the
        // update.
        return new ActionForward("/DashBoard.do?methodCall=showCustomDashboard&dashboardID="+dashboardID, true);
    }
    
    public ActionForward deleteDashBoard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	String dashboardID = request.getParameter("dashboardID");
    	if(dashboardID==null || "".equals(dashboardID)) {
    	} else {
    		try {
    			// Deletes by DASHBOARDID only, with no check of CREATEDBY in this method.
    			Criteria cr = new Criteria(new Column("DashBoardDefinition", "DASHBOARDID"), new Long(dashboardID), QueryConstants.EQUAL);
        		DataAccess.delete(cr);
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while deleting the dashboard "+e);
    			e.printStackTrace();
    		}
    	}
    	 // The redirect has no dashboardID, so the page shows the user's or the global default
    	 // after the delete.
    	 return new ActionForward("/DashBoard.do?methodCall=showCustomDashboard", true);
    }
    
    /**
     * Treats null, the literal "null", "" and "-1" as no selection. For example "-1" becomes the
     * user's default id. The long form of the id set here is later replaced by the string form in
     * setDashDetailsInRequest when the dashboard exists.
     */
    private void setRequestParams(HttpServletRequest request) throws Exception {
        String dashId = request.getParameter("dashboardID");
        logger.log(Level.INFO, "dashId in DashBoardAction ::;; "+dashId);
        if(dashId==null || "null".equals(dashId) || "".equals(dashId) || "-1".equals(dashId)) {
            dashId = getDefaultDsahBoardId(request);
        }
        long dashboardID = new Long(dashId);
        logger.log(Level.INFO, "dashboardID in DashBoardAction ::;; "+dashboardID);
        request.setAttribute("dashboardID", dashboardID);
        DashboardDetails dashDetails = DashboardDetails.constructDashboardDetails(dashboardID, request);
        if (dashDetails == null) {
            // no such dashboard: only the list, to pick another one
            request.setAttribute("dashboardList", getAllDashboardList(request));
            return;
        }
        setDashDetailsInRequest(dashDetails, request);
    }
    
    /**
     * The user's row in UserDefaultDashboard wins. Otherwise the first DASHBOARDID of
     * DefaultDashboards is taken with no criteria. If neither table yields a value,
     * dbID.toString() throws NullPointerException, which reaches the caller's catch.
     */
    public String getDefaultDsahBoardId(HttpServletRequest request) throws Exception {
        Long userID = (Long)request.getSession().getAttribute("userID");

        Criteria dbCrit1 = new Criteria (new Column("UserDefaultDashboard","USERID"), userID, QueryConstants.EQUAL);
        Long dbID = (Long) DBUtilities.getInstance().getResultObject("UserDefaultDashboard", dbCrit1, "DASHBOARDID");
        if (dbID == null) {
            dbID = (Long) DBUtilities.getInstance().getResultObject("DefaultDashboards", null, "DASHBOARDID");        
        }    
        String dbStr = dbID.toString();
        return dbStr;
    }

    /**
     * Publishes the dashboard fields under the attribute names the showDashboard view reads. The
     * full dashboard list is added last so the picker is present whenever details exist.
     */
    public void setDashDetailsInRequest(DashboardDetails dashDetails, HttpServletRequest request) throws Exception {
        ResourcesUtil rUtil = ResourcesUtil.getInstance();

        request.setAttribute("dashboardID", dashDetails.getDashboardIDStr());
        request.setAttribute("dashName", dashDetails.dashboardName);
        request.setAttribute("dashDesc", dashDetails.dashboardDescription);
        request.setAttribute("noOfCols", dashDetails.getNoOfColumnsStr());
        request.setAttribute("colWidths", dashDetails.columnWidths);
        request.setAttribute("refreshinterval", dashDetails.refreshTime);
        request.setAttribute("widgetList", dashDetails.widgetList);
        request.setAttribute("actionList", getActionList(dashDetails, request));
        logger.log(Level.INFO, "dashDetails.refreshTime ::::::: "+dashDetails.refreshTime);

        List allDashList = getAllDashboardList(request);
        request.setAttribute("dashboardList", allDashList);
    }

    /**
     * Builds up to three caption/URL entries. Edit needs ModifyReports. Delete needs DeleteReports
     * and is hidden for a dashboard flagged isDefault. "Set as default" is hidden when this
     * dashboard is already the user's default. Captions come from the request's resource bundle,
     * so they follow the user's locale.
     */
    public List getActionList(DashboardDetails dashDetails, HttpServletRequest request) throws Exception{
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        SDAuthorizationUtil sdAuthUtil = SDAuthorizationUtil.getInstance();
        List actionList = new ArrayList();

        if(sdAuthUtil.isUserPermitted(request, "ModifyReports")) {
            actionList.add(createProp(rUtil.getResourceBundle(request).getString("scp.dashboards.editdashboard"), "ModifyDashBoard.do?methodCall=editDashboard&dashboardID="+dashDetails.getDashboardIDStr()));
        }
        if(!dashDetails.isDefault && sdAuthUtil.isUserPermitted(request, "DeleteReports")) {
            // The delete entry is a javascript: link, so the page's confirmDelete function asks
            // before calling deleteDashBoard.
            actionList.add(createProp(rUtil.getResourceBundle(request).getString("scp.dashboards.delete"), "javascript:confirmDelete('"+dashDetails.getDashboardIDStr()+"')"));
        }
        if(!dashDetails.isUserDefault) {
            actionList.add(createProp(rUtil.getResourceBundle(request).getString("scp.dashboards.setasdef"), "DashBoard.do?methodCall=setAsDefault&dashboardID="+dashDetails.getDashboardIDStr()));
        }
        return actionList;
    }

    /**
     * Each action is a Properties with the keys caption and tgturl, which the view reads.
     */
    private Properties createProp(String caption, String tgturl) {
        Properties tempProp = new Properties();
        tempProp.setProperty("caption", caption);
        tempProp.setProperty("tgturl", tgturl);
        return tempProp;
    }

    /**
     * Returns the public dashboards plus, when the session has a userID, those created by that
     * user, sorted by name ascending. Each entry has the keys caption and dashoardID, spelled so.
     * On a query error the exception is printed and the list built so far, possibly empty, is
     * returned.
     */
    public List getAllDashboardList(HttpServletRequest request) {
        Long userID = (Long)request.getSession().getAttribute("userID");
        List dashboardList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DashBoardDefinition"));
            sq.addSelectColumn(new Column("DashBoardDefinition","*"));
            sq.addSortColumn(new SortColumn(new Column("DashBoardDefinition","DASHBOARDNAME"),true));
            Criteria public_crit =  new Criteria(Column.getColumn("DashBoardDefinition", "ISPUBLIC"), true, QueryConstants.EQUAL);
            if(userID!=null){
                Criteria user_crit =  new Criteria(Column.getColumn("DashBoardDefinition", "CREATEDBY"), userID, QueryConstants.EQUAL);
                public_crit = public_crit.or(user_crit);
            }
            sq.setCriteria(public_crit);

            DataObject dashboardNamesDO = DataAccess.get(sq);
            Properties tempProp;
            Row tempRow;
            int i =0;
            tempProp = null;
            Iterator it = dashboardNamesDO.getRows("DashBoardDefinition");
            while(it.hasNext()) {
                tempProp = new Properties();
                tempProp.put("caption",(tempRow = (Row)it.next()).get("DASHBOARDNAME").toString());
                tempProp.put("dashoardID", tempRow.get("DASHBOARDID").toString());
                dashboardList.add(tempProp);
                i++;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return dashboardList;
    }

    /**
     * Loads every association of the dashboard with its level in one query, then compares each
     * posted entry in memory. For "12_3,15_1", if association 12 is at level 2 and 15 at level 1,
     * only 12 gets an update to 3. Associations without a WidgetLevel row come back from the left
     * join with no level and are skipped.
     */
    public void savePosition(Long dashboardID, String positionStr) throws Exception {
            Connection conn = null;
            Statement stmt = null;
            try {
                    SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
                    sq.addSelectColumn(new Column("WidgetAssociation","*"));
                    sq.addSelectColumn(new Column("WidgetLevel","*"));
                    sq.addJoin(new Join("WidgetAssociation", "WidgetLevel", new String[]{"ASSOCIATIONID"}, new String[]{"ASSOCIATIONID"}, Join.LEFT_JOIN));
                    sq.setCriteria(new Criteria(new Column("WidgetAssociation","DASHBOARDID"), dashboardID, QueryConstants.EQUAL));
                    DataObject levelDO = DataAccess.get(sq);
                    String[] posArray = positionStr.split(",");
                    List updateQueryList = new ArrayList();
                    Iterator tempIt = null;
                    // each entry has the form ASSOCIATIONID_LEVEL; only changed levels are updated
                    for(int i=0; i<posArray.length; i++) {
                            // An entry without "_" makes temp[1] throw
                            // ArrayIndexOutOfBoundsException. That exception is rethrown below, so
                            // updatePosition answers 500.
                            String[] temp = posArray[i].split("_");
                            // Filters the already loaded rows by association, so no query is run
                            // per entry.
                            if((tempIt = levelDO.getRows("WidgetLevel", new Criteria(new Column("WidgetLevel","ASSOCIATIONID"), Long.valueOf(temp[0]), QueryConstants.EQUAL))).hasNext()) {
                                    // The comparison is on strings, so "03" against a stored 3
                                    // counts as a change; Long.parseLong then writes it as 3.
                                    if(!temp[1].equals(((Row)tempIt.next()).get("LEVEL").toString())) {
                                            // Both values are parsed as longs before being written
                                            // into the statement text, so a non-numeric entry
                                            // throws NumberFormatException.
                                            updateQueryList.add("update WidgetLevel set LEVEL="+Long.parseLong(temp[1])+" where ASSOCIATIONID="+Long.valueOf(temp[0]));
                                    }
                            }
                    }
                    // A connection is opened only when some level changed, and all updates go out
                    // in one batch.
                    if (!updateQueryList.isEmpty()) {
                        conn = RelationalAPI.getInstance().getConnection();
                        stmt =  conn.createStatement();

                        for(Iterator it = updateQueryList.iterator(); it.hasNext();) {
                                stmt.addBatch(it.next().toString());
                        }
                        stmt.executeBatch();
                        stmt.clearBatch();
                        stmt.close();
                    }
            } catch(Exception e) {
                    e.printStackTrace();
                    // Rethrown after printing so the caller can report the failure.
                    throw e;
            } finally {
                if (conn != null) {
                    conn.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
    }
    
    /**
     * Deleting the WidgetAssociation row is the only step here; errors are printed and not passed
     * to the caller.
     */
    public void deleteWidget(Long widgetID) {
            try {
                    Criteria cr = new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetID, QueryConstants.EQUAL);
                    DataAccess.delete(cr);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }
    
    public void deleteWidgetProperty(Long widgetID) {
            try {
                    Criteria cr = new Criteria(new Column("WidgetProperty", "ASSOCIATIONID"), widgetID, QueryConstants.EQUAL);
                    DataAccess.delete(cr);
                    Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ContactSettings", QueryConstants.EQUAL);
                    c1 = c1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CustomWidget", QueryConstants.EQUAL));
                    DataAccess.delete(c1);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }
    
    /**
     * Reads the association and its WidgetSource row and fills the edit form. getFirstRow on
     * WidgetSource assumes the widget has a source row. The name is translated when it is a bundle
     * key, but the description is passed raw.
     */
    public void setValuesInRequest(Long widgetAssocID, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	DataObject widgetDO = getWidgetDO(widgetAssocID);
    	Row widget_row = widgetDO.getFirstRow("WidgetAssociation");
    	String widgetName = (String) widget_row.get("NAME");
    	String widgetDesc = (String) widget_row.get("DESCRIPTION");
        
    	Row widgetsrc_row = widgetDO.getFirstRow("WidgetSource");
    	String widgetSrc = (String) widgetsrc_row.get("WIDGETSOURCE");
    	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
	 	try{
	 		widgetName = bnd.getString(widgetName);
    	}catch (Exception e){}
    	
    	request.setAttribute("widgetName", widgetName);
    	request.setAttribute("widgetDesc", widgetDesc);
    	request.setAttribute("widgetSrc", widgetSrc);
    	
    	Hashtable widgetProperties = DashBoardUtil.getInstance().getWidgetProperties(widgetAssocID.toString());
    	request.setAttribute("widgetProperties", widgetProperties);
    }
    
    /**
     * Reads the posted values, updates name and description for HTML-form posts, then replaces the
     * widget's stored properties with the subset that fits the stored widget source.
     */
    public void saveWidgetDetails(Long widgetAssocID, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "in saveWidgetDetails");
        String widgetSource = request.getParameter("widgetSource");        
        String widgetName = null;
        String widgetDesc = null;
        String customHTML = null;
        String time_range = request.getParameter("time_range");
        logger.log(Level.INFO, "time_range :::::::::::: "+time_range);
        
        String default_group = request.getParameter("default_group");
        logger.log(Level.INFO, "default_group :::::::::::: "+default_group);        

        DataObject widgetDO = getWidgetDO(widgetAssocID);

        Row widgetsrc_row = widgetDO.getFirstRow("WidgetSource");
        String widgetSrc = (String) widgetsrc_row.get("WIDGETSOURCE");
        

        // widgetSource is the posted form type ("HTML"), while widgetSrc is the stored source
        // ("Graph" or "Custom") that decides which properties are kept below.
        if("HTML".equals(widgetSource)) {
            // Name, description and HTML are read from the raw query string rather than
            // getParameter. Each value is decoded as UTF-8 here. split("=", 2) keeps any later '='
            // in the value, so "customHTML=a%3Db=c" decodes to "a=b=c".
            String[] str = request.getQueryString().split("&");
            for(int i = 0;i<str.length;i++){
                if(str[i].startsWith("widgetName")){
                    widgetName = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                } else if(str[i].startsWith("widgetDesc")){
                    widgetDesc = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
                if(str[i].startsWith("customHTML")){
                    customHTML= URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
            }
            // Name and description are written back only in this branch; other posts leave them as
            // stored.
            Row widget_row = widgetDO.getFirstRow("WidgetAssociation");
            widget_row.set("NAME", widgetName);
            widget_row.set("DESCRIPTION", widgetDesc);
            widgetDO.updateRow(widget_row);
            logger.log(Level.INFO, "Updating widget details");
            ResourcesUtil.getInstance().update(widgetDO);
        }
        
        // Only non-empty values go into the new property set. time_range and default_group are
        // kept for Graph widgets, with a default_group of "0" meaning none. HTML is kept for
        // Custom widgets.
        Hashtable hash = new Hashtable();
        
        if(time_range!=null && !"".equals(time_range) && widgetSrc.equals("Graph")) {
            hash.put("time_range", time_range);
        }
        
        if(default_group!=null && !"".equals(default_group) && !"0".equals(default_group) && widgetSrc.equals("Graph")) {
            hash.put("default_group", default_group);
        }
        
        if(customHTML!=null && !"".equals(customHTML) && widgetSrc.equals("Custom")) {
        	// Newlines become <BR> first, then stray carriage returns are dropped. So "a\r\nb"
        	// becomes "a\r<BR>b" and then "a<BR>b".
        	customHTML = customHTML.replaceAll("\n", "<BR>"); 
        	customHTML = customHTML.replaceAll("\r", "");
        	logger.log(Level.INFO, "customHTML after replace :::::::::::: "+customHTML);
        	hash.put("HTML", customHTML);	
        }
        
        // saveWidgetProperties deletes all stored properties first, so any property not in this
        // set is lost. For example, saving a Custom widget with an empty customHTML removes its
        // stored HTML.
        saveWidgetProperties(widgetAssocID, hash);
        
    }
    
    /**
     * The left join keeps an association that has no source row, but then no WidgetSource row is
     * present. With a null id no criteria is set and every association is read.
     */
    public DataObject getWidgetDO(Long widgetAssocID) throws Exception{
    	SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation","*"));
        sqi.addJoin(new Join("WidgetAssociation", "WidgetSource", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, Join.LEFT_JOIN));
        sqi.addSelectColumn(new Column("WidgetSource","*"));
        if(widgetAssocID!=null) {
        	sqi.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        }        
        DataObject widgetDO = DataAccess.get(sqi);
        return widgetDO;
    }

    /**
     * Replaces the association's properties as a set: all old rows are deleted, then one row per
     * key is inserted. An empty or null table leaves the widget with no properties, and a null id
     * does nothing.
     */
    public void saveWidgetProperties(Long widgetAssocID, Hashtable hash) throws Exception {
    	logger.log(Level.INFO, "saveWidgetProperties Hashtable "+hash);
    	if(widgetAssocID != null) {
    		Criteria crit = new Criteria(new Column("WidgetProperty", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL);
    		DataAccess.delete(crit);
    		DataObject widgetDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();    		
    		if(hash!=null && hash.size()>0) {
    			Set set = hash.keySet();
                Iterator itr = set.iterator();
                while(itr.hasNext()) {
                    String property = (String) itr.next();
                    Row dashRow = new Row("WidgetProperty");
                    dashRow.set("ASSOCIATIONID", widgetAssocID);
                    dashRow.set("PROPERTY", property);
                    dashRow.set("VALUE", hash.get(property));
                    widgetDO.addRow(dashRow);
                }
                // All new rows are added in one call.
                DataAccess.add(widgetDO);
    		}
    	}    	
    }
    
    /**
     * Updates the user's single UserDefaultDashboard row, or inserts one when the user has none. A
     * non-numeric id throws NumberFormatException, which the setAsDefault handler logs before
     * redirecting.
     */
    public void setAsDefault(String dashboardID, HttpServletRequest request) throws Exception{
        Long userID = (Long)request.getSession().getAttribute("userID");
        SelectQuery sqi = new SelectQueryImpl(new Table("UserDefaultDashboard"));
        sqi.addSelectColumn(new Column("UserDefaultDashboard","*"));
        sqi.setCriteria(new Criteria(new Column("UserDefaultDashboard","USERID"), userID, QueryConstants.EQUAL ));
        DataObject dashDO = DataAccess.get(sqi);
        if(!dashDO.isEmpty()&& dashDO.containsTable("UserDefaultDashboard")) {
            Row dashRow = dashDO.getFirstRow("UserDefaultDashboard");
            dashRow.set("DASHBOARDID", new Long(dashboardID));
            dashDO.updateRow(dashRow);
            DataAccess.update(dashDO);
        } else {
            Row dashRow = new Row("UserDefaultDashboard");
            dashRow.set("USERID", userID);
            dashRow.set("DASHBOARDID", new Long(dashboardID));
            dashDO.addRow(dashRow);
            DataAccess.add(dashDO);
        }
    }
}
