package com.adventnet.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailProcessor {

    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());
    private static String sourceClass = "MailProcessor";
    /**
     * Chunk size used by copyFile.
     */
    private static int bl = 1024;
	
    /**
     * Public per-call state. bizRuleStatusId holds the value from the most recent addRequest call.
     */
    public boolean isEmailCommand=false;
    public Integer bizRuleStatusId=null;

    /**
     * Returns two Hashtables keyed by file name: element 0 holds the byte buffers and element 1
     * the byte counts. Null streams are skipped, and empty ones are closed and skipped.
     */
    public Vector getNewFileHash( Vector fileNames,Hashtable streams ) throws Exception {
        Vector result = new Vector();
        Hashtable buffers = new Hashtable();
        Hashtable sizes = new Hashtable();

		for(int i=0; i< fileNames.size(); i++) {
		String fileName = (String)fileNames.get(i);
		
            BufferedInputStream bis = (BufferedInputStream)streams.get(fileName);
        	
            int buf_len = 1024;
            int c = 0, br = 0, max_buff = 0;
			if( bis == null) {
				
				logger.log(Level.INFO,"bis is nullll.  So continuing- InlineAttach");
				continue;
			}
				max_buff = bis.available();
				logger.log(Level.INFO,"bis.available is "+max_buff);
				
				int maxNum = Integer.MAX_VALUE;
				logger.log(Level.INFO,"int max value : "+maxNum);
                logger.log(Level.INFO,"Before max_buff check-FileAttach");
				if(max_buff == 0){
					logger.log(Level.INFO,"max buff is 0.  So continuing - File Attach");
					bis.close();
					continue;
				}
				// The buffer is sized from available(), which only counts bytes readable without
				// blocking.
				byte bufr[] = new byte[max_buff];
				while( (c = bis.read(bufr, 0, max_buff)) != -1) {
					br += c;
				}
				
				buffers.put(fileName, bufr);
				sizes.put(fileName, new Integer(br));
                bis.close();
        }
        result.addElement(buffers);
        result.addElement(sizes);
        return result;
    }
	
	/**
	 * Returns names, buffers and sizes. The name Vector keeps the map's insertion order, which the
	 * Hashtables do not.
	 */
	public Vector getInlineImageVector ( LinkedHashMap inlineMap ) throws Exception
	{
		logger.log(Level.INFO,"Inside getInlineImageVector");
		String fileName = "";
		BufferedInputStream bis = null;
		Vector inlineVect = new Vector(),vect_name=new Vector();
		Hashtable buffers = new Hashtable();
        Hashtable sizes = new Hashtable();
        LinkedHashMap inline_map = inlineMap;
		Iterator iter=inline_map.keySet().iterator();
		logger.log(Level.INFO,"Before while loopp... of inline images");
		while(iter.hasNext()) {
			fileName =  (String)iter.next();
		    logger.log(Level.INFO,"fileName is : "+fileName);
			bis = (BufferedInputStream)inline_map.get(fileName);
			int c = 0, br = 0, max_buff = 0;
			if( bis == null) {
				
				logger.log(Level.INFO,"bis is nullll.  So continuing- InlineAttach");
				continue;
			}				
            int buf_len = 1024;
			max_buff = bis.available();
			logger.log(Level.INFO,"bis.available is : "+max_buff);
			logger.log(Level.INFO,"Before max_buff check-InlineAttach");
			if(max_buff == 0){
				logger.log(Level.INFO,"max buff is 0.  So continuing - InlineAttach");
				bis.close();
				continue;
			}
			byte bufr[] = new byte[max_buff];
			// A read error is printed and the entry is still added with whatever was read. The
			// stream is always closed.
			try{
			while( (c = bis.read(bufr, 0, max_buff)) != -1) 
				br += c;
			}
            catch(Exception e)
            {
                e.printStackTrace();
            }
			finally 
			{
				if(bis!=null)
				{
	        		bis.close();
				}
			}
			logger.log(Level.INFO,"fileSize is : "+br);
			vect_name.addElement(fileName);
			buffers.put(fileName, bufr);
			sizes.put(fileName, new Integer(br));
			
		}
		inlineVect.addElement(vect_name);
		inlineVect.addElement(buffers);
		inlineVect.addElement(sizes);
		return inlineVect;
	}

    public String getTargetPath(Long crTime,Long woID,String module) {
		Date dt           = new Date(crTime.longValue());

		logger.log(Level.INFO,"MPWOUTIL : dt : " + dt);
		// Locale.US keeps the English month abbreviation whatever the server locale is. Example:
		// module "Request" and woID 42 give ../fileAttachments/Request/<Mon><yyyy>/42, using the
		// platform separator.
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
		String date			= sd.format(dt);
		logger.log(Level.INFO,"MPWOUTIL : date : " + date);
		String appHome		= ".."+File.separator+"fileAttachments"+File.separator+module+File.separator+date+File.separator+woID.toString();
		logger.log(Level.INFO,"MPWOUTIL : targetPath : " + appHome);
            
		return appHome;
    }
    
    public void copyFile(String fromloc, String toloc) throws Exception {
		logger.log(Level.INFO,"fromloc : "+fromloc);
		logger.log(Level.INFO,"toloc : "+toloc);
		int c = 0, br = 0;
		FileOutputStream fos = null; 
		FileInputStream fis = null;
		BufferedInputStream bis = null;
        	try {
            	// The target is created or truncated before the source is opened, so a missing
            	// source still leaves an empty target file. Failures are logged and not rethrown.
            	fos = new FileOutputStream(toloc);
            	fis	= new FileInputStream(fromloc);
        	    bis = new BufferedInputStream(fis, bl);
        		byte bufr[] = new byte[bl];
            	while( (c = bis.read(bufr, 0, bl)) != -1) {
                	fos.write(bufr, 0, c);
                	br += c;
            	}
            	fos.close(); 
            	bis.close();
            	fis.close();
		logger.log(Level.INFO,"copied file successfully : "+ fromloc);
        }catch(Exception e){
		logger.log(Level.INFO,"error copying file : "+fromloc);
		    e.printStackTrace();
		    return;
        }finally{
      		// The streams may already be closed here. A second close of these file streams has no
      		// effect.
      		if(fos!=null) {
        		fos.close(); 
        	}
	   		if(fis!=null) {
        		fis.close();
        	}
        	if(bis!=null) {
                bis.close();
            }
        }
    }
    
    // Returns the stop flag together with the configured frequency and interval as a "key=value&&..." string
    private String checkForMailFetchStop(Long userID , Long departmentID) throws Exception{
    boolean value = false;
    	String interVal = null;
    	String frequency = null;
    	try{
    		System.out.println("The UserID For the Email, checkForMailFetchStop ::: "+userID);
    		String stopFetchEnabled = ServiceDeskUtil.getInstance().getMailSettings("MailFetching", "ENABLED");
    		// When fetching is disabled or a setting is missing, the flag stays false and the
    		// missing values appear as "null" in the returned string. Errors are logged and also
    		// leave the flag false.
    		if(stopFetchEnabled != null && "true".equals(stopFetchEnabled)){
    			interVal = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","INTERVAL");				
				frequency = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","FREQUENCY");
				if(interVal != null && frequency != null){
					// The trailing L makes the last multiplication long, so the result boxes as a
					// Long. Example: INTERVAL 10 gives 600000 ms, and with FREQUENCY 5, five or
					// more requests in the last ten minutes set the stop flag.
					Long Inter = Integer.parseInt(interVal) * 60 * 1000L;
					Long currentTime = new Long (System.currentTimeMillis());
					long checkTime =  currentTime - Inter; 
					int recordCount = getPreviousRecordCount(userID,checkTime, departmentID);
			
					if (recordCount >= Integer.parseInt(frequency)) {
						value = true;
					}			
				}
    		}
    	}catch(Exception e){
		    e.printStackTrace();
		    logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
    	}
    	String str = "stopMailFetching=" + value +"&&frequency="+ frequency +"&&interVal="+interVal;
    	return str;
    }
    
    /**
     * Same throttle as the mail fetch check, using the AutoReply settings and not filtered by
     * department.
     */
    private boolean isanAutoReplyLoop (Long userID) throws Exception{
    	boolean value = false;
    	try{
    		logger.log(Level.INFO,"The UserID For the Email, isanAutoReplyLoop ::: "+userID);
    		String isAutoReplyEnabled  = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoReply", "ENABLED");
			if(isAutoReplyEnabled != null && "true".equals(isAutoReplyEnabled)) {
				String interVal = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoReply","INTERVAL");				
				String frequency = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoReply","FREQUENCY");	
				if (interVal != null && frequency != null) {
			      Long Inter = Integer.parseInt(interVal) * 60 * 1000L;
			      Long currentTime = new Long (System.currentTimeMillis());
				  long checkTime =  currentTime - Inter; 
				  int recordCount = getPreviousRecordCount(userID,checkTime,null);
				  if (recordCount >= Integer.parseInt(frequency)) {
				    value = true;
    	      }			
    		  }
    	   }
    	}catch(Exception e){
		    e.printStackTrace();
		    logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
    	}
    	return value;
    }
    
    /**
     * Joins each non-null filter with AND. With every argument null, it counts all work orders.
     * CREATEDTIME must be strictly after checkTime. Any query error returns 0.
     */
    private int getPreviousRecordCount (Long userID,Long checkTime,Long departmentID) throws Exception {
    	String sourceMethod = "getPreviousRecordCount";
    	int recordCount = 0;
    	
    	Criteria criteria = null;
    	
    	if (userID != null) {
    		criteria = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),userID, QueryConstants.EQUAL);
    	}
    	if (departmentID != null) {
    		if (criteria != null) {
    			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL));
    		} else {
    			criteria = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
    		}
    	}
    	
    	if (checkTime != null) {
    		Criteria lastCreat = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), checkTime,QueryConstants.GREATER_THAN);
			if (criteria != null) {
				criteria = criteria.and(lastCreat);
			} else {
				criteria = lastCreat;
			}
    	}
    	SelectQuery query = new SelectQueryImpl(new Table("WorkOrder"));
		Column selCol = Column.getColumn("WorkOrder", "WORKORDERID");
	    query.addSelectColumn(selCol.count());
	    if (criteria != null) {
	    	query.setCriteria(criteria);
	    }
	    logger.log(Level.INFO,"The Query Is ::: "+query);
    	try {
			CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(query);
		   	if (model != null) {
		    	// The single COUNT column comes back at row 0, column 0.
		    	Object obj = model.getValueAt(0, 0);
		        recordCount=(Integer)obj;
	      	}
	    }catch (Exception ex) {
		    logger.logp(Level.SEVERE,sourceClass,sourceMethod,"Caught exception while getting records count from WorkOrder table :",ex);
	    }
    	return recordCount;
    }
    
    private long getFromDateForNotif() {
    	
    	
    	Calendar cal     = Calendar.getInstance(Locale.US);
        
        logger.log(Level.FINE,"DAY_OF_MONTH "+ cal.get(Calendar.DAY_OF_MONTH));
        // Calendar is lenient by default, so a day below 1 rolls into the previous month: day 3
        // minus 10 lands seven days before the first. The time of day is kept.
        cal.set(Calendar.DAY_OF_MONTH,(cal.get(Calendar.DAY_OF_MONTH)-10));
        long dateInLong = cal.getTimeInMillis();
        return dateInLong;
    }

    private long getMailDateForWorkorder() {
    	
    	Calendar cal     = Calendar.getInstance(Locale.US);
        
        logger.log(Level.FINE,"DAY_OF_MONTH "+ cal.get(Calendar.DAY_OF_MONTH));
        // On the first of the month, day 0 becomes the last day of the previous month.
        cal.set(Calendar.DAY_OF_MONTH,(cal.get(Calendar.DAY_OF_MONTH)-1));
        long dateInLong = cal.getTimeInMillis();
        return dateInLong;
    }	  
    
    public ArrayList addRequest(Long userID, DataObject data_dpt_based ,Long dpt_based_departmentId) throws Exception {
    return addRequest(userID, data_dpt_based ,dpt_based_departmentId,null,null,null);
    }
    
    public ArrayList addRequest(Long userID, DataObject data_dpt_based ,Long dpt_based_departmentId,String allAddress,HashMap detailsHash, HashMap emailCommandDetails) throws Exception {
               
        if(isEmailCommand){
            Row workOrdrRow = data_dpt_based.getRow("WorkOrder");
            data_dpt_based = emailCommandDataObject(data_dpt_based, detailsHash, emailCommandDetails);
            logger.log(Level.INFO, "data object after emailCommand:::::"+data_dpt_based);
            }
        
        logger.log(Level.INFO, "Checking if any Account is assosiated to this workorder and updating WorkOrder_Account");
        HashMap accHash =   ServiceDeskUtil.getInstance().getAccNSubAccForContact(userID);
        Long customerID = (Long)accHash.get("accountID");
        Long subcustomerID = (Long)accHash.get("subAccountID");
        DataObject dup_ForDeptbased=null;
        Row row=null; Row row2=null;
        boolean isAccActive=  ServiceDeskUtil.getInstance().checkAccountActive(customerID);
        boolean isSubAccActive=  ServiceDeskUtil.getInstance().checkAccountActive(subcustomerID);
                                
        if(customerID!=null && isAccActive){
            row = new Row("WorkOrder_Account");
            row.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
            row.set("ACCOUNTID",customerID);
            if(!isSubAccActive)
                row.set("SUBACCOUNTID",null);
            else
                row.set("SUBACCOUNTID",subcustomerID);
            data_dpt_based.addRow(row);
            row2 = new Row("Customer");
            row2.set("CUSTOMER_ID",customerID);
            data_dpt_based.addRow(row2);
        }
                               
        // The account rows are added before the defaults and business rules run so they can see
        // the account. They are taken out again after the contract and SLA steps.
        data_dpt_based = WorkOrderUtil.getInstance().applyRequestDefaultValues(data_dpt_based,dpt_based_departmentId);
        Row wosTmpRow  = data_dpt_based.getRow("WorkOrderStates");
        Integer tempStatusId = (Integer)wosTmpRow.get("STATUSID");
        
        // A RequestResolution row is added before the business rules run, so they always see one,
        // filled from the department's resolution template.
        if(!data_dpt_based.containsTable("RequestResolution")){
    		Row dummyResolutionRow = new Row("RequestResolution");
    		dummyResolutionRow.set("REQUESTID", data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
    		dummyResolutionRow.set("RESOLUTION", WorkOrderUtil.getInstance().getRequestTemplateValues(dpt_based_departmentId,"resolution"));
    		data_dpt_based.addRow(dummyResolutionRow);
        }        
        
        ArrayList brArray = WorkOrderUtil.getInstance().applyBusinessRule(data_dpt_based,dpt_based_departmentId);
        Row wosBRuleTmpRow  = data_dpt_based.getRow("WorkOrderStates");
        bizRuleStatusId = (Integer)wosBRuleTmpRow.get("STATUSID");
        // The status picked by the business rules is kept in bizRuleStatusId, and the row goes
        // back to the status set by the request defaults, so applying the rules does not change
        // the saved status here.
        wosBRuleTmpRow.set("STATUSID",tempStatusId);
        data_dpt_based.updateRow(wosBRuleTmpRow);
        
        logger.log(Level.FINE,"Inside adding group for request :::::::::::: "+data_dpt_based+" :::::::to address :::::::: "+allAddress);
        // A queue is looked up from the recipient addresses only when none is set yet. The
        // addresses are split on bare commas, so spaces around them stay in each value.
        if(allAddress != null && !data_dpt_based.containsTable("WorkOrder_Queue"))
        {
           logger.log(Level.INFO,"allAddress :::::; "+allAddress);
           String[] string_all = allAddress.split(",");
           Criteria depCrit = new Criteria(Column.getColumn("Department_Email", "EMAIL"),string_all,QueryConstants.IN,false);
           depCrit = depCrit.and(new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"),dpt_based_departmentId,QueryConstants.EQUAL));
           Vector dept_Mail_id_vec = DBUtilities.getInstance().getResultVector("Department_Email",depCrit,"DEPARTMENTEMAILID");
           logger.log(Level.INFO,"dept_Mail_id_vec :::::; "+dept_Mail_id_vec);
           if(dept_Mail_id_vec != null)
           {
                  
                  Criteria criteria1 = new Criteria(new Column("WorkOrderStates", "WORKORDERID"),data_dpt_based.getRow("WorkOrder").get("WORKORDERID"), QueryConstants.EQUAL);
                  Long ownerID = (Long)data_dpt_based.getRow("WorkOrderStates",criteria1).get("OWNERID");       

           		Hashtable grp_deptmail = getGrpDeptmailMap();
                   // Only the first department email that maps to a queue decides. If the owner is
                   // not in that queue, no queue is set and the loop still stops. Emails with no
                   // queue mapping are skipped.
                   for(int i=0;i<dept_Mail_id_vec.size();i++)
                   {
                        Long dept_Mail_id = (Long)dept_Mail_id_vec.get(i);
                        Long queueID = grp_deptmail.containsKey(dept_Mail_id)?(Long)grp_deptmail.get(dept_Mail_id):null;
                        if(queueID!=null){
                          boolean isTechInGroup = false;
                          if(ownerID!=null) {
                            isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(queueID,ownerID);
                          }
                          if(ownerID == null || isTechInGroup){
                            Row wo_group_Row = new Row("WorkOrder_Queue");
                            wo_group_Row.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
                            wo_group_Row.set("QUEUEID",queueID);
                            wo_group_Row.set("CREATEDTIME",new Long(System.currentTimeMillis()));
                            wo_group_Row.set("ISESCALATED",new Boolean(false));
                            data_dpt_based.addRow(wo_group_Row);
                            break;
                          }
                          break;
                        }
                   }
           }
        }
        
        // The contract follows the sub-account's state when there is a sub-account, and the
        // account's state otherwise.
        boolean isReqAccActive;
        if(subcustomerID!=null)
            isReqAccActive=isSubAccActive;
        else
            isReqAccActive=isAccActive;
        
        
        if(customerID!=null && isReqAccActive){
            data_dpt_based = WorkOrderUtil.getInstance().applyContract(data_dpt_based,dpt_based_departmentId ,customerID);
        }
        data_dpt_based = WorkOrderUtil.getInstance().getSLAID(data_dpt_based,dpt_based_departmentId);
        // The temporary rows exist only when the account was active, hence the guard on the
        // delete. The final WorkOrder_Account row always stores the looked-up sub-account ID, even
        // one left null earlier because it was inactive.
        if(customerID!=null){
            if(isAccActive){
                data_dpt_based.deleteRow(row);
                data_dpt_based.deleteRow(row2);
            }
            row = new Row("WorkOrder_Account");
            row.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
            row.set("ACCOUNTID",customerID);
            row.set("SUBACCOUNTID",subcustomerID);
            data_dpt_based.addRow(row);
        }
        return brArray;
    }

}
