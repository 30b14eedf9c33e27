/*
 * Lists, saves and routes scheduled custom reports. handleSchedule reads four report permissions.
 * It then either builds the schedule listing itself for the all_schedule_reports mode or hands
 * every other mode, with those permissions, to the inherited handleOperations. saveReportSchedule
 * stores a ReportScheduleTask row built from the first Task_Input row, then a
 * ReportSchedule_Department row linking the new task to the owner's department. getScheduleCVModel
 * reads those tables back filtered by that same department, so saving and listing both rely on
 * getPresentDepartment.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomReportScheduler extends ReportRequestScheduler {

    private static Logger logger = Logger.getLogger(CustomReportHandler.class.getName());

    /**
     * Returns the forward name for the page. In all_schedule_reports mode the incoming forward is
     * returned as given unless the user lacks ViewReports; in any other mode it is whatever
     * handleOperations returns.
     */
    public String handleSchedule (String mode,String forward,Long userId,Long instanceId,HttpServletRequest req,HttpServletResponse res,ReportSchedulerForm rhf) throws Exception {
        Boolean canView = SDAuthorizationUtil.getInstance().isUserPermitted(req,"ViewReports");
        Boolean canCreate = SDAuthorizationUtil.getInstance().isUserPermitted(req,"CreateReports");
        Boolean canModify = SDAuthorizationUtil.getInstance().isUserPermitted(req,"ModifyReports");        
        Boolean canDelete = SDAuthorizationUtil.getInstance().isUserPermitted(req,"DeleteReports");

        if("all_schedule_reports".equals(mode)){
            SDAuthorizationUtil authUtil = SDAuthorizationUtil.getInstance();
            Boolean isOtherUserSRViewable = authUtil.isUserPermitted(req, "ViewOtherUserScheduleReports");
            // Users allowed to see others' schedules get the department-wide listing; everyone
            // else gets only their own schedules within their department, see getScheduleCVModel.
            String str = isOtherUserSRViewable?"all":"my";
            CVTableModelImpl cm = (CVTableModelImpl)getScheduleCVModel(userId, str);
            // A missing outgoing mail setup only raises an error flag for the page; the listing is
            // still built and shown.
            if (!ReportUtil.isOutgoingMailConfigured()) {
                req.setAttribute("error", "true");
            }
            req.removeAttribute("model");
            req.setAttribute("scheduleCVModel", cm);
            // Without ViewReports the request is refilled with folder data for the report home
            // view and failure is returned in place of the forward.
            if (!canView) {
                ReportUtil.getInstance().clearUserProperties(userId);
                req.setAttribute("folder_names", CustomReportUtil.getInstance().getFolderNames(userId));
                Long folderId = null;
                // folder_id must be numeric when present, otherwise new Long throws
                // NumberFormatException out of this method; an absent parameter leaves folderId
                // null.
                if (req.getParameter("folder_id") != null)
                    folderId = new Long(req.getParameter("folder_id"));
                req.setAttribute("report_home_view", ReportUtil.getInstance().getReportFolderDetails(null, folderId ,userId));
                return "failure";
            }
        }
        else
            forward = super.handleOperations(mode, forward, userId, instanceId, req, res, rhf, canView, canCreate, canModify, canDelete);
        if(forward==null){
            return null;
        }   
        return forward;  
    }

    /**
     * Does nothing when spTaskInput has no Task_Input table or no rows, and uses only the first
     * row when there are several. reportId must parse as a long, or NumberFormatException is
     * thrown before anything is stored.
     */
    public void saveReportSchedule(DataObject spTaskInput,Long userId,String reportId, String mailId,String subject,String message,String sc_name,String format) throws Exception{

        String tableName1 = "ReportScheduleTask";
        String tableName2 = "ReportSchedule_Department";

        if(spTaskInput.containsTable("Task_Input")){
            Iterator it = spTaskInput.getRows("Task_Input");
            if(it.hasNext()){
                Row userRow = (Row)it.next();
                Row rst = new Row(tableName1);
                rst.set("INSTANCE_ID",(Long)userRow.get("INSTANCE_ID"));
                rst.set("REPORTID",new Long(reportId));
                rst.set("SCHEDULENAME",sc_name);
                rst.set("MAILID",mailId);
                rst.set("OWNERID", userId);
                // Null message and subject are stored as an empty string and [no subject]
                // respectively.
                rst.set("MESSAGE",message==null?"":message);
                rst.set("SUBJECT",subject==null?"[no subject]":subject);
                rst.set("REPORT_TYPE",format); 

                DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                DO.addRow(rst);
                ResourcesUtil.getInstance().getPersistenceRemote().add(DO);

                // TASKID is never set on rst here, so this read relies on the add above having
                // filled in the generated key on the same Row; these steps must stay in this
                // order.
                Long taskid = (Long) rst.get("TASKID");
                System.out.println("taskid in CustomReportScheduler is : "+taskid);

                DataObject DO1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row rsd = new Row(tableName2);
                Long departmentID = getPresentDepartment(userId);

                rsd.set("TASKID", taskid);
                rsd.set("DEPARTMENTID", departmentID);
                DO1.addRow(rsd);

                // This link row is what getScheduleCVModel filters on; a task saved without it has
                // no DEPARTMENTID after the left join and drops out of the listing.
                ResourcesUtil.getInstance().getPersistenceRemote().add(DO1);
            }
        }
    }

    public Long getPresentDepartment(Long userID) throws Exception{
        Criteria crit = new Criteria(new Column("User_Department", "USERID"), userID, QueryConstants.EQUAL);
        Long departmentID = (Long) DBUtilities.getInstance().getResultObject("User_Department", crit, "DEPARTMENTID");
        return departmentID;
    }   

    /**
     * Builds and runs the schedule listing query and returns it as a table model. Any allORmy
     * value other than all, including null, keeps the owner filter.
     */
    public CVTableModel getScheduleCVModel(Long ownerId, String allORmy) throws Exception {
        CVTableModel model = null;
        try {
            Table tbl = new Table("ReportScheduleTask");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Long departmentID = getPresentDepartment(ownerId);

            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ownerId,
                    QueryConstants.EQUAL);

            if("all".equals(allORmy)){  // allORmy == all : Display all Records based on the DepartmentID.
                cri = null;
            }

            Criteria dep_cri = new Criteria(Column.getColumn("ReportSchedule_Department", "DEPARTMENTID"), departmentID,
                    QueryConstants.EQUAL); // Condition for selecting the Records to display based on the present DepartmentID 

            // The department condition is always applied. Example: owner 5 in department 2 gives
            // OWNERID = 5 AND DEPARTMENTID = 2 for my, and only DEPARTMENTID = 2 for all.
            cri = cri!=null?cri.and(dep_cri):dep_cri;
            sqi.setCriteria(cri);
            Column col = Column.getColumn("ReportScheduleTask", "TASKID");
            SortColumn sc = new SortColumn(col, true);
            sqi.addSortColumn(sc);
            Range range = new Range(1, 1 - 1);
            sqi.setRange(range);

            String baseTblCol1[] = { "REPORTID" };
            String refTblCol1[] = { "REPORTID" };
            // All joins are left joins, so a schedule still lists when its report, owner user or
            // task input rows are missing; the columns from those tables are then empty.
            Join join1 = new Join("ReportScheduleTask", "CustomReport_Details", baseTblCol1, refTblCol1, Join.LEFT_JOIN);

            String baseTblCol2[] = { "OWNERID" };
            String refTblCol2[] = { "USERID" };
            Join join2 = new Join("ReportScheduleTask", "SDUser", baseTblCol2, refTblCol2, Join.LEFT_JOIN);

            String baseTblCol3[] = { "USERID" };
            String refTblCol3[] = { "USER_ID" };
            Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, Join.LEFT_JOIN);     

            String tblCol4[] = {"INSTANCE_ID"};
            Join join4 = new Join("ReportScheduleTask","Task_Input",tblCol4,tblCol4,Join.LEFT_JOIN);
            
            String tblCol5 [] = {"TASKID"};
            // This join supplies the DEPARTMENTID column the criterion above compares, so it
            // cannot be dropped while the department filter stays.
            Join join5 = new Join("ReportScheduleTask", "ReportSchedule_Department", tblCol5,tblCol5,Join.LEFT_JOIN);

            sqi.addJoin(join1);
            sqi.addJoin(join2);
            sqi.addJoin(join3);
            sqi.addJoin(join4);
            sqi.addJoin(join5);

            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "SCHEDULENAME", "Name"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "OWNERID"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME", "Report Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "Report Type ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORT_TYPE", "Report Type"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORTID"));


            sqi.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID","Ins ID"));
            sqi.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME","Start Time"));
            sqi.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_FINISH_TIME","End Time"));
            
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","MAILID","Send To"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "INSTANCE_ID", "Instance ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","TASKID","Task ID"));
            
            sqi.addSelectColumn(Column.getColumn("ReportSchedule_Department", "TASKID"));
            sqi.addSelectColumn(Column.getColumn("ReportSchedule_Department", "DEPARTMENTID"));
            sqi.addSelectColumn(Column.getColumn("ReportSchedule_Department", "RSCHEDULE_DEPARTMENTID"));

            model = ReportUtil.getInstance().getTableModel(sqi);
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
