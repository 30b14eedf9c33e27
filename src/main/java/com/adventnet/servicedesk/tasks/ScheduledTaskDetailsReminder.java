/*
 * Work-engine task that emails a task reminder to the task's owner. executeTask reads the reminder
 * INSTANCE_ID from the TaskInput data object in the task's object store and maps it to a TASKID
 * through the TaskDetailsReminder table via getTaskId. It then loads the TaskDetails row to find
 * the owner and the department. The owner's e-mail address, the department's TaskReminder_Notify
 * subject and content templates, and the task row feed placeholder replacement and link insertion
 * before the mail is sent. Any exception is printed and swallowed, so the task ends quietly.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledTaskDetailsReminder implements Task{
    
    private static Logger logger=Logger.getLogger(ScheduledTaskDetailsReminder.class.getName());
    
    public void executeTask(TaskContext context)
    {
		try{
			ObjectStore store = context.getObjectStore();
			DataObject taskDO = (DataObject) store.getObject("TaskInput");
			Long instanceID=null;
			Long taskID=null;
			// Without a Task_Input table there is no instance to look up, so the task exits
			// without sending anything.
			if(!taskDO.containsTable("Task_Input")){
				return;
			}
			instanceID= (Long) taskDO.getFirstValue("Task_Input","INSTANCE_ID");
			taskID= getTaskId(instanceID);
			Criteria crit1 = new Criteria(new Column("TaskDetails", "TASKID"), taskID, QueryConstants.EQUAL);
			// The department ID selects which department's notification templates are read, and it
			// is also passed along with the mail.
			Long departmentID = (Long)DBUtilities.getInstance().getResultObject("TaskDetails",crit1,"DEPARTMENTID");
			SelectQueryImpl taskTableQuery=new SelectQueryImpl(new Table("TaskDetails"));
			taskTableQuery.addSelectColumn(new Column("TaskDetails","*"));
			logger.log(Level.INFO, "---taskid="+taskID);
			Criteria cr1=new Criteria(new Column("TaskDetails","TASKID"),taskID,QueryConstants.EQUAL);
			taskTableQuery.setCriteria(cr1);
			DataObject daob=DataAccess.get(taskTableQuery);
			
			logger.log(Level.FINE, "---daob="+daob);
			Row taskRow=daob.getRow("TaskDetails");
			String ownerId=taskRow.get("OWNERID").toString();
			logger.log(Level.FINE, "--======---"+ownerId);
			String title,content,mailId;
			NotificationUtil nUtil = NotificationUtil.getInstance();
			// The owner ID is turned into a string and parsed back to a Long to look up the
			// owner's E-Mail notification address; with no address, no mail is sent.
			mailId = NotificationFactory.getInstance().getNotifyToAddress(new Long(ownerId),"E-Mail");
			if(mailId!=null)
			{
				title = NotificationStringParser.getInstance().getSubjectConfiguration("TaskReminder_Notify", departmentID);
				content = NotificationStringParser.getInstance().getContentConfiguration("TaskReminder_Notify", departmentID);
				// Mail goes out only when a subject template is configured for the department.
				if(title!=null)
				{
					// Placeholders in the subject and body are filled from the task data object
					// using the task replace list. TaskUtils.replaceLink then inserts the task's
					// link, using its TASKID converted to an Integer.
					title=nUtil.getReplacedString(title, daob,NotificationUtil.getReplaceListForTask() );
					title= TaskUtils.replaceLink(title, new Integer(taskRow.get("TASKID").toString()));
					content=nUtil.getReplacedString(content, daob,NotificationUtil.getReplaceListForTask() );
					content= TaskUtils.replaceLink(content, new Integer(taskRow.get("TASKID").toString()));
					NotificationFactory.getInstance().sendMailNotification(mailId, title, content, null, null,null,null,departmentID,null,null);
				}
			}
			
		}catch(Exception e){
			// Failures anywhere, including a missing reminder or task row, end up here and are
			// only printed, so no reminder is sent and the work engine sees no error.
			e.printStackTrace();
		}
    }
    public void stopTask()
    {

    }
    /**
     * Returns the TASKID stored for a reminder instance, as a Long for the caller's criteria.
     */
    private Long getTaskId(Long instanceId) throws Exception
	{
                   SelectQueryImpl taskTableQuery=new SelectQueryImpl(new Table("TaskDetailsReminder"));
                   taskTableQuery.addSelectColumn(new Column("TaskDetailsReminder","*"));
                   Criteria cr1=new Criteria(new Column("TaskDetailsReminder","INSTANCE_ID"),instanceId,QueryConstants.EQUAL);
                   taskTableQuery.setCriteria(cr1);
                   DataObject daob=DataAccess.get(taskTableQuery);
                   Row taskRow=daob.getRow("TaskDetailsReminder");
                   // TASKID is read as a Number and converted with longValue, so this works
                   // whatever numeric type the column returns.
                   Long taskId=((Number)taskRow.get("TASKID")).longValue();
                   return taskId;
    }     

}
