/*
 * Serves the logged-in user's task list. It first deletes or changes the status of the tasks whose
 * IDs arrive in the form's checkbox array. It then loads that user's tasks, optionally narrowed to
 * one work order, problem or change, and passes them to the "success" forward. Both edits and the
 * final query also require USERID to equal the session's userID, so a checked ID belonging to
 * another user matches no row. Deletion runs before the status change, and both run before the
 * query, so the returned list already reflects them.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.AllRemindersForm;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AllRemindersAction extends Action
{
	private static Logger logger = Logger.getLogger( AllRemindersAction.class.getName());

	@Override
	public ActionForward execute( ActionMapping mapping, ActionForm form,  HttpServletRequest request,  HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		String userType = (String) session.getAttribute("userType");
		// Requesters are refused only when the global RequesterFeatures/RequesterTask value equals
		// "false" in any letter case; every other user type, including a missing one, continues.
		if("Requester".equals(userType) && ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "RequesterTask").equalsIgnoreCase("false"))
	    {
		   return mapping.findForward("AuthError");
	    }
		AllRemindersForm arf = ( AllRemindersForm )form;
		logger.log(Level.FINE, "checkbox : "+arf.getCheckbox());
		String[] ch = arf.getCheckbox();
		String delTask = arf.getDelTask();
		String taskState = arf.getTaskState();
		String changeState = arf.getChangeState();
		String woId = request.getParameter("woId");
		String probId = request.getParameter("PROBLEMID");
		String chnId = request.getParameter("CHANGEID");
		logger.log(Level.FINE, "delTask : "+arf.getDelTask());
		logger.log(Level.FINE, "taskState : "+arf.getTaskState());
		logger.log(Level.FINE, "changeState : "+arf.getChangeState());
		// Only the presence of delTask triggers deletion; its value is never read. Each checked ID
		// is parsed with new Integer, so a non-numeric entry throws and ends the request partway
		// through the list.
		if( delTask != null)
		{
			logger.log(Level.INFO, "Trying to delete task....");
			if(ch!=null)
			{
				for(int i=0; i<ch.length; i++)
				{
					logger.log(Level.FINE, "checkbox "+i+" : "+ch[i]);
					Criteria cr1 = new Criteria(new Column("TaskTable", "TASKID"), new Integer(ch[i]), QueryConstants.EQUAL);
					cr1 = cr1.and(new Criteria(new Column("TaskTable", "USERID"), (Long)session.getAttribute("userID"), QueryConstants.EQUAL));
					logger.log(Level.FINE, "RA cr1 del : "+cr1);
					DBUtilities.getInstance().deleteRecord(cr1);
				}
			}
		}
		// A status change needs both the changeState flag and a taskState other than the "select"
		// placeholder. The one-entry TASKSTATUS map is reused for every checked ID, each ID
		// getting its own update call.
		if( changeState!=null && taskState!=null && !taskState.equals("select"))
		{
			logger.log(Level.INFO, "Trying to change task state...");
			Hashtable ht = new Hashtable();
			ht.put("TASKSTATUS", taskState);
			if(ch!=null)
			{
				for(int i=0; i<ch.length; i++)
				{
					logger.log(Level.FINE, "checkbox "+i+" : "+ch[i]);
					Criteria cr1 = new Criteria(new Column("TaskTable", "TASKID"), new Integer(ch[i]), QueryConstants.EQUAL);
					cr1 = cr1.and(new Criteria(new Column("TaskTable", "USERID"), (Long)session.getAttribute("userID"), QueryConstants.EQUAL));
					logger.log(Level.FINE, "RA cr1 chg : "+cr1);
					DBUtilities.getInstance().updateColumnStatus("TaskTable", ht, cr1);
				}
			}
		}
		SelectQueryImpl taskTableQuery = new SelectQueryImpl( new Table("TaskTable"));
		taskTableQuery.addSelectColumn(new Column("TaskTable","*"));
		// Each join is a left join added only when its ID parameter is present. The criterion on
		// the joined table's column then keeps only the tasks linked to that ID.
		if( woId !=null )
		{
			Join workOrderToTaskTableJoin =  new Join("TaskTable", "WorkOrderToTaskTable", new String[] {"TASKID"}, new String[] {"TASKID"}, Join.LEFT_JOIN);
			taskTableQuery.addJoin( workOrderToTaskTableJoin);
		}
		Criteria cr = new Criteria(new Column("TaskTable", "USERID"), (Long)request.getSession().getAttribute("userID"),QueryConstants.EQUAL);
		// Each optional filter is placed in front of the running criteria with AND. For example,
		// woId=5 and probId=7 give PROBLEMID=7 AND (WORKORDERID=5 AND USERID=user).
		if( woId !=null )
		{
		    Criteria cr1 = new Criteria(new Column("WorkOrderToTaskTable", "WORKORDERID"), new Long(woId), QueryConstants.EQUAL);
		    cr = cr1.and(cr);
		}
		if( probId !=null )
		{
			Join problemToTaskTableJoin =  new Join("TaskTable", "ProblemToTaskTable", new String[] {"TASKID"}, new String[] {"TASKID"}, Join.LEFT_JOIN);
			taskTableQuery.addJoin( problemToTaskTableJoin);
			Criteria cr1 = new Criteria(new Column("ProblemToTaskTable", "PROBLEMID"), new Long(probId), QueryConstants.EQUAL);
			cr = cr1.and( cr );
		}
		logger.log(Level.FINE, "*********chnId-outside**************"+chnId);
		if( chnId !=null )
		{
			logger.log(Level.FINE, "*********chnId-inside**************"+chnId);	
			Join changeDetailsToTaskTableJoin =  new Join("TaskTable", "ChangeDetailsToTaskTable", new String[] {"TASKID"}, new String[] {"TASKID"}, Join.LEFT_JOIN);
			taskTableQuery.addJoin( changeDetailsToTaskTableJoin);
			Criteria cr1 = new Criteria(new Column("ChangeDetailsToTaskTable", "CHANGEID"), new Long(chnId), QueryConstants.EQUAL);
			cr = cr1.and( cr );
		}
		// TASKSTATUS is the primary sort key, and TASKDATE orders tasks within the same status.
		// The two flags give the keys opposite directions.
		taskTableQuery.addSortColumn(new SortColumn(new Column("TaskTable", "TASKSTATUS"),false ));
		taskTableQuery.addSortColumn(new SortColumn(new Column("TaskTable", "TASKDATE"),true ));
		taskTableQuery.setCriteria(cr);
		DataObject daob = DataAccess.get( taskTableQuery );
		Vector vv = null;
		// If the rows cannot be turned into the row vector, the action logs, prints the trace and
		// returns null instead of any forward.
		try{
			vv = DBUtilities.getInstance().createRowHash( daob, "TaskTable");
		}
		catch(Exception eecp){
			logger.log(Level.INFO, "Error in getting vector.");
			eecp.printStackTrace();
			return null;
		}
		// The view reads the task rows from the request attribute "remVec".
		request.setAttribute("remVec",vv);
		return mapping.findForward( "success" );
    }
}
