/*
 * Builds the select query behind the survey list table. fetchAndCacheSelectQuery reads the
 * department from the request and the date range, support rep and group filters from request
 * parameters, then getSurveySelectQuery joins each work order to its state, survey records,
 * requester, owner and queue. The inner joins keep only work orders that have both survey rows and
 * a requester. The selected column aliases are the property names that SurveyListColumnTransformer
 * switches on. Rows are sorted on completion time.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The class SurveyListViewController builds the select query for the survey
 * list table view: closed requests of the department together with their
 * survey results.
 */
public class SurveyListViewController extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(SurveyListViewController.class.getName());

    /**
     * The method <code>fetchAndCacheSelectQuery()</code> returns the survey list
     * query, filtered by the requested date range, support rep and group.
     *
     * @param viewCtx
     * @return SelectQuery
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        Long userID = (Long) viewCtx.getRequest().getSession().getAttribute("userID");
        HttpServletRequest request = viewCtx.getRequest();
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        // Records the view name as a state parameter of this view context.
        viewCtx.setStateParameter("viewName", "SurveyListView");
        String filterDate = (String) viewCtx.getStateParameter("dataFor");
        // The request parameter replaces the state value, so the filter always comes from the
        // current request; when it is absent the value is null and no date filter is applied.
        filterDate = request.getParameter("dataFor");
        String supportRL = (String) viewCtx.getStateParameter("srListView");
        // The support rep filter is likewise taken from the request and overrides the stored
        // state.
        supportRL = request.getParameter("srListView");
        String gorupValue = request.getParameter("group");
        SelectQuery sq = getSurveySelectQuery(departmentID, filterDate, supportRL, gorupValue);
        return sq;
    }

    /**
     * The view title is the product name.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    private SelectQuery getSurveySelectQuery(Long departmentID, String filterDate, String supportRL, String grpValue) throws Exception {
        logger.entering("Survey Controller", "getSurveySelectQuery");
        Table tb = new Table("WorkOrder");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        // Sorted on COMPLETEDTIME with the ascending flag set to false.
        SortColumn sc = new SortColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"), false);
        sqImpl.addSortColumn(sc);
        String[] baseTableColumns1 = {"WORKORDERID"};  
        String[] referencedTableColumns1 = {"WORKORDERID"};
        // A left join, so work orders without a WorkOrderStates row are still listed.
        Join join1 = new Join("WorkOrder","WorkOrderStates", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        
        String[] baseTableColumns11 = {"WORKORDERID"};  
        String[] referencedTableColumns11 = {"WORKORDERID"};
        // An inner join: only work orders that have a SurveyPerRequest row appear in the list.
        Join join11 = new Join("WorkOrder", "SurveyPerRequest", baseTableColumns11, referencedTableColumns11, Join.INNER_JOIN);
        sqImpl.addJoin(join11);
        
        String[] baseTableColumns2 = {"SURVEYID"};  
        String[] referencedTableColumns2 = {"SURVEYID"};
        // Also inner, so a survey is listed only when a SurveyPerRequestExt row holds its answer
        // data (rating, comments, answer time).
        Join join2 = new Join("SurveyPerRequest","SurveyPerRequestExt", baseTableColumns2, referencedTableColumns2, Join.INNER_JOIN);
        sqImpl.addJoin(join2);
        
        String[] baseTableColumns3 = {"REQUESTERID"};  
        String[] referencedTableColumns3 = {"USER_ID"};
        // AaaUser is joined twice, so each join gets its own alias: WR for the requester here and
        // WO for the owner below; the select columns refer to these aliases.
        Join join3 = new Join("WorkOrder","AaaUser", baseTableColumns3, referencedTableColumns3, "WorkOrder", "WR", Join.INNER_JOIN);
        sqImpl.addJoin(join3);
        
        String[] baseTableColumns4 = {"OWNERID"};  
        String[] referencedTableColumns4 = {"USER_ID"};
        // A left join from WorkOrderStates, so requests without an owner are kept with an empty
        // SupportRep.
        Join join4 = new Join("WorkOrderStates", "AaaUser", baseTableColumns4, referencedTableColumns4, "WorkOrderStates", "WO", Join.LEFT_JOIN);
        sqImpl.addJoin(join4);
        
        String[] baseTableColumns5 = {"WORKORDERID"};  
        String[] referencedTableColumns5 = {"WORKORDERID"};
        // The queue joins are left joins, so requests that are not in any group still appear with
        // an empty Group.
        Join join5 = new Join("WorkOrder", "WorkOrder_Queue", baseTableColumns5, referencedTableColumns5, Join.LEFT_JOIN);
        sqImpl.addJoin(join5);
        
        String[] baseTableColumns6 = {"QUEUEID"};  
        String[] referencedTableColumns6 = {"QUEUEID"};
        Join join6 = new Join("WorkOrder_Queue", "QueueDefinition", baseTableColumns6, referencedTableColumns6, Join.LEFT_JOIN);
        sqImpl.addJoin(join6);
      
       
        Range range = new Range(1, 0);
        sqImpl.setRange(range);
        // The third argument of getColumn is the alias the column transformer reads, for example
        // RequestID and RequestSubject.
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID","RequestID"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE","RequestSubject"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sqImpl.addSelectColumn(Column.getColumn("WR", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("WR", "FIRST_NAME","SenttoContact"));
        // COMPLETEDTIME is selected twice, as SentOn and RequestClosedOn, so both columns show the
        // completion time.
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME","SentOn"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME","RequestCreatedOn"));
        sqImpl.addSelectColumn(Column.getColumn("WO", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("WO", "FIRST_NAME","SupportRep"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME","RequestClosedOn"));
        sqImpl.addSelectColumn(Column.getColumn("SurveyPerRequest", "SURVEYID"));
        sqImpl.addSelectColumn(Column.getColumn("SurveyPerRequestExt", "SURVEYID", "SurveyID"));
        sqImpl.addSelectColumn(Column.getColumn("SurveyPerRequestExt", "CREATEDTIME", "AnsweredOn"));
        sqImpl.addSelectColumn(Column.getColumn("SurveyPerRequestExt", "OVERALLRATING", "Rating"));
        sqImpl.addSelectColumn(Column.getColumn("SurveyPerRequestExt", "COMMENTS", "UserComments"));
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME","Group"));
       
        // The department criterion is always applied; the optional filters below are joined to it
        // with AND.
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        // filterDate holds two yyyy-MM-dd parts separated by a comma; null or alltime skips the
        // date filter, and a value without a comma makes filterDtArr[1] throw.
        if (filterDate != null && !"alltime".equals(filterDate)) {
            String[] filterDtArr = filterDate.split(",");
            String stFilter = " 00:00:01";
            Long stFilterDT = ServiceDeskUtil.dateInLong(filterDtArr[0] + stFilter, "yyyy-MM-dd HH:mm:ss");
            String endFilter = " 23:59:59";
            Long endFilterDT = ServiceDeskUtil.dateInLong(filterDtArr[1] + endFilter, "yyyy-MM-dd HH:mm:ss");
            // GREATER_THAN and LESS_THAN are strict, so the range runs from just after 00:00:01 on
            // the first day to just before 23:59:59 on the last day.
            Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), stFilterDT, QueryConstants.GREATER_THAN);
            Criteria c2 = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), endFilterDT, QueryConstants.LESS_THAN);
            c = c.and(c1).and(c2);
        }
        // An empty value or 0 means every support rep; any other value is parsed as a Long (a
        // non-numeric value throws NumberFormatException) and matched against the owner.
        if (supportRL != null && !"".equals(supportRL) && !"0".equals(supportRL)) {
            Criteria c3 = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), new Long(supportRL), QueryConstants.EQUAL);
            c = c.and(c3);
        }
        // The group filter works the same way but matches the queue ID of WorkOrder_Queue.
        if (grpValue != null && !"".equals(grpValue) && !"0".equals(grpValue)) {
            Criteria c4 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), new Long(grpValue), QueryConstants.EQUAL);
            c = c.and(c4);
        }
        sqImpl.setCriteria(c);
        return sqImpl;
    }
}
