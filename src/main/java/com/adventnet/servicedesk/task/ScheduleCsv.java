/*
 * Imports CSV files on a schedule, one directory per department. executeTask suspends the caller's
 * transaction and reads SCHEDULE_ID from the task input. It joins that ID to ScheduleCsvInfo to
 * get the department, file encoding and info ID, then walks the directory's .csv files oldest
 * first. For each file it compares the trimmed header names with the mapped columns from
 * getCsvMap. A match is imported through CsvMapUtil, logged in CsvHistory and moved into
 * ProcessedDir; a mismatch disables the schedule, mails the configured users and logs a failure.
 * Per-file state lives in instance fields shared across the helper calls.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.admin.util.CsvMapUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.transaction.Transaction;

/**
 * Workflow task; the scheduler calls executeTask for each run, and stopTask does nothing.
 */
public class ScheduleCsv implements Task {
    
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ScheduleCsv.class.getName());
    DataObject notifydObj = null;
    DataObject dNotify = null;
    DataObject dObjectHead = null;
    /**
     * Mapped column names for the current file; set to null when reading headers or the mapping
     * throws, which skips validation, import and move for that file.
     */
    Vector getCsvMapping = null;
    Vector headersList = null;
    /**
     * Trimmed, non-empty header names of the current file, checked against getCsvMapping with
     * containsAll.
     */
    Vector commaHeader = null;
    Vector v = null;
    Vector csvFilesList = null;
    /**
     * Re-created at the current list size on each run and filled entry by entry inside the file
     * loop.
     */
    String csvFiles[] = null;
    public static final java.text.SimpleDateFormat FORMAT = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
    // Orders files by last modification time, oldest first
    public static final java.util.Comparator DATE_COMPARE = new java.util.Comparator () {
        private java.util.Date d1 = new java.util.Date();
        private java.util.Date d2 = new java.util.Date();
        // Date.compareTo on the lastModified times gives a negative value when fileA is older,
        // e.g. 1000 ms against 2000 ms gives -1, so fileA sorts first.
        public int compare (Object fileA, Object fileB)
        {
            java.util.Date d1 = new java.util.Date(((File)fileA).lastModified());
            java.util.Date d2 = new java.util.Date(((File)fileB).lastModified());
            return d1.compareTo(d2);
        }
    };
	
	 public void executeTask(TaskContext taskContext) 
	 {
		 Transaction txn = null;
		 try
		 {
			 // Suspending detaches any transaction of the caller so the imports and history writes
			 // below run outside it; if this fails, txn stays null and the finally block resumes
			 // nothing.
			 txn = DataAccess.getTransactionManager().suspend();
		 }
		 catch(Exception ex)
		 {
			 logger.log(Level.INFO, "Error occoured while scheduling the task");
		 }
		 try 
		 {
			ObjectStore store =taskContext.getObjectStore();
			// The task input is expected to be a DataObject carrying the Task_Input table with the
			// SCHEDULE_ID of this run.
			DataObject scheduleDO = (DataObject)store.getObject("TaskInput");
			System.out.println("Starting to take Scheduling.... ");
			Long scheduleID = null;
			Long depID = null;
			Long scheduleCsvID = null;
			Long scheduleCsvInfoID = null;
			String fileEncoding=null;
			   if(scheduleDO.containsTable("Task_Input"))
			   {
				 scheduleID = (Long)scheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID");
				 SelectQueryImpl sqi=new SelectQueryImpl(new Table("ScheduleCsvInfo"));
				 sqi.addSelectColumn(new Column("Task_Input","*"));
				 sqi.addSelectColumn(new Column("ScheduleCsvInfo","*"));
				 String [] baseTaskID = {"SCHEDULE_ID"};
				 String [] baseScheduleID = {"SCHEDULE_ID"};
				 // Inner join on SCHEDULE_ID, so only ScheduleCsvInfo rows tied to this schedule
				 // come back.
				 Join j = new Join("ScheduleCsvInfo","Task_Input", baseTaskID,baseScheduleID, Join.INNER_JOIN);
				 sqi.addJoin(j);
				 Criteria c=new Criteria(new Column("Task_Input","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
				 sqi.setCriteria(c);
				 DataObject scheduledObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
				 if(scheduledObject.containsTable("ScheduleCsvInfo"))
				 {
					 Iterator it = scheduledObject.getRows("ScheduleCsvInfo");
					 // Only the first matching row is used; with none, depID, encoding and info ID
					 // stay null.
					 if(it.hasNext())
					 {
						 Row scheduleRow = (Row)it.next();
						 scheduleCsvID=(Long)scheduleRow.get("SCHEDULE_ID");
						 scheduleCsvInfoID=(Long)scheduleRow.get("SCHEDULECSVINFOID");
						 fileEncoding=(String)scheduleRow.get("FILEENCODING");
						 depID=(Long)scheduleRow.get("DEPARTMENTID");
						 System.out.println("fileEncoding:"+fileEncoding);
						 System.out.println("depID:"+depID);
						 System.out.println("scheduleCsvInfoID:"+scheduleCsvInfoID);
					 }
				 }
			 }
			   // The directory is built from the department ID alone; see getCsvDirectory for the
			   // path layout.
			   String csvScheduleDir = getCsvDirectory(depID);
			   if (null != csvScheduleDir)
 				{
			       csvFilesList = this.getCsvFilesList(csvScheduleDir);
			       csvFiles = new String[csvFilesList.size()];
 				}
			 // An empty list falls through to the else branch, which writes a "No CSV found"
			 // history row.
			 if(csvFiles!=null && csvFiles.length>0)
			 {
				for(int k=0;k<csvFilesList.size();k++)
				{
				   csvFiles[k] = (String)csvFilesList.elementAt(k);
				   System.out.println(csvFiles[k]);
				   String csvFile = "";
				   String fileParse = "";
				   String dirPath = "";
				// csvFile holds only the bare name; the full path is built into fileParse below.
				csvFile += csvFiles[k];
				try {
				     String dirName = "ProcessedDir";
				     dirPath = csvScheduleDir + File.separator + dirName;
				     System.out.println("dirPath:"+dirPath);
				     String dirMv = csvScheduleDir + File.separator + csvFile;
				     System.out.println("dirMv:"+dirMv);
				     FileInputStream fisInput = null;
				     System.currentTimeMillis();
				     fileParse = csvScheduleDir+File.separator+csvFile;
				     System.out.println("fileParse:"+fileParse);
				    
				    try {
				         // This first stream serves only the header read and is closed in the
				         // finally block, so the import opens a second stream on the same path.
				         fisInput = new FileInputStream(fileParse);
				         headersList = CSVUtil.getInstance().getHeadersFromCSV(fisInput, fileEncoding);//headerList is only helfpful in getting the initial header fields from the file
				         System.out.println("headersList:"+headersList);
				         commaHeader =  removeCommaHeader(headersList);
				         System.out.println("commaHeader:"+commaHeader);
				         // The mapping depends only on scheduleCsvInfoID, so each file gets the
				         // same column list.
				         getCsvMapping = getCsvMap(scheduleCsvInfoID);
				         System.out.println("getCsvMapping:"+getCsvMapping);
				    } catch(Exception eee){
                        eee.printStackTrace();
                        getCsvMapping = null;
                     }
				    finally {
					if(fisInput != null) {
			          try {
			                fisInput.close();
			          }
			          catch(Exception e) {
			                e.printStackTrace();
			          }
					 }
				    }
				  FileInputStream fis = null;  
				  boolean imported = false;
				 try { 
					 fis = new FileInputStream(fileParse);
				     if(getCsvMapping != null)
			            {
			             // Every mapped column must appear among the file's headers, and extra
			             // headers are allowed: headers [Name, Email, Phone] with mapping [Name,
			             // Email] give true, with mapping [Name, Title] give false. An empty
			             // mapping always gives true.
			             boolean csvSuccess = commaHeader.containsAll(getCsvMapping);
			             System.out.println("csvSuccess:"+csvSuccess);
			             if(!csvSuccess)
			             {
			            	// Failure path in order: disable the scheduler's task input, clear
			            	// ISSCHEDULEENABLED, mail the users, then record the failure. If
			            	// either disable call throws, the catch below rolls back and the later
			            	// steps are skipped.
			            	disableCsvSchedule(depID);
			            	disableScheduleStatus(depID);
			            	getSelectNotification(depID, scheduleCsvInfoID);
			          	    long lst = System.currentTimeMillis();
			          	    csvFailureListInsert(lst,csvFile,scheduleCsvInfoID);
			             }
			             if(csvSuccess)
			             {
			                // imported turns true only after importCSV returns, so an exception
			                // leaves it false and the file is not moved.
			                CsvMapUtil.getInstance().importCSV(fis, fileEncoding, depID);
			                imported = true;
				            long lst = System.currentTimeMillis();
				            csvListInsert(lst,csvFile,scheduleCsvInfoID);
			              }
			 	    }
				 }
			     
			     catch(Exception e) {
			      // Any exception in validation, import or the failure steps triggers a rollback;
			      // the stream is closed here and again in finally, so a second close must be
			      // harmless.
			      ServiceDeskUtil.rollback("Exception while rolling back transaction, notification : ");
			      if(fis!=null){
				      try {
					   fis.close();
				      }catch (Exception ee){
				      ee.printStackTrace();
				      }
                      }
			     }
			     finally {
		              try {
		                   if(fis != null)
		                   {
		                      fis.close();
		                   }
		              }catch (Exception ee){
		                   ee.printStackTrace();
		                   }
		              }
			     // A null mapping means the header read failed, so the file stays in place for the
			     // next run.
			     if(getCsvMapping != null)
			     { 
			    	 // The move depends on the header match and on the import having
			    	 // completed. A file that fails either stays in the directory.
			    	 boolean csvSuccessDir = commaHeader.containsAll(getCsvMapping);
			    	 if(csvSuccessDir && imported)
			    	 {
			           createProperDir(csvScheduleDir,csvFile);
			         }
     			    }
			     }
			     catch(Exception ee){
			    	 ee.printStackTrace();
			     }
			 }
	     }
			 else
			 {
				 // Timestamps stored in CsvHistory are epoch milliseconds from
				 // System.currentTimeMillis.
				 long lastScheduleTime = System.currentTimeMillis();
				 csvHistoryMessage(lastScheduleTime,scheduleCsvInfoID);
			 }
		}
			 catch (Exception ioe) {
	          ioe.printStackTrace();
	        }
		 finally
			{
				try {
					if(txn != null)
					{
						// Resuming in finally returns the caller's transaction to it even when
						// processing threw.
						DataAccess.getTransactionManager().resume(txn);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		  }
		}


	 
	 
	 
	 
	 /**
	  * Creates ProcessedDir under csvDir if it is missing, then renames the file into it under the
	  * same name. Either failure is only printed; a file left behind is listed again on the next
	  * run because getCsvFilesList reads only csvDir itself.
	  */
	 public void createProperDir (String csvDir,String file)
	 {
		 String dirName = "ProcessedDir";
	     String dirPath = csvDir + File.separator + dirName;
	     String dirMv = csvDir + File.separator + file;
	     File dirr = new File(dirPath);
	     
	     if(!dirr.exists())
	     {
				boolean success = dirr.mkdir();
				if(!success)
				{
				 System.out.println("Directory creation failed");
				}
		 }
	     File tmv = new File(dirMv);
	     File dir1 = new File(dirPath);
	     // File.renameTo reports failure by returning false rather than throwing, so the result
	     // must be checked here.
	     boolean success = tmv.renameTo(new File(dir1, tmv.getName()));
	     if(!success)
	     {
	    	 System.out.println("File was not successfully moved/Properly");
	     }
	 }
	
	 

	 /**
	  * Copies the header names, trimming each and dropping null or empty entries, e.g. [" Name",
	  * "", "Email "] becomes [Name, Email]. The emptiness test runs before trimming, so a blank "
	  * " is kept as "". The inner loop consumes exactly size elements, so the outer while makes a
	  * single pass. On an exception it returns whatever was collected.
	  */
	 public Vector removeCommaHeader(Vector csvHeader)
	 {
		 Enumeration e = null;
		 Vector hhead = new Vector();
		 try
		 {
		  e  = csvHeader.elements();
		 while(e.hasMoreElements())
		 {
		 for(int i=0;i<csvHeader.size();i++)
		 {	 
		   String heading = (String)e.nextElement();
		   if(heading!=null && !heading.equals(""))
		   {
		     String head = heading.trim();
		     hhead.add(head);
		   }
		  }
		 }
		 }
		 catch(Exception e4)
		 {
		   e4.printStackTrace();
		 }
		 return hhead;
	 }
	
	

	 /**
	  * Inserts a new CsvHistory row with "No CSV found" as both file name and summary, keyed to
	  * the info ID that executeTask passes in. Each empty run adds a row; none is updated.
	  */
	 public void csvHistoryMessage(long lst,Long scheduleCsvID)
	{
	    DataObject dObject = null;
		try {
			 DataObject dObjectHead = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			 String result ="No CSV found";
			 Row headRow = new Row("CsvHistory");
		     headRow.set("FILENAME", result);
		     headRow.set("LASTUPDATEDON", lst);
		     headRow.set("RESULTSSUMMARYON", result);
		     headRow.set("SCHEDULECSVINFOID", scheduleCsvID);
		     dObjectHead.addRow(headRow);
		     dObject = ResourcesUtil.getInstance().getPersistenceRemote().add(dObjectHead);
	     } 
		catch(Exception ee) {
	    	 ee.printStackTrace();
	     }
	}
	
	public void  disableCsvSchedule(Long depID) throws Exception
	{
		// The scheduler's task input name is "CsvSchedule" plus the department ID, e.g. department
		// 5 gives "CsvSchedule5".
		CalendarScheduler.disableTaskInputForSchedule("CsvSchedule"+depID);
	}
	 
	 
	/**
	 * For each USERID in this info ID's CsvNotification rows, loads the user through left joins
	 * AaaUser to AaaUserContactInfo to AaaContactInfo. It mails the fixed failure message to the
	 * contact address and records it in the notification table only when sendMailNotification
	 * returns a message ID. An exception stops the remaining users.
	 */
	public void getSelectNotification(Long depID,Long scheduleCsvInfoID)
	{
		 try {
		      SelectQueryImpl sqi=new SelectQueryImpl(new Table("CsvNotification"));
		      sqi.addSelectColumn(new Column("CsvNotification","*"));
		      Criteria c=new Criteria(new Column("CsvNotification", "SCHEDULECSVINFOID"),scheduleCsvInfoID,QueryConstants.EQUAL);
		      sqi.setCriteria(c);
		      notifydObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		      if (notifydObj.containsTable("CsvNotification")) 
			  {
				 Iterator it = notifydObj.get("CsvNotification","USERID"); 
                 while(it.hasNext())
		         {
	               Long userId =  (Long) it.next();
				   SelectQueryImpl sql=new SelectQueryImpl(new Table("AaaUser"));
				   String[] joinCol11       = {"USER_ID"};
				   String[] joinCol12       = {"USER_ID"};
				   Join join1               = new Join("AaaUser","AaaUserContactInfo", joinCol11, joinCol12, Join.LEFT_JOIN);
				   sql.addJoin(join1);
				   String[] joinCol21       = {"CONTACTINFO_ID"};
				   String[] joinCol22       = {"CONTACTINFO_ID"};
				   Join join2               = new Join("AaaUserContactInfo","AaaContactInfo", joinCol21, joinCol22, Join.LEFT_JOIN);
				   sql.addJoin(join2);
				  sql.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), userId , QueryConstants.EQUAL));
				  sql.addSelectColumn(new Column("AaaUser", "*"));
				  sql.addSelectColumn(new Column("AaaUserContactInfo", "*"));
			      sql.addSelectColumn(new Column("AaaContactInfo", "*"));
				  DataObject userDO  = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
				  if((userDO!=null) && (userDO.containsTable("AaaContactInfo")))
  			      {
			        String supEmail = null;
			    	// getRow yields a single contact row, so each user gets at most one mail.
			    	Row userRow = userDO.getRow("AaaContactInfo");
		     	    if(userRow != null)
				    {
				      dNotify = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			          String emailId = (String)userRow.get("EMAILID");
			          System.out.println("emailId in CSV:"+emailId);
			          String title = "CSV Import Scheduling Failure";
			          String content = "<html><body>Hi, </br><html><body><table align=center width=50%><tr align=center><td></br>" +
			                    "Sorry! Improper CSV file stopped the schedule.Please place a proper CSV file in the csv_files folder to continue..." + "</td></tr></table></form></body></html>" +
			                    "</br>Thanks,<br>SupportCenter Plus</body></html>";
			          String messageId = NotificationFactory.getInstance().sendMailNotification(emailId, title, content, null, null, null, null, depID,null,null);
			          System.out.println("messageId:"+messageId);
			          if(messageId!=null)
			          {
			            Long notificationID =  NotificationFactory.getInstance().populateNotificationTable(null, null, title, content, "NOCSVNOTIFICATION", messageId, emailId);
			            System.out.println("notificationID:"+notificationID);
			          }
				    }
			      }
		       }
			  }
		        
		  }catch (Exception e) {
	        e.printStackTrace();
	     }
	 }

	
	 
	  /**
	   * Returns the CSVCOLUMN values of the CsvHeader rows for this info ID. The inner join on
	   * CSVHEADERID = CSVMAPID keeps only headers that have a CsvMap row. It returns an empty
	   * vector when there are no rows or the query throws, and that empty list then passes the
	   * containsAll check.
	   */
	  public Vector getCsvMap(Long scheduleCsvID)
	 {
		String csvColumn = null;
		Vector headerMap = new Vector();
		try {
			    SelectQueryImpl sqi= new SelectQueryImpl(new Table("CsvHeader"));
			    String[] joinHeader = {"CSVHEADERID"};
			    String[] joinMap = {"CSVMAPID"};
			    Join join = new Join("CsvHeader","CsvMap", joinHeader, joinMap, Join.INNER_JOIN);
		        sqi.addJoin(join);
			    sqi.setCriteria(new Criteria(new Column("CsvHeader","SCHEDULECSVINFOID"),scheduleCsvID,QueryConstants.EQUAL));
			    sqi.addSelectColumn(new Column("CsvHeader","*"));
			    sqi.addSelectColumn(new Column("CsvMap","*"));
			    DataObject csvColumnDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			    if (csvColumnDO != null && csvColumnDO.containsTable("CsvHeader")) 
				{
			      Iterator it = csvColumnDO.getRows("CsvHeader");
			      while(it.hasNext())
			      {
					Row headerRow = (Row)it.next();
					csvColumn = (String)headerRow.get("CSVCOLUMN");
					System.out.println("csvColumn:"+csvColumn);
					headerMap.add(csvColumn);
				 }
			      System.out.println("headerMap:"+headerMap);
			    }
	     } catch(Exception e) {
		      e.printStackTrace();
	     }
	     return headerMap;
	  }
	
	
	 /**
	  * Looks for this info ID's history row whose summary is "Scheduled" and overwrites its file
	  * name, time and summary with the failure text; otherwise adds a new row. Once overwritten,
	  * that row no longer matches "Scheduled", so later calls add rows.
	  */
	 public void csvFailureListInsert(long lst,String filee,Long scheduleCsvID)
	 {
		 try {
			 SelectQueryImpl sqi = new SelectQueryImpl(new Table("CsvHistory"));
			 sqi.addSelectColumn(new Column("CsvHistory","*"));
		     Criteria scheduledCriteria = new Criteria(new Column("CsvHistory", "RESULTSSUMMARYON"), "Scheduled", QueryConstants.EQUAL);
	         Criteria scheduledInfoCriteria = new Criteria(new Column("CsvHistory","SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
		     Criteria criteria = scheduledCriteria.and(scheduledInfoCriteria);
		     sqi.setCriteria(criteria);
			 DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			 if(dObject!=null && dObject.containsTable("CsvHistory"))
			 {
				 Row historyRow = dObject.getRow("CsvHistory");
				 if(historyRow!=null)
			     {
					 historyRow.set("FILENAME", filee);
				     historyRow.set("LASTUPDATEDON", lst);
				     historyRow.set("RESULTSSUMMARYON", "Improper Mapping Fields disabled scheduling");
				     dObject.updateRow(historyRow);
					 ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
				 }
			 }
			 else
			 {
				 Row historyRow = new Row("CsvHistory");
				 historyRow.set("FILENAME", filee);
				 historyRow.set("LASTUPDATEDON", lst);
				 historyRow.set("RESULTSSUMMARYON", "Improper Mapping Fields disabled scheduling");
				 historyRow.set("SCHEDULECSVINFOID", scheduleCsvID);
				 dObject.addRow(historyRow);
				 ResourcesUtil.getInstance().getPersistenceRemote().add(dObject);
		     }
		} catch(Exception ee) {
			ee.printStackTrace();
		}
     }
	
	 
	/**
	 * Same lookup as csvFailureListInsert with the success summary. The first successful file
	 * rewrites the "Scheduled" row, and each file after it adds a new row.
	 */
	public void csvListInsert(long lst,String filee,Long scheduleCsvID)
	{
		try {
		     SelectQueryImpl sqi = new SelectQueryImpl(new Table("CsvHistory"));
			 sqi.addSelectColumn(new Column("CsvHistory","*"));
			 Criteria scheduledCriteria = new Criteria(new Column("CsvHistory", "RESULTSSUMMARYON"), "Scheduled", QueryConstants.EQUAL);
	         Criteria scheduledInfoCriteria = new Criteria(new Column("CsvHistory", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
		     Criteria criteria = scheduledCriteria.and(scheduledInfoCriteria);
		     sqi.setCriteria(criteria);
			 DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			 if(dObject!=null && dObject.containsTable("CsvHistory"))
			 {
				 Row historyRow = dObject.getRow("CsvHistory");
				 if(historyRow!=null)
				 {
					historyRow.set("FILENAME", filee);
					historyRow.set("LASTUPDATEDON", lst);
					historyRow.set("RESULTSSUMMARYON", "CSV updated successfully");
					dObject.updateRow(historyRow);
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			     }
			  }
			 else
			 {
				 Row historyRow = new Row("CsvHistory");
				 historyRow.set("FILENAME", filee);
				 historyRow.set("LASTUPDATEDON", lst);
				 historyRow.set("RESULTSSUMMARYON", "CSV updated successfully");
				 historyRow.set("SCHEDULECSVINFOID", scheduleCsvID);
				 dObject.addRow(historyRow);
				 ResourcesUtil.getInstance().getPersistenceRemote().add(dObject);
			 }
		   }catch(Exception ee) {
			ee.printStackTrace();
		} 
		
	}
		
		
		
	/**
	 * Resolves user.dir/../csv_files/<depID>, e.g. user.dir /opt/app/bin and department 3 give
	 * /opt/app/bin/../csv_files/3.
	 */
	private String getCsvDirectory(Long depID) {
		System.getProperty("os.name");
		String home = System.getProperty("user.dir");
		String csvScheduleDir = home + File.separator +".."+File.separator + "csv_files"+File.separator+(depID.toString());
		return csvScheduleDir;
	}
		
	/**
	 * Returns bare names, not paths, of entries ending exactly in ".csv", oldest first by
	 * DATE_COMPARE. The suffix test is case-sensitive, so ".CSV" is skipped. A missing directory
	 * makes listFiles return null, which yields an empty vector.
	 */
	private Vector getCsvFilesList(String csvDir) throws Exception
 	{
	    Vector csvFilesVec = new Vector();
	       File[] dirCsvFiles1 = new File(csvDir).listFiles();
 	      if (null != dirCsvFiles1)
	      {
	       java.util.Arrays.sort(dirCsvFiles1, DATE_COMPARE);
	       for (int i=0; i<dirCsvFiles1.length; i++) 
		   {
	         String sortFile = dirCsvFiles1[i].getName();
			 if(sortFile.endsWith(".csv"))
		     {
			  csvFilesVec.add(sortFile);
		     }
	       }
	     }
	     return csvFilesVec;
 	}
		
	/**
	 * Sets ISSCHEDULEENABLED to false on the first ScheduleCsvInfo row of the department and
	 * writes it back. Exceptions propagate to the caller, where the per-file catch rolls back.
	 */
	public void disableScheduleStatus(Long depID) throws Exception
	{
		 SelectQueryImpl sqi = new SelectQueryImpl(new Table("ScheduleCsvInfo"));
		 sqi.addSelectColumn(new Column("ScheduleCsvInfo","*"));
		 Criteria c=new Criteria(new Column("ScheduleCsvInfo","DEPARTMENTID"),depID,QueryConstants.EQUAL);
		 sqi.setCriteria(c);
		 DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		 if (dObject.containsTable("ScheduleCsvInfo"))
		 {
   	       String scheduleStatusValue = null;
   		   Iterator it = dObject.getRows("ScheduleCsvInfo");
		   if(it.hasNext())
		   {
			  Row statusRow = (Row)it.next();
			  statusRow.set("ISSCHEDULEENABLED", false);
			  dObject.updateRow(statusRow);
			  ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		    }
		}
	}
		 
		 
	 /**
	  * Does nothing, so a run already in progress is not interrupted.
	  */
	 public void stopTask() {
		 
	 }

}
