/*
 * Sends a reminder e-mail to the owner of a scheduled task when the work engine runs it.
 * executeTask takes the instance ID from the "TaskInput" object in the context and maps it to a
 * task ID through getTaskId. It then loads the task and any linked work order through
 * getTaskObject. The mail uses the department's "EventReminder_Notify" subject and body templates,
 * with placeholders filled from that loaded data.
 */
package com.adventnet.servicedesk.helpdesk.workorder.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledTaskReminder implements Task
{
	private static Logger logger = Logger.getLogger(ScheduledTaskReminder.class.getName());

	public void executeTask(TaskContext context)
	{
		try
		{
			TaskContext taskContext=context;
			ObjectStore objectStore = taskContext.getObjectStore();
			DataObject taskDO = (DataObject)objectStore.getObject("TaskInput");
			Long taskID = null;
			Long instanceID = null;
			// With no Task_Input table there is no instance ID, so the task returns without
			// sending anything.
			if(!taskDO.containsTable("Task_Input"))
			{
				return;
			}
			instanceID = (Long)taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
			
			taskID = getTaskId(instanceID);
			logger.log(Level.INFO,"^^^^^^^^^^^^^^^taskId"+taskID);
			DataObject daob = getTaskObject(taskID);
			
			if(!daob.isEmpty())
			{
				// Because of the left joins, WorkOrder is absent when the task has no linked
				// request; the check is then skipped and the reminder still goes out.
				if(daob.containsTable("WorkOrder"))
				{
					Row woRow = daob.getRow("WorkOrder");
					Boolean isWOParent = (Boolean)woRow.get("ISPARENT");					
					// A false ISPARENT ends the run with no mail. A null value would fail on
					// unboxing and reach the catch block.
					if(!isWOParent)
					{
						logger.log(Level.INFO,"Request is in Trashed State");
						return;
					}
				}
			}
			Row taskRow = daob.getRow("TaskTable");
			// USERID is turned into a string here and parsed back into a Long when the address is
			// looked up.
			String ownerId = taskRow.get("USERID").toString();
			Long departmentID = (Long)taskRow.get("DEPARTMENTID");
			NotificationUtil nUtil = NotificationUtil.getInstance();
			// To the task owner
			String mailId = NotificationFactory.getInstance().getNotifyToAddress(new Long(ownerId), "E-Mail");
			if(mailId != null)
			{
				String title = NotificationStringParser.getInstance().getSubjectConfiguration("EventReminder_Notify", departmentID);
				String content = NotificationStringParser.getInstance().getContentConfiguration("EventReminder_Notify", departmentID);
				// Only the subject template is checked for null. A mail is sent only when both an
				// owner address and a subject exist.
				if(title != null){
				title = nUtil.getReplacedString(title, daob, NotificationUtil.getReplaceListForEventReminder());
				content = nUtil.getReplacedString(content, daob, NotificationUtil.getReplaceListForEventReminder());
				NotificationFactory.getInstance().sendMailNotification(mailId , title, content, null, null, null, null, departmentID, null, null);
				}
			}
		}
		catch(Exception e)
		{
			// Every failure prints the stack trace here and is then passed on to the caller.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Nothing to stop: the task keeps no state between calls.
	 */
	public void stopTask()
	{
	}
	
	/**
	 * Finds the TaskScheduleReminder row for the instance and widens its Integer TASKID to a Long.
	 */
	private Long getTaskId(Long instanceId) throws Exception
	{
		SelectQueryImpl taskTableQuery = new SelectQueryImpl(new Table("TaskScheduleReminder"));
		taskTableQuery.addSelectColumn(new Column("TaskScheduleReminder", "*"));
		
		Criteria cr1 = new Criteria(new Column("TaskScheduleReminder", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
		taskTableQuery.setCriteria(cr1);
		DataObject daob = DataAccess.get(taskTableQuery);
		Row taskRow = daob.getRow("TaskScheduleReminder");
		Integer taskIdstr = (Integer) taskRow.get("TASKID");

		Long taskId = taskIdstr.longValue();
		return taskId;

	}
	
	
	/**
	 * Left-joins TaskTable through WorkOrderToTaskTable to WorkOrder, so a task without a request
	 * still returns its TaskTable row. From WorkOrder it takes only WORKORDERID and ISPARENT. The
	 * result also feeds the placeholder replacement for the mail.
	 */
	private DataObject getTaskObject(Long taskId) throws Exception
	{
		SelectQueryImpl taskTableQuery = new SelectQueryImpl(new Table("TaskTable"));
		Join j = new Join("TaskTable","WorkOrderToTaskTable", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN);
		taskTableQuery.addJoin(j);
		Join j1 = new Join("WorkOrderToTaskTable","WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		taskTableQuery.addJoin(j1);
		
		taskTableQuery.addSelectColumn(Column.getColumn("TaskTable", "*"));
		taskTableQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskTable", "*"));
		taskTableQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		taskTableQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		taskTableQuery.setCriteria(new Criteria(new Column("TaskTable","TASKID"), taskId, QueryConstants.EQUAL));
		DataObject daob = DataAccess.get(taskTableQuery);

		return daob;
	}

}
