/*
 * Scheduled task that runs an SDBackUp, sends an error mail and log entry if it fails, and then
 * records the run as a new BackupSchedule row. The active transaction is suspended before the
 * backup and resumed in the inner finally, after which txn is cleared so the outer handler does
 * not resume it twice. Backup settings come from GlobalConfig rows of category BACKUPSCHEDULE;
 * when present they configure the backup, pick the target directory and enable the failure mail.
 * The schedule flag on SDBackUp is set for the run and reset on each exit path.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.SDBackUp;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class ScheduleBackup implements Task{
      Logger logger=Logger.getLogger(ScheduleBackup.class.getName());
	  public void executeTask(TaskContext taskcontext) {

		   logger.log(Level.INFO, "Excecuting ScheduledBackupTask");
		  SDBackUp backup = new SDBackUp();

          HashMap hash = null;
          // Taken before the backup, so BACKUPDATE records when the run began, in epoch
          // milliseconds.
          long startTime = new Date().getTime();
          boolean isBackUpCompleted = false;
          Transaction txn = null;
          try{
        	  txn = DataAccess.getTransactionManager().suspend();
        	  boolean backup_status = false;
			  // These defaults survive when the backup throws, so the row then stores version -1
			  // and the placeholder file name.
			  String build_number = "-1";
			  String backup_file = "Not Available";
			  backup.setIsScheduleBackUp(true);
			  String productName = ServiceDeskUtil.getInstance().getProductName();
			  // Support address put in the failure mail; two specific product names replace it.
			  String mailId ="helpdesk@product-one.example";
			  try
 			  {
				  	if(productName.equals("AdventNet CalvoDex AssetExplorer"))
				  	{
				  		mailId ="helpdesk@product-two.example";
				  	}
				  	else if(productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")){
						mailId ="helpdesk@product-three.example";
				  	}
				  	// Strips the shared prefix, e.g. "AdventNet CalvoDex AssetExplorer" becomes
				  	// "AssetExplorer". A name without that prefix yields a one-element array, so
				  	// index 1 throws and control jumps to the catch below, skipping the backup.
				  	productName = (productName.split("AdventNet CalvoDex "))[1];
			  
			  		System.out.println(" productName = "+productName);
			  		System.out.println(" mailId = "+mailId);
			  
			  
				  hash =  getBackupConfiguration();
				  if( hash != null ){
					backup.setBackupConfiguration(hash);
				  }
				  else{
				  	System.out.println("else part");
				  }
				  logger.log(Level.INFO,"Inside executeTask and transcation status is {0}",Integer.valueOf(ResourcesUtil.getInstance().getUserTransaction().getStatus()));
				  try{
           			// The lines after process() run only when it returns normally, and they mark
           			// the run successful.
           			backup.process();
				  	build_number = backup.getBuildNumber();
					backup_file = backup.getBackupFileName(build_number);
					backup_status = true;
					isBackUpCompleted = true;
					backup.setIsScheduleBackUp(false);
					System.out.println(" Setting Backup Schedule Value in sdbackup:::: "+backup.getIsScheduleBackUp());
				  }catch(Exception ex){
                        backup.setIsScheduleBackUp(false);
						ex.printStackTrace();
						// The stack trace is captured into a byte buffer so it can be embedded in
						// the HTML mail body.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						PrintStream print = new PrintStream(bytes);
    					ex.printStackTrace(print);						

						 // The failure mail and error log entry are produced only when backup
						 // configuration was found.
						 if( hash != null)
						 {
 
							String message="<html><title>Error while invoking backup</title><style type=\"text/css\"> table { border-width : 1px;"+ 
								   " border-spacing:2px;"+ 
								   "border-style:outset;"+ 
								   "border-color:red;"+ 
								   "border-collapse=collapse;"+
								   "background-color:#FAF0E6; padding:2px; }"+
								   " </style><body> <table width=\"100%\" border=\"1px\">"+ 
								  
								   "<tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear Admin,"+"<br><ol>Unable to take the backup of "+ productName+", So please contact your database Administrator [OR] <br>product support for further assistance to fix the below error and forward this E-Mail and support file(s) to <font color=\"#0000FF\">"+ mailId +"</font></ol></td></tr> <tr width=\"100%\"><td>Error Message</td><td><ol>"+ bytes +"</ol></td></tr> </table></body></html>";
								
						    ServiceDeskUtil.getInstance().populateErrorLog("Backup", "Critical :Error while invoking backup", "Erorwhile taking backup Scheduling");
							WorkOrderUtil.getInstance().notifySystemError("Critical : Error while invoking backup", message);
							
						}
                   } finally {
                        backup.setIsScheduleBackUp(false);
                        // Runs whether or not the backup threw, so the transaction is back before
                        // the BackupSchedule row is written. Clearing txn keeps the outer catch
                        // from resuming it again.
                        DataAccess.getTransactionManager().resume(txn);
                        txn = null;
                   }
				   
				  
          // Defaults to server.dir/backup/, which BACKUPDIR from configuration replaces; a
          // trailing separator is appended when missing.
          String backup_path = System.getProperty("server.dir")+ File.separator+"backup"+File.separator;
		  if( hash != null )
		  backup_path = (String)hash.get("BACKUPDIR");		  
		  if(!backup_path.endsWith( File.separator ))   
		  backup_path = backup_path + File.separator;
          // a failed backup has no "_part_" file name, so the name is used as it is
          int partIndex = backup_file.lastIndexOf("_part_");
          // Keeps only the text before the last "_part_", e.g. "abc_part_1" gives "abc", so the
          // row names the backup's base file rather than one part.
          backup_path = backup_path + (partIndex >= 0 ? backup_file.substring(0,partIndex) : backup_file);
		  DataObject dobj1 =  ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
          Row r_mode = new Row("BackupSchedule");
          r_mode.set("BACKUPFILEPATH",backup_path);
          r_mode.set("BACKUPDATE",startTime);
          // Status is OK, or OK [DB CORRUPTED] when SDBackUp reports an unhealthy database, and
          // FAILED when process() threw.
          if(backup_status)
          {
              if(backup.getDBHealthStatus() == false)
                  r_mode.set("STATUS","OK [DB CORRUPTED]");
              else
                  r_mode.set("STATUS","OK");
          }
          else{
          r_mode.set("STATUS","FAILED");
          }
          r_mode.set("VERSION",build_number);
          dobj1.addRow(r_mode);
          // Each run adds a new row, so BackupSchedule keeps one entry per execution.
          ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);

		  if(isBackUpCompleted){
		      System.out.println("isBackUpCompleted Completed");
          }
            }catch(Exception ex){
			   backup.setIsScheduleBackUp(false);
			   if(txn != null){
			   	try{
			   		DataAccess.getTransactionManager().resume(txn);
			   	}catch(Exception e){
			   		e.printStackTrace();
			   	}
			   }
               try{
			   	System.out.println("Error while updating backupconfiguration");
			   }catch(Exception e){
			   	e.printStackTrace();
			   }
			   ex.printStackTrace();
            }
          }catch(Exception ex){
			   backup.setIsScheduleBackUp(false);
               try{
			   	System.out.println("Error while updating backupconfiguration");
			   }catch(Exception e){
			   	e.printStackTrace();
			   }
			   ex.printStackTrace();
          }
      }   

	  /**
	   * Reads every GlobalConfig row of category BACKUPSCHEDULE into a map of PARAMETER to
	   * PARAMVALUE kept in row order, where a repeated PARAMETER keeps its last value. Returns
	   * null when no rows exist or the lookup fails.
	   */
	  private HashMap getBackupConfiguration()
	  {
	  	HashMap hash = null;
      try{
	  Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"BACKUPSCHEDULE",QueryConstants.EQUAL);
      DataObject glDO = DataAccess.get("GlobalConfig",cr);
	  if(!glDO.isEmpty() && glDO.containsTable("GlobalConfig")){
           hash = new LinkedHashMap();
           Iterator it1 = glDO.getRows("GlobalConfig");
           while(it1.hasNext()){
               Row row = (Row)it1.next();
			   hash.put(row.get("PARAMETER"),row.get("PARAMVALUE"));
           }
      }      
	}catch(Exception ex){
		try{

			           System.out.println("Error while getting backup configuration");

		   }catch(Exception ee){ee.printStackTrace();}
	ex.printStackTrace();
	}
	  	return hash;
	  }
	  
	  public void stopTask(){
	  }
      
      /**
       * Thread that copies an input stream to standard output line by line until the stream ends;
       * an IOException stops the copy and is printed.
       */
      class ReadStream extends Thread
      {
         InputStream inputStream;
                                                                                                                                     
         ReadStream(InputStream inputStream)
         {
            this.inputStream=inputStream;
         }
                                                                                                                                     
         public void run()
         {
            try
            {
               BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
               String str=null;
               while((str = br.readLine()) != null)
               {
                  System.out.println(str);
               }
            }
           catch (IOException ioe)
            {
              ioe.printStackTrace();
            }
         }
     }
}
