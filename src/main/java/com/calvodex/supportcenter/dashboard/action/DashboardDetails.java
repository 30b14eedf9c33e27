package com.calvodex.supportcenter.dashboard.action;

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
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class DashboardDetails
{
    //
    //public instance variable
    //
    public long dashboardID;
    public String dashboardName;
    public String dashboardDescription;
    public int noOfColumns;
    public List columnWidths;    //	[colID = 1,2,3,4,5...] and [colWidth = xx]
    public List widgetList; 	// [id = xxxx] and [colID = 1,2,3,...]
    public boolean isDefault;
    public boolean isUserDefault;
    public String refreshTime;
        
    //
    //static method
    //
    
    public static DashboardDetails constructDashboardDetails(long dashboardID, HttpServletRequest request)
    {
        DashboardDetails toRet = new DashboardDetails();
        
        try
        {
            //construct DS
            DataObject dashboardDetailsDO = getDashboardDO(new Criteria(new Column("DashBoardDefinition","DASHBOARDID"),new Long(dashboardID),QueryConstants.EQUAL));
            
            //populate values into DashboardDetails
            populateDetails(toRet,dashboardDetailsDO,request);
            
            //isUserDefault dashboard?
            Criteria crit = new Criteria(new Column("UserDefaultDashboard","USERID"),(Long)request.getSession().getAttribute("userID"),QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("UserDefaultDashboard", "DASHBOARDID"),new Long(dashboardID),QueryConstants.EQUAL));
            Long userID = (Long)DBUtilities.getInstance().getResultObject("UserDefaultDashboard",crit,"USERID");
            toRet.isUserDefault = userID != null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        
        return toRet;
    }
    
    public static DashboardDetails constructDashboardDetails(String dashboardName, HttpServletRequest request)
    {
        DashboardDetails toRet = new DashboardDetails();
        
        try
        {
            //construct DS
            DataObject dashboardDetailsDO = getDashboardDO(new Criteria(new Column("DashBoardDefinition","DASHBOARDNAME"),dashboardName,QueryConstants.EQUAL));
            
            //populate values into DashboardDetails
            populateDetails(toRet,dashboardDetailsDO,request);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        
        return toRet;
    }
    
    //this method construct the DataObject for the given unique criteria
    //utility mothod for the static methods above
    private static DataObject getDashboardDO(Criteria dashCriteria) throws Exception
    {
        //construct the select query
        SelectQuery sq = new SelectQueryImpl(new Table("DashBoardDefinition"));
        sq.addSelectColumn(new Column("DashBoardDefinition","*"));
        sq.addSelectColumn(new Column("DashboardColumns","*"));
        sq.addSelectColumn(new Column("DefaultDashboards","*"));
        sq.addSelectColumn(new Column("WidgetAssociation","*"));
        sq.addSelectColumn(new Column("WidgetLevel","*"));
        sq.addSortColumn(new SortColumn(new Column("WidgetLevel","LEVEL"),true));    //0 to n for eg 0,1,2,3,...
        sq.addSortColumn(new SortColumn(new Column("DashboardColumns","COLUMNID"),true));
        sq.addJoin(new Join("DashBoardDefinition","DashboardColumns",new String[]{"DASHBOARDID"},new String[]{"DASHBOARDID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("DashBoardDefinition","DefaultDashboards",new String[]{"DASHBOARDID"},new String[]{"DASHBOARDID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("DashBoardDefinition","WidgetAssociation",new String[]{"DASHBOARDID"},new String[]{"DASHBOARDID"},Join.LEFT_JOIN));
        sq.addJoin(new Join("DashBoardDefinition","WidgetLevel",new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),new Column("WidgetLevel","ASSOCIATIONID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
        sq.setCriteria(dashCriteria);
        
        //get the complete DO
        DataObject dashboardDetailsDO = DataAccess.get(sq);
        
        return dashboardDetailsDO;
    }
    
    //this method populates a DashboardDetails object from a dashboard dataobject
    //utility mothod for the static methods above
    private static void populateDetails(DashboardDetails toRet,DataObject dashboardDetailsDO, HttpServletRequest request) throws Exception
    {
        //populate basics
        populateDashboardProps(toRet,dashboardDetailsDO);
        
        //populate col widths
        populateColWidths(toRet,dashboardDetailsDO);
        
        //populate widget list details
        populateWidgetList(toRet,dashboardDetailsDO, request);
    }
    
    //this method populates the dashboard properties
    //utility method for the above
    private static void populateDashboardProps(DashboardDetails toRet,DataObject dashboardDetailsDO) throws Exception
    {
        //populate dashboard details
        Row tempRow = dashboardDetailsDO.getRow("DashBoardDefinition");
        toRet.dashboardID = (Long)tempRow.get("DASHBOARDID");
        toRet.dashboardName = tempRow.get("DASHBOARDNAME").toString();
        Object desc = tempRow.get("DESCRIPTION");
        toRet.dashboardDescription = desc!=null?desc.toString():"";
        Long time = (Long)tempRow.get("REFRESHTIME");
        toRet.refreshTime = time!=null?time.toString():"";
        
        //populate noOfColumns : atleast 1 column configured for each
        toRet.noOfColumns = Math.max(1,dashboardDetailsDO.size("DashboardColumns"));
        
        //populate if the dashboard is a default one
        Iterator it = dashboardDetailsDO.getRows("DefaultDashboards");
        toRet.isDefault = it.hasNext();
                        
    }
    
    //this method populates the column widths
    //utility method for the above
    private static void populateColWidths(DashboardDetails toRet,DataObject dashboardDetailsDO) throws Exception
    {
        //populate Col Widths : this will always be greater than or equal to 1 because a dashboard with 0 cols is nonsense
        toRet.columnWidths = new ArrayList();
        
        Iterator it = dashboardDetailsDO.getRows("DashboardColumns");
        while(it.hasNext())
        {
            //populate with width as a Properties
            //we can populate instead of adding in ArrayList : use the colID to determine the position rather than index
            Properties tempProp = new Properties();
            Row tempRow;
            tempProp.put("colID",(tempRow = (Row)it.next()).get("COLUMNID").toString());
            tempProp.put("colWidth",tempRow.get("COLUMNWIDTH").toString());
            toRet.columnWidths.add(tempProp);
        }
        
        //populate if Cols=1 : we configure the column width of 1 as 100 so that the div layout does not break
        if( toRet.noOfColumns==1 )
        {
            Properties tempProp = new Properties();
            tempProp.put("colID","1");
            tempProp.put("colWidth","100");
            toRet.columnWidths.add(tempProp);
        }
            
            
    }
    
    //this method populates the widget list details
    //utility method for the above
    private static void populateWidgetList(DashboardDetails toRet,DataObject dashboardDetailsDO, HttpServletRequest request) throws Exception
    {
        //construct the widgetList
        toRet.widgetList = new ArrayList();
        
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        
        Iterator it = dashboardDetailsDO.getRows("WidgetLevel");
        while(it.hasNext())
        {
            //get the WidgetLevel Row
            Row tempLevelRow = (Row)it.next();
            
            //populate widget properties : id = xxxx, colID =1,2,3,...
            Properties widgetProp = new Properties();
            widgetProp.setProperty("id",tempLevelRow.get("ASSOCIATIONID").toString());
            widgetProp.setProperty("colID",Integer.toString(new Integer(tempLevelRow.get("LEVEL").toString()).intValue()%toRet.noOfColumns+1));
            
            Row tempAssociaRow = (Row)dashboardDetailsDO.getRows("WidgetAssociation",new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),(tempLevelRow.get("ASSOCIATIONID")),QueryConstants.EQUAL)).next();

	    String name = tempAssociaRow.get("NAME").toString();
	    
	    Long widgetID = (Long) tempAssociaRow.get("WIDGETID");
	    
	    String widgetName = (String)DBUtilities.getInstance().getResultObject("WidgetDefinition",new Criteria(new Column("WidgetDefinition","WIDGETID"),widgetID,QueryConstants.EQUAL),"WIDGETNAME");
	    
	    ServiceDeskUtil.getAsArrayList(QueueUtil.getInstance().getAllQueues( ServiceDeskUtil.getInstance().getDepartmentID(request)),request,"groupArrayList");

	    try
	    {
	    	widgetProp.setProperty("w_name", widgetName);
	    	widgetProp.setProperty("name",bnd.getString(name));
	    }catch(Exception e){ widgetProp.setProperty("name",name); }

            widgetProp.setProperty("desc",tempAssociaRow.get("DESCRIPTION").toString());
            
            //add to widgetList
            toRet.widgetList.add(widgetProp);
        }
        
    }
    
    //
    //public methods
    //
    //toString method for debugging
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\n***** Dashboard Details *****");
        sb.append("\nDashboard ID: ").append(dashboardID);
        sb.append("\nDashboard Name: ").append(dashboardName);
        sb.append("\nDescription: ").append(dashboardDescription);
        sb.append("\nisDefault: ").append(isDefault);
        sb.append("\nNo of Columns: ").append(noOfColumns);
        sb.append("\nColumn Widths: ").append(columnWidths.toString());
        sb.append("\nWidgets list with properties: ").append(widgetList.toString());
        
        return sb.toString();
    }
    
    public String getDashboardIDStr()
    {
        Long l = new Long(this.dashboardID);
        return l.toString();
    }

    public String getNoOfColumnsStr()
    {
        Integer l = new Integer(this.noOfColumns);
        return l.toString();
    }
}
