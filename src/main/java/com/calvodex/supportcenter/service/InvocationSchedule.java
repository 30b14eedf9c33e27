/*
 * Runs one custom schedule as a work engine task. It reads SCHEDULE_ID from the task input and
 * loads EXECUTION_TYPE and EXECUTORCLASS from Custom_Schedule. It then either gets an
 * ActionInterface for the class and calls execute(null), or starts the command in the root
 * directory's custom_scripts folder. Results go to the schedule's DESCRIPTION column through
 * addCustomDescription, and each later write replaces the earlier text. The work engine
 * transaction is suspended for the whole run and resumed in finally.
 */
package com.calvodex.supportcenter.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class InvocationSchedule implements Task{
		   
	 private Logger logger = Logger.getLogger(InvocationSchedule.class.getName());
		public void executeTask(TaskContext taskContext) 
		{
			logger.log(Level.INFO,"Inside InvocationSchedule Starts");
			Long scheduleID = null;
			Transaction txn = null;
			try
	        {
				txn = DataAccess.getTransactionManager().suspend();
				ObjectStore store = taskContext.getObjectStore();
				DataObject customScheduleDO = (DataObject) store.getObject("TaskInput");
				scheduleID = (Long)customScheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID");
				// If the schedule row is missing or the lookup fails, the map is empty, both
				// values are null, neither branch runs, and no description is written.
				HashMap customInfoMap = getCustomInfo(scheduleID);
				String executionType  = (String)customInfoMap.get("EXECUTION_TYPE");
				String executorClass = (String)customInfoMap.get("EXECUTORCLASS");
				logger.log(Level.INFO,"executorClass::::::"+executorClass);
				if("class".equals(executionType) && executorClass !=null)
				{
					ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(executorClass);
					actionInfClass.execute(null);
					// Written only when execute returns normally; if it throws, the outer catch
					// stores the exception message instead.
					addCustomDescription(scheduleID,"Executed Successfully");
				}
				else if("script".equals(executionType) && executorClass !=null) 
				{
					Process proc = null;
					// Standard error goes to this temp file so it can be read after standard
					// output is drained.
					File errorFile = File.createTempFile("custom_script", ".err");
					String output = "";
					try
					{
						String base_path=SDDataManager.getInstance().getRootDir()+ File.separator + "custom_scripts";
						logger.log(Level.INFO,"base_path:::::::::"+base_path);
						File dir = new File(base_path);
						// The command is split on runs of whitespace, so "run.sh  -a b" becomes
						// ["run.sh","-a","b"]. There is no quoting, so an argument containing
						// spaces becomes several.
						proc = new ProcessBuilder(executorClass.trim().split("\\s+")).directory(dir).redirectError(errorFile).start();
						// This only means the process started; it is replaced below if the script
						// prints anything.
						addCustomDescription(scheduleID,"Executed Successfully");
					}
					catch (Exception ex)
					{
						// When start fails, proc stays null, the read below throws and is printed,
						// output stays empty, and this message stays as the description unless the
						// error file has text.
						addCustomDescription(scheduleID,ex.getMessage());
					}
					try
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						String line = null;
						// readLine blocks until the script closes its output, normally when it
						// exits; the exit code is never checked.
						while ((line = reader.readLine()) != null)
						{
							output = output + line + "\n";
						}
						reader.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// Standard error is consulted only when standard output was empty; if both are
					// empty the earlier description stays.
					if("".equals(output)){
						String errorOutput = "";
						try
						{
							BufferedReader reader = new BufferedReader(new FileReader(errorFile));
							String line = null;
							while ((line = reader.readLine()) != null)
							{
								errorOutput = errorOutput + line + "\n";
							}
							reader.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						if(!"".equals(errorOutput))
						{
							addCustomDescription(scheduleID,errorOutput);
						}
					}
					else if(!"".equals(output))
					{
						addCustomDescription(scheduleID,output);
					}
					errorFile.delete();
					logger.log(Level.INFO,"success output:::::::::"+output);
				}
				logger.log(Level.INFO,"Inside InvocationSchedule Ended:::::::::::::;");
	       }
	       catch (Exception e)
	       {
	    	   // Writing the description can fail too, for example when scheduleID is still null,
	    	   // so that failure is caught and only logged.
	    	   try
			   {
	    		   logger.log(Level.INFO," Exception while trying to Call Custom Schedule::"+ e.getMessage());
	    		   e.printStackTrace ();
	    		   addCustomDescription(scheduleID,e.getMessage());
			   }
			   catch (Exception ex)
			   {
				   logger.log(Level.INFO," Exception while trying to Call Custom Schedule");
			   }
	       }
	       finally{
			try
			{
				DataAccess.getTransactionManager().resume(txn);
	    	}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			logger.log(Level.INFO,"WorkEngine's Default Transaction resumes."); 
		}
			logger.log(Level.INFO,"Inside InvocationSchedule Ends");
	}
		
	public void stopTask()
	{
        logger.log(Level.INFO,"InvocationSchedule ---> stopTask() called ... ");
	}
	
	/**
	 * Updates every Custom_Schedule row with this SCHEDULE_ID, overwriting any earlier
	 * DESCRIPTION.
	 */
	private void addCustomDescription(Long scheduleID, String message) throws Exception
	{
		Criteria criteria =new Criteria(Column.getColumn("Custom_Schedule", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		DBUtilities.getInstance().updateColumnStatus("Custom_Schedule","DESCRIPTION",message,criteria);
	 }
	
	/**
	 * Takes the first matching row's values; any exception is printed and an empty map is returned
	 * instead of being thrown.
	 */
	private HashMap getCustomInfo(Long scheduleID) throws Exception
	{
		HashMap infoMap = new HashMap();
		try {
    		String executorClass = null;
    		String executionType =null;
        	DataObject customScheduleDo = ResourcesUtil.getInstance().getPersistenceRemote().get("Custom_Schedule", new Criteria(new Column("Custom_Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
        	if (customScheduleDo.containsTable("Custom_Schedule")) {
        		executorClass = (String) customScheduleDo.getFirstValue("Custom_Schedule", "EXECUTORCLASS");
        		executionType = (String) customScheduleDo.getFirstValue("Custom_Schedule", "EXECUTION_TYPE");
        		infoMap.put("EXECUTORCLASS", executorClass);
        		infoMap.put("EXECUTION_TYPE", executionType);
        }
    	} catch (Exception e) {
        	e.printStackTrace();
    	}
    	return infoMap;
    }
}
