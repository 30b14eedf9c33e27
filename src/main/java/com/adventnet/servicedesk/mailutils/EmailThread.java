/*
 * Polls an incoming mail server on a background thread, hands each message to a MailProcessor to
 * be turned into a request, then deletes it from the mailbox. The constructor starts the thread,
 * and run loops forever. Each cycle reads the THREAD_STATE row in SCPGlobalConfig, reconnects
 * through initialize using the server and port rows, reads up to 50 messages, processes and flags
 * each one, closes the folder with expunge, and sleeps. The shared fields folder and store are set
 * by initialize and released by closeResources. A failure on a message writes STOPPED to the state
 * row, which makes later cycles skip fetching until the row reads RUNNING again.
 */
package com.adventnet.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * The constructor both builds and starts the thread, so creating an instance is all it takes to
 * begin polling.
 */
public class EmailThread implements Runnable{
	
	/**
	 * Reopened READ_WRITE by initialize on every cycle so DELETED flags can be set; closeResources
	 * closes it with expunge.
	 */
	Folder folder = null ;
	Store store = null ;
	/**
	 * Running total of handled messages across all cycles, used only in log lines; a message that
	 * fails with a generic exception is still counted.
	 */
	int  counter = 0 ;
	MailProcessor mp =null; 
	/**
	 * Fetch interval in minutes, because sleepThread multiplies by 60 * 1000; it stays null until
	 * initialize first reads the server row.
	 */
	Long interval = null; 
	boolean isOk = false ;	
	/**
	 * Set before the thread starts; run and closeResources use it to write MAIL_FETCHING error log
	 * entries.
	 */
	ServiceDeskUtil sdu = null ;
   
    private static Logger logger = Logger.getLogger(EmailThread.class.getName());    
	/**
	 * The thread is created first but started only at the end, after mp and sdu are assigned, so
	 * run sees both fields set.
	 */
	public EmailThread() {
		Thread t = new Thread(this, "Service Desk Email Thread");

		logger.log(Level.INFO,"isOk : " + isOk);

		mp = new MailProcessor();
		logger.log(Level.INFO,"Going to start thread. - Fix for folder closed exception");

		try
		{
            sdu = ServiceDeskUtil.getInstance() ;
		}
		catch (Exception etn)
		{
			etn.printStackTrace() ;
		}

		t.start();

	}

	/**
	 * Returns true only when the store is connected and the mailbox folder is open; any failure
	 * along the way is logged and returns false, leaving folder or store possibly unset or
	 * half-open for closeResources to handle.
	 */
	public boolean initialize() {

		String host = null ;
		String username = null;
		String password = null ;
		String mailbox = null ;
		String protocol = null ;
		int port ;
		try 
		{
			DataObject mailDO = ServiceDeskUtil.getInstance().getIncomingMailServerDetails();
			Row serverRow = mailDO.getRow("IncomingMailServer");
			host = (String) serverRow.get("HOSTNAME");
			
			username = (String) serverRow.get("USERNAME");
			password = (String) serverRow.get("USERPWD");
			mailbox  =(String) serverRow.get("MAILBOX");

			Integer portid = (Integer) serverRow.get("PORTID");			
			// Assigned before the port lookup, so a failure there still leaves run a sleep
			// interval to use.
			interval = (Long) serverRow.get("MAILFETCHINTERVAL");
			
			DataObject portDO = ServiceDeskUtil.getInstance().getMailPortDetails();
			// PORTID from the server row selects the matching MailPortDetails row, which supplies
			// both protocol and port number.
			Criteria ct = new Criteria(Column.getColumn("MailPortDetails","PORTID"),portid,QueryConstants.EQUAL);
			Row portRow = portDO.getRow("MailPortDetails",ct);
			protocol = (String) portRow.get("EMAILTYPE");
			port = ((Integer) portRow.get("PORT")).intValue();
			logger.log(Level.INFO,"portid : "+portid+", protocol : "+protocol);
			

		}catch(Exception etn) 
		{
			logger.log(Level.SEVERE,"Error in getting mail fetching information." , etn);
			return false;
		}
		// port is definitely assigned here because every failure above returns.
		logger.log(Level.INFO,"Host : {0}, username : {1}, mailbox : {2}, protocol : {3}, interval : {4}, port : {5}" , new Object[] {host, username, mailbox, protocol, interval, new Integer(port)})  ;
		Properties props = System.getProperties();
		// getDefaultInstance returns the shared default session built from the system properties.
		Session session = Session.getDefaultInstance(props, null);
		logger.log(Level.INFO,"Obtained mail fetching session.");
		
		
		// open the specified store; the port table names the protocol in capitals (POP3, IMAP),
		// mail providers are known by the lower-case name
		try 
		{
			store = session.getStore(protocol.toLowerCase());
			logger.log(Level.INFO,"Obtained mail store from session.");

		} catch (Exception excep) {

			logger.log(Level.SEVERE,"Exception in getting store." , excep);
			return false;
		}

		try {

			store.connect(host, port, username, password);

			logger.log(Level.INFO,"Obtained connection to store.");

		} catch (MessagingException mexcep) 
		{
			logger.log(Level.SEVERE,"Exception when connecting to store." , mexcep);

			return false;
		}

		try 
		{
			folder = store.getFolder(mailbox );
			// READ_WRITE is required for the DELETED flags set in run and for the expunge done by
			// close(true).
			folder.open( Folder.READ_WRITE );
			logger.log(Level.INFO,"Obtained mail folder.");
			return true ;
		} catch (MessagingException folderExcep) 
		{
			logger.log(Level.SEVERE,"Exception when trying to open folder." , folderExcep);
			return false ;
		}
	}

	/**
	 * The inner loop repeats through continue after each fetched batch. It is left only through
	 * the close-and-sleep steps at its end, after which the outer loop starts it again, so the
	 * thread ends only when something is thrown out of the loops. While the state is STOPPED it
	 * keeps waking up to re-check the state row.
	 */
	public void run() {
		
		logger.log(Level.INFO,"Into the while loop...- new build - folder closed exception fix");

		try
		{

		while(true){
		
			Message message[] = null;
			int max_process_count = 0;
			int n = 0;
			boolean run_fast = false;

			int total_msg_count = 0;
			max_process_count = 50 ;
			logger.log(Level.INFO,"Into the second while loop...");
			while(true)  {
				fetch: {
					// checks whether the thread is stopped, then connects to the mail server
					if (continueThread() && initialize()) {
						// A previous cycle may have lowered the limit to that cycle's message
						// count, so it is raised back before comparing.
						max_process_count = 50 ; // resetting it to 50 again.
						try {
							total_msg_count = folder.getMessageCount();
							logger.log(Level.INFO,"total_msg_count : "+ total_msg_count+ ", max_process_count : "+max_process_count );
						} catch (MessagingException messExcep) {
							logger.log(Level.SEVERE,"Exception when getting total message count." , messExcep);
							sdu.populateErrorLog("MAIL_FETCHING","Unable to get message count from folder","Error when trying to get message count from folder.");
							closeResources();
							sleepThread(interval);
							logger.log(Level.INFO,"Trying to connect again...");
							
							// Restarts the inner loop, which checks state and reconnects from
							// scratch.
							continue;
						} catch(Exception ettn){
							logger.log(Level.SEVERE,"General Exception - Exception occured when trying to get count. SO RETURNING...", ettn);
							sdu.populateErrorLog("MAIL_FETCHING","General Exception1","Unknown cause1.  SO STOPPING THE THREAD");
							WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","General exception occured when trying to get email count from mail-server.<br> Mail fetching process for SupportCenter Plus application was stopped.<br> Please handle the same and start mail fetching process.");
							updateThreadStatus("STOPPED");
							// Leaves the labelled block, which falls through to closing and
							// sleeping below; the STOPPED state then blocks later cycles.
							break fetch;
						}

						// The fetch time is recorded only after a successful count.
						sdu.setMailFetchedTime();
						
						// no messages, just sleep.
						if(total_msg_count == 0) 
						{
							logger.log(Level.INFO,"No messages found.  so sleeping");
							closeResources();
							sleepThread(interval);
							continue;
						}
						// we will process only 50 at a time. 
						// If no. of messages are less than 50, nothing to do on this.
						else if(total_msg_count <= max_process_count) {
							max_process_count = total_msg_count;
							run_fast = false;
						}
						// we can process only 'max_process_count' no. of messages. 
						// let us fetch 1st 50 messages only.
						else {
							run_fast = true;
						}

						logger.log(Level.INFO,"Processing mails from 1 to "+max_process_count);

						try 
						{
							// Message numbers are 1-based and the range is inclusive.
							message = folder.getMessages(1, max_process_count);
						}catch (MessagingException excep) 
						{
							logger.log(Level.SEVERE,"Exception when getting mails." , excep);
							sdu.populateErrorLog("MAIL_FETCHING","Error when getting messages","Error when getting specified messages from the folder.");
							break fetch;
						}catch(Exception ettn){
							logger.log(Level.SEVERE,"General Exception - Exception when trying to get messages. SO RETURNING...", ettn);
							sdu.populateErrorLog("MAIL_FETCHING","General Exception2","Unknown cause2.  SO STOPPING THE THREAD");
							WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail Fetching process stopped","General exception occured when trying to fetch mails from the mail-server.<br> Mail fetching process stopped.<br> Please correct the same and start the mail fetching process.");
							updateThreadStatus("STOPPED");
							break fetch;

						}
						
						n = message.length;
						// process the emails
						for ( int i = 0; i < n; i++ ) {
							try {
								logger.log(Level.INFO,"----------------------------------------------------------");
								logger.log(Level.INFO,"                      S T A R T                           ");
								logger.log(Level.INFO,"----------------------------------------------------------");
								logger.log(Level.INFO,"Start processing message : "+(i+1));
								Message messObj  = message[ i ];
								// setMessage must come before initVariables and processEMail,
								// which work on the processor's current message.
								mp.setMessage(messObj);

								logger.log(Level.INFO,"Processing message with subject : " + messObj.getSubject() + " and messageid : "+ ((MimeMessage)messObj).getMessageID());

								boolean initialized = false;

								logger.log(Level.INFO,"Before initializing the variables...");
								try {
									initialized  =mp.initVariables();
								}catch(Exception epn)
								{
									logger.log(Level.SEVERE,"Error when initializing... SO RETURNING...", epn);
									sdu.populateErrorLog("MAIL_FETCHING","Error when getting Default Values","Error getting default values for priority, category, status, level & mode.  SO STOPPING THE THREAD");
									WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","An error occured while initializing default request values... <br> Mail fetching process stopped.<br> Please correct the same and start the mail fetching process.");
									updateThreadStatus("STOPPED");
									// break ends only the for loop; the current message stays
									// unflagged, and the code below closes and sleeps before the
									// state check stops further cycles.
									break;
								}

								logger.log(Level.INFO,"Before processing the email...");
								boolean isProcessed = false;
								try 
								{

									isProcessed = mp.processEMail();
								}
								catch(Exception ett)
								{
									logger.log(Level.SEVERE,"Error when processing.  SO RETURNING...", ett);
									sdu.populateErrorLog("MAIL_FETCHING","Error when processing mail","Error processing email with subjectOfMail : " + messObj.getSubject() + " and messageid : " + ((MimeMessage)messObj).getMessageID() + ".  SO STOPPING THE THREAD");
									WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","An error occured while processing email with <br>subjectOfMail : " + messObj.getSubject() + " <br>messageid : " + ((MimeMessage)messObj).getMessageID()+ ".<br> Mail Fetching process of SupportCenter Plus was stopped. <br> To start mail fetching process, please delete the mail from mail server and start mail fetching .<br>");
									updateThreadStatus("STOPPED");
									break;
								}
								logger.log(Level.INFO,"Before setting the flag to DELETED...");
								try{
									// The flag is set before isProcessed is checked, so a message
									// reported as unprocessed is still marked for deletion and
									// removed at expunge.
									messObj.setFlag( Flags.Flag.DELETED, true );									
								}catch(Exception e){
									String errorMsg = e.toString();
									// Exception text containing "expunged" is taken to mean the
									// message was already removed elsewhere; that case is logged
									// and processing goes on to the next message.
									if(errorMsg.indexOf("expunged") == -1){
										logger.log(Level.SEVERE,"MT: Exception in setting the flag as DELETED. SO RETURNING...", e);	
										sdu.populateErrorLog("MAIL_FETCHING","Error when setting DELETED flag","Error setting DELETED flag to the message with subject : " + messObj.getSubject() + " and messageid : "+ ((MimeMessage)messObj).getMessageID()+ ".  SO STOPPING THE THREAD");
										WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","An error occured while processing email with <br>subjectOfMail : " + messObj.getSubject() + " <br>messageid : "+ ((MimeMessage)messObj).getMessageID()+ ".<br> Mail Fetching process of SupportCenter Plus was stopped. <br> To start mail fetching process, please delete the mail from mail server and start the mail fetching .<br>"); 
										updateThreadStatus("STOPPED");
										break;	
									}else{
										errorMsg = "Unable to set delete flag to the email with subject : " + messObj.getSubject() + " and messageid : "+ ((MimeMessage)messObj).getMessageID()+ ".  Probably the email got deleted asynchronously.  Going to proceed mail fetching ignoring the error."; 
										logger.log(Level.SEVERE,errorMsg, e);	
										sdu.populateErrorLog("MAIL_FETCHING","Error when setting DELETED flag",errorMsg);
									}
								}
								if(!isProcessed)
								{
									logger.log(Level.SEVERE,"Did not process this message. SO RETURNING...");
									sdu.populateErrorLog("MAIL_FETCHING","Error when processing mail","Error processing email with subjectOfMail : " + messObj.getSubject() + " and messageid : " + ((MimeMessage)messObj).getMessageID() + ".  SO STOPPING THE THREAD");
									WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped.","An error occured while processing email with <br> subject : " + messObj.getSubject() + " <br> messageid : " + ((MimeMessage)messObj).getMessageID() + " <br> Mail fetching process was stopped. <br> To restart mail process, please delete the mail from mail server and start mail fetching.");
									updateThreadStatus("STOPPED");
									break;
								}
							}
							catch(Exception eex){
								logger.log(Level.SEVERE,"Error in accessing : " + "message["+i+"]",eex);
								sdu.populateErrorLog("MAIL_FETCHING","General Exception3","Unknown cause3.");

							}
							counter+=1;
							logger.log(Level.INFO,"Processed Message No. : "+counter);
						} // for loop of messages
						logger.log(Level.INFO,"Before close resources & sleeping... 1");
						// Closing with expunge removes every message flagged above from the
						// mailbox.
						closeResources();
						// A full batch means more messages may be waiting, so the next cycle
						// starts after two seconds instead of the configured interval.
						if(run_fast){
							sleepInMilliseconds(2000);
						}
						else {
							sleepThread(interval);
						}
						continue;
					} // end of if of initialization...
				}
				// Reached when the state is not RUNNING, when initialize fails, or after a break
				// out of fetch.
				logger.log(Level.INFO,"Before close resources & sleeping... 2");
				closeResources();
				// interval is still null if initialize never read the server row; the fallback
				// sleep is 2 minutes.
				if(interval == null){
					sleepThread(2);
					break;
				}
					
				sleepThread(interval);
				// Leaves the inner loop; the outer loop resets its locals and enters it again.
				break;
			}
		}// while true
	
		}
		catch (ThreadDeath td)
		{
			logger.log(Level.SEVERE,"ERROR : ThreadDeath thrown for Mail fetching thread.  Hence mail fetching will be stopped.", td);
			sdu.populateErrorLog("MAIL_FETCHING","ERROR : ThreadDeath thrown for Mail fetching thread. Hence mail fetching will be stopped.","Unknown error.");
			try
			{
				WorkOrderUtil.getInstance().notifySystemError("Error : Mail fetching process stopped", "Mail fetching process of SupportCenter Plus application was stopped due to ThreadDeath thrown for mail fetching thread (reason unknown). Please contact product support team with application log files for further analysis.");
			}
			catch(Exception tde)
			{}
			throw td;
		}
		catch (Exception  eee)
		{
			logger.log(Level.SEVERE,"ERROR : General error thrown from Mail fetching thread.  Hence mail fetching will be stopped.", eee);
			sdu.populateErrorLog("MAIL_FETCHING","ERROR : Unknown error thrown from Mail fetching thread. Hence mail fetching will be stopped.","Unknown error.");
			try
			{
				WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail Fetching process stopped", "An unknown exception was thrown from mail fetching process of SupportCenter Plus application. <br> Hence mail fetching process was stopped. <br> Please contact product support team with application log files for further analysis.");				
			}
			catch (Exception ns){}
		}
		catch (Throwable th)
		{
			logger.log(Level.SEVERE,"ERROR : Throwable error thrown for Mail fetching thread.  Hence mail fetching will be stopped.", th);
			sdu.populateErrorLog("MAIL_FETCHING","ERROR : Throwable error thrown for Mail fetching thread. Hence mail fetching will be stopped.","Unknown error.");
			try
			{
				WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail Fetching process stopped","An unknown error was thrown for mail fetching process of SupportCenter Plus application.<br> Hence mail fetching process was stopped. <br> Please contact product support team with application log files for further analysis.");
			}
			catch(Exception nse){}
		}
	}

	/**
	 * freq is in minutes, for example 5 becomes 300000 ms; an interrupt only prints the trace and
	 * cuts the sleep short.
	 */
	public void sleepThread(long freq)
	{
		try {
			Thread.sleep( freq * 60 * 1000 );
		}catch(InterruptedException ie){
			ie.printStackTrace();
		}
	}
	
	public void sleepInMilliseconds(long freq)
	{
		try {
			Thread.sleep( freq );
		}catch(InterruptedException ie){
			ie.printStackTrace();
		}
	}

	/**
	 * The folder is closed with expunge before the store.
	 */
	public void closeResources(){
		 
		try
		{
			logger.log(Level.INFO,"Before closing folder in closeResources");
			// The folder is closed before its store. An exception while closing the folder is
			// logged and the store is still closed.
			if(folder != null && folder.isOpen()){
				logger.log(Level.INFO,"folder is open so closing...");
				folder.close( true );
			}

			logger.log(Level.INFO,"before closing store");

			if(store != null && store.isConnected()){
				logger.log(Level.INFO,"store is connected so closing...");
				store.close();
			}
		}
		catch (Exception xcep)
		{
			logger.log(Level.SEVERE,"Exception when closing folder/store", xcep);
			sdu.populateErrorLog("MAIL_FETCHING","Error trying to close resources","Error when closing store, folder.");
			// The store close is tried again here in case the exception came from the folder close
			// and skipped it.
			try { if(store != null) store.close(); } catch(Exception storeExcep) { logger.log(Level.SEVERE,"Exception when closing store", storeExcep); }

		}


	}


	/**
	 * Only the value "RUNNING" returns true; null, "STOPPED" or any other value returns false.
	 * Each call to getThreadState reads the database again.
	 */
	public boolean continueThread()
	{
		logger.log(Level.INFO,"Inside continueThread...Thread State is : "+getThreadState() );

		if(getThreadState() == null)
			return false;
		else if(getThreadState().equals("STOPPED"))
			return false;
		else if(getThreadState().equals("RUNNING"))
			return true;

		return false;

	}

	/**
	 * Closes only the current folder and store; it does not change the state row, so the running
	 * loop reconnects on its next cycle if the state is still RUNNING.
	 */
	public boolean stopEmailService()
	{

		closeResources();
		return true;

	}

	/**
	 * Returns null when the lookup throws, which continueThread treats as not running.
	 */
	public String getThreadState(){
		String ts = null;
		try 
		{
			ts = (String)DBUtilities.getInstance().getResultObject("SCPGlobalConfig",getThreadCriteria(),"PARAMVALUE");
		}
		catch(Exception eetn)
		{
			logger.log(Level.SEVERE,"Error when getting thread state", eetn);
		}
		return ts;
	}


	/**
	 * Selects the single configuration row with CATEGORY MailFetching and PARAMETER THREAD_STATE,
	 * shared by the state read and the state update.
	 */
	public Criteria getThreadCriteria()
	{
		Criteria crit1 = new Criteria(Column.getColumn("SCPGlobalConfig","CATEGORY"),"MailFetching",QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn("SCPGlobalConfig","PARAMETER"),"THREAD_STATE",QueryConstants.EQUAL);
		return crit1.and(crit2);
	}
	/**
	 * Returns true even when the update fails; the failure is only logged, and the state row then
	 * keeps its old value.
	 */
	public boolean updateThreadStatus(String status)
	{
		UpdateQueryImpl uqi = new UpdateQueryImpl("SCPGlobalConfig");
		logger.log(Level.INFO,"Setting the update column ...");
		uqi.setUpdateColumn("PARAMVALUE",status);
		logger.log(Level.INFO,"Setting the criteria ...");
		uqi.setCriteria(getThreadCriteria());
		logger.log(Level.INFO,"Trying to update the column to : "+status);
		try
		{
			ResourcesUtil.getInstance().getPersistenceRemote().update(uqi);
		}
		catch(Exception expn)
		{
			logger.log(Level.SEVERE,"Error when updating thread state", expn);
		}
		return true;

	}

	/**
	 * Creating the instance starts the polling thread through the constructor.
	 */
	public static void main(String [] args){

		new EmailThread();
	}

}
