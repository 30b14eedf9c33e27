/*
 * Serves the error log admin page: a permission check gates every request, then the "action"
 * parameter picks between showing one entry's details, passing a date filter on to the list view,
 * or deleting selected or all entries. The detail path queries one ErrorLog row left-joined to its
 * owner in AaaUser and turns it into localized label/value pairs. The other paths end by attaching
 * a JSON of localized UI strings before forwarding. The search path only stores DateRange and
 * isCustomRange on the request. ErrorLogListViewController reads those values from the request
 * when it builds the list query.
 */
package com.calvodex.supportcenter.support.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ErrorLogAction extends Action {

    private static Logger logger = Logger.getLogger(ErrorLogAction.class.getName());
    /**
     * Fetched once in the constructor and used only to resolve the request's resource bundle for
     * the tab name.
     */
    ResourcesUtil rUtil = null;

    /**
     * ResourcesUtil.getInstance is declared to throw, so the constructor passes any failure on to
     * whoever creates the action.
     */
    public ErrorLogAction() throws Exception {
    	rUtil = ResourcesUtil.getInstance();
	}
    
    /**
     * Users without the DepartmentAdmin permission get the AuthError forward. Everyone else gets a
     * forward that defaults to errorLogList. viewLog returns its own forward early, so KeysJson is
     * never set for the detail view.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {

        if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "DepartmentAdmin")) {
            return mapping.findForward("AuthError");
        }
        ResourceBundle rBundle = rUtil.getResourceBundle(request);
        request.setAttribute("tabName", rBundle.getString("sdp.header.support"));
        String action = request.getParameter("action");
        String forwrdString = "errorLogList";
        logger.log(Level.INFO, "action is   {0}", action);
        if ("viewLog".equals(action)) {
            String logId = request.getParameter("errorLogId");
            // new Long throws NumberFormatException when errorLogId is missing or not numeric, so
            // the request fails before any query runs.
            Criteria crit = new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), new Long(logId) , QueryConstants.EQUAL);
            DataObject errorLogInfoDObj = getErrorLogDetailsDataObject(crit);
            JSONObject jsonObj = errorLogInfo(errorLogInfoDObj,request);
            request.setAttribute("LogJson", jsonObj);
            return mapping.findForward("viewLog");
        } else if ("search".equals(action)) {
            String dates = request.getParameter("dates");
            String isCustome = request.getParameter("isCustomRange");
            // dates is a comma-separated "start,end" pair. These attributes are the fallback
            // ErrorLogListViewController reads when the request has no dataFor or isCustomRange
            // parameter.
            request.setAttribute("DateRange", dates);
            request.setAttribute("isCustomRange", isCustome);
            forwrdString = "logList";
        } else if ("del".equals(action) || "delAll".equals(action)) {
            Criteria crit = null;
            if("del".equals(action)){
                String ids = request.getParameter("ids");
                if(ids != null && !"".equals(ids)){
                    ArrayList<Long> list = new ArrayList<Long>();
                    // Example: ids "3,7,12" becomes [3, 7, 12] and an IN criteria on ERRORLOGID. A
                    // blank piece, as in "3,,7", makes new Long throw before anything is deleted.
                    String idsArr[] = ids.split(",");
                    for (String idStr : idsArr) {
                        list.add(new Long(idStr));
                    }
                    crit = new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), list.toArray(), QueryConstants.IN);
                }
            }
            // For "delAll" crit is never set and stays null, so every entry goes; a "del" without ids
            // deletes nothing.
            if(crit != null || "delAll".equals(action)){
                DataAccess.delete("ErrorLog", crit);
            }
            // Only del switches to logList; delAll keeps the default errorLogList forward.
            if("del".equals(action)){
                forwrdString = "logList";
            }
        }
        
        JSONObject keyJson = loadKeys(request);
        request.setAttribute("KeysJson", keyJson);
        
        return mapping.findForward(forwrdString);

    }

     /**
      * Fetches the displayable columns of the entry matched by crit, plus the owner's first name.
      * The left join keeps entries whose OWNERID matches no AaaUser row; for those, only the
      * ErrorLog row comes back and errorLogInfo falls back to System as performer.
      */
     private DataObject getErrorLogDetailsDataObject(Criteria crit) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ErrorLog"));
        Join join = new Join("ErrorLog", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "MESSAGE"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "ERRORMODULE"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "SUBERRORMODULE"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "ACTION"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "PROBABLECAUSE"));
        sqi.addSelectColumn(Column.getColumn("ErrorLog", "OWNERID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        // crit is the ERRORLOGID equality built in execute, so at most the one requested entry is
        // selected.
        sqi.setCriteria(crit);
        return DataAccess.get(sqi);
    }
     
    /**
     * Builds label/value pairs for the detail view. Labels come from the resource bundle and
     * values from the row. A null dObject, or one without the entry (e.g. deleted), yields an empty object.
     */
    private JSONObject errorLogInfo(DataObject dObject, HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        JSONObject json = new JSONObject();
        if (dObject != null && dObject.getRow("ErrorLog") != null) {
            Row errLogRow = dObject.getRow("ErrorLog");
            Long time = (Long) errLogRow.get("OCCURREDTIME");
            // The time is formatted for the current user from ServiceDeskUtil, not for the entry's
            // owner.
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String executionTime = ServiceDeskUtil.getTimeAsString(userId, time, "");
            String module = (String) errLogRow.get("ERRORMODULE");
            String subModule = (String) errLogRow.get("SUBERRORMODULE");
            if("".equals(subModule) || subModule == null){
                subModule = "-";
            }
            String errMsg  = (String) errLogRow.get("MESSAGE");
            // Only messages from these exact sub-module names get the marker rewrite. An empty
            // sub-module has already become "-", so it never matches.
            if("Account".equals(subModule) || "Customer Portal Settings".equals(subModule) ||
            		"Request Closing Rules".equals(subModule) || "Notification Rules".equals(subModule) ||
            		"Operational Hours".equals(subModule) || "Contact".equals(subModule) || "Settings".equals(subModule)){
    			// Every "#@" marker first becomes four non-breaking spaces, then each "####"
    			// becomes a literal "#@". Reversing the order would turn that produced "#@" into
    			// spaces as well. Example: "a#@b####c" gives "a&nbsp;&nbsp;&nbsp;&nbsp;b#@c".
    			errMsg = errMsg.replaceAll("#@", "&nbsp;&nbsp;&nbsp;&nbsp;");
    			if(errMsg.contains("####")){
    				errMsg = errMsg.replaceAll("####", "#@") ;  
    			}
            }
            String probCause = (String) errLogRow.get("PROBABLECAUSE");
            String action = (String) errLogRow.get("ACTION");
            if(action == null){
                action = "-";
            }
            String type = (String) errLogRow.get("TYPE");
            // A missing TYPE is shown as Info. A stored type other than Info, Error or Warning
            // matches no branch below and leaves the icon's class attribute empty.
            if(type == null){
                type = "Info";
            }
            // Builds the same icon-plus-text markup that ErrorLogListViewTransformer renders for
            // the Type column of the list.
            StringBuilder level = new StringBuilder();
            level.append("<img src='/images/spacer.gif' width='1' height='20' align='absmiddle' class='");
            
            if("Info".equals(type)){
                level.append("scpicon214");
            } else if("Error".equals(type)){
                level.append("scpicon216");
            } else if("Warning".equals(type)){
                level.append("scpicon215");
            }
            
            level.append("'>&nbsp;");
            level.append(type);
            Row aaaUserRow = dObject.getRow("AaaUser");
            // Stays System only when the left join found no AaaUser row.
            String performedBy = "System";
            if(aaaUserRow != null){
                performedBy = (String) aaaUserRow.get("FIRST_NAME");
            }  
            // Keys come in pairs, a localized label next to the value it captions: time/EvDate,
            // level/EvLevel, module/evModule, and so on. errDetails is a heading with no value of
            // its own.
            json.put("EvDate", executionTime);
            json.put("time", bnd.getString("scp.activity.task.dateNTime")); //No I18N
            json.put("level", bnd.getString("sdp.reportcols.mod1.levelname")); //No I18N
            json.put("EvLevel", level); //No I18N
            json.put("module", bnd.getString("sdp.support.errorlog.listview.module")); //No I18N
            json.put("evModule", module); //No I18N
            json.put("action", bnd.getString("sdp.admin.priority.action")); //No I18N
            json.put("evAction", action); //No I18N
            json.put("subModule", bnd.getString("scp.errorlog.subModule")); //No I18N
            json.put("sModule", subModule); //No I18N
            json.put("action", bnd.getString("sdp.admin.priority.action")); //No I18N
            json.put("performedBy", bnd.getString("sdp.requests.history.performedby")); //No I18N
            json.put("perfBy", performedBy); //No I18N
            json.put("message", bnd.getString("scp.support.logmessage")); //No I18N
            json.put("evMsg", errMsg); //No I18N
            json.put("probableCause", bnd.getString("sdp.support.errorlog.listview.cause")); //No I18N
            json.put("causeMsg", probCause); //No I18N
            json.put("errDetails", bnd.getString("sdp.support.errorlog.details")); //No I18N
        }
        return json;
    }
    
    /**
     * Collects localized strings under fixed keys and is set as KeysJson on every forward except
     * viewLog. selAlert and noDel share one message, as do filterType and all_10.
     */
    private JSONObject loadKeys(HttpServletRequest request) throws Exception{
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	JSONObject json = new JSONObject();
	    //Error log View page    
		json.put("allAlert", bnd.getString("sdp.support.errorlog.deleteall")); //No I18N
		json.put("selAlert", bnd.getString("sdp.support.errorlog.selectrow")); //No I18N
		json.put("selDel", bnd.getString("sdp.support.errorlog.delete")); //No I18N
		json.put("noDel", bnd.getString("sdp.support.errorlog.selectrow")); //No I18N
		json.put("delSuc", bnd.getString("sdp.support.errorlog.listview.deleteall.success")); //No I18N
		json.put("headerTitle", bnd.getString("sdp.support.errorlog.title")); //No I18N
		json.put("logGenMsg", bnd.getString("scp.support.logGenMsg")); //No I18N
		json.put("#clrIds", bnd.getString("scp.errorlog.clear")); //No I18N
		json.put("filterType", bnd.getString("scp.common.alltime")); //No I18N
		json.put("all_10", bnd.getString("scp.common.alltime")); //No I18N
		json.put("2Day_1", bnd.getString("scp.common.today")); //No I18N
		json.put("yDay_8", bnd.getString("scp.common.yesterday")); //No I18N
		json.put("tWeek_2", bnd.getString("scp.common.thisweek")); //No I18N
		json.put("lWeek_3", bnd.getString("scp.common.lastweek")); //No I18N
		json.put("dtRng", bnd.getString("scp.common.customdaterange")); //No I18N
		json.put("valDate", bnd.getString("scp.timesheets.fromdatevalidation")); //No I18N
		json.put("dtFilter", bnd.getString("sdp.reports.customReport.datefilter")); //No I18N
		json.put("frmDt", bnd.getString("sdp.common.from")); //No I18N
		json.put("toDt", bnd.getString("sdp.common.to")); //No I18N
		json.put("custDate", bnd.getString("sdp.leftpanel.search.go")); //No I18N
		return json;
    }

}
