/*
 * Runs one complete incoming-mail fetch cycle when an instance is constructed, under a lock shared
 * by all instances. initialize reads the mail server and port settings, builds a JavaMail session
 * and store, and opens the mailbox folder read-write in the folder, store, session and isIMAP
 * fields. emailThread counts the messages, records the count and fetch time, then closes the
 * connection. It may send a mailbox-size notification, then calls initialize again to reopen the
 * folder. It passes up to a configured number of messages to the MailProcessor singleton and flags
 * processed ones DELETED; closeResources expunges them when it closes the folder.
 */
package com.adventnet.servicedesk.helpdesk.mail.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.pop3.POP3Store;

import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedByteArrayInputStream;
import javax.transaction.Transaction;

/**
 * Scheduler task whose executeTask and stopTask only log, so the mail fetching happens inside the
 * constructor rather than in executeTask.
 */
public class MailFetchingTask implements Task
{
	private Logger logger=Logger.getLogger(MailFetchingTask.class.getName());

	/**
	 * Opened by initialize and reopened by its second call in emailThread; null until the first
	 * initialize gets that far, which is why closeResources checks for null.
	 */
	Folder folder = null;
	Store store = null;
	/**
	 * Counts loop iterations for this instance's cycle, including messages whose handling threw
	 * and was logged.
	 */
	int counter = 0;
	MailProcessor mp=null;
	ServiceDeskUtil sdu = null;
	/**
	 * Set to true by initialize for "imap" and "imaps" and never cleared; emailThread uses it to
	 * decide whether to copy each message before processing.
	 */
	private boolean isIMAP = false;
	/**
	 * Built by initialize and reused in emailThread to parse the in-memory copies of IMAP
	 * messages.
	 */
	private Session session = null;

	/**
	 * Static, so every instance locks the same object and no two fetch cycles in this JVM overlap.
	 */
	private static Integer syncInt = new Integer(0);

	public MailFetchingTask()
	{
		logger.log(Level.INFO, "MailFetchingTask instantiated. ");
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
		// A second instance constructed while a cycle is running blocks here until that cycle
		// ends, then runs its own.
		synchronized(syncInt)
		{
			long start = System.currentTimeMillis();
			try
			{
				logger.log(Level.INFO, "Mailfetching process started for Thread : {0}", Thread.currentThread().getName());
				sdu = ServiceDeskUtil.getInstance();
				mp = MailProcessor.getInstance();
				// When initialize returns false (store creation, connect or folder open failed)
				// nothing is fetched and the constructor just logs the elapsed time.
				if(initialize())
				{
					emailThread();
				}	
			}
			catch(Exception e)
			{
				// Any exception escaping the cycle is logged and swallowed, so constructing the
				// task itself does not fail.
				logger.log(Level.SEVERE, "Exception in MailFetchingTask constructor.", e);
			}
			long end = System.currentTimeMillis();
			logger.log(Level.INFO,"Time Taken for Mail Processing : "+(end-start)+" ms");
		}
	}

	public void executeTask(TaskContext context)
	{
		logger.log(Level.INFO, "MailFetchingTask ---> executeTask() called ... ");
	}

	public void stopTask()
	{
		logger.log(Level.INFO, "MailFetchingTask ---> stopTask() called ... ");
	}

	/**
	 * Returns true only when the store is connected and the folder is open read-write; each
	 * failure path logs and returns false, and a folder failure also closes the store.
	 */
	private boolean initialize()throws Exception{

		DataObject mailDO = ServiceDeskUtil.getInstance().getIncomingMailServerDetails();

		Row serverRow = mailDO.getRow("IncomingMailServer");
		String host = (String) serverRow.get("HOSTNAME");
		String username = (String) serverRow.get("USERNAME");
		String password = (String) serverRow.get("USERPWD");
		String mailbox = (String) serverRow.get("MAILBOX");
		Integer portid = (Integer) serverRow.get("PORTID");
		Long interval = (Long) serverRow.get("MAILFETCHINTERVAL");
		Boolean tlsstr = (Boolean) serverRow.get("TLS_ENABLED");
		boolean is_tls_enabled = tlsstr.booleanValue();

		DataObject portDO = ServiceDeskUtil.getInstance().getMailPortDetails();
		// The protocol and port come from the MailPortDetails row whose PORTID matches the server
		// row's PORTID, not from the server row itself.
		Criteria ct = new Criteria(Column.getColumn("MailPortDetails","PORTID"),portid,QueryConstants.EQUAL);
		Row portRow = portDO.getRow("MailPortDetails",ct);
		String protocol = (String) portRow.get("EMAILTYPE");
		Integer port = (Integer) portRow.get("PORT");

		logger.log(Level.INFO, "Host : {0}, username : {1}, mailbox : {2}, protocol : {3}, interval : {4}, port : {5}", new Object[]{host, username, mailbox, protocol, interval, port});

		// System.getProperties returns the JVM's own property object, so the settings below are
		// made on the system properties themselves, not on a copy.
		Properties props = System.getProperties();
		String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

		// Protocol names are compared ignoring case; for example "POP3S" with port 995 sets the
		// pop3s socket factory class and port properties to "995". Plain pop3 and imap get no
		// extra properties here.
		if (protocol.equalsIgnoreCase("pop3s")) {

			props.setProperty("mail.pop3s.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.pop3s.socketFactory.fallback", "false");
			props.setProperty("mail.pop3s.socketFactory.port", port.toString());
			props.setProperty("mail.pop3s.port", port.toString());

			if(is_tls_enabled)
			{
				props.setProperty("mail.pop3.starttls.enable", "true");			
			}

		}
		else if (protocol.equalsIgnoreCase("imaps")) {

			props.setProperty("mail.imaps.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.imaps.socketFactory.fallback", "false");
			props.setProperty("mail.imaps.socketFactory.port", port.toString());
			props.setProperty("mail.imaps.port", port.toString());
			if(is_tls_enabled)
			{
				props.setProperty("mail.imap.starttls.enable", "true");
			}

		}

		try {
			// A failure while adding the extra protocol properties is only logged; the session is
			// still created with what is already set.
			MailUtilities.getInstance().checkAndAddMailProperties(protocol, props);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting additional mail properties");
		}

		// getDefaultInstance returns JavaMail's shared default session, created on its first call.
		session = Session.getDefaultInstance(props, null);
		logger.log(Level.INFO, "Obtained mail fetching session.");

		// Debug output is enabled only when the global config value is "true" in any letter case.
		String maildebug = ServiceDeskUtil.getInstance().getGlobalConfigValue("mail.debug", "status");
		if("true".equalsIgnoreCase(maildebug)){
			session.setDebug(true);
		}

		try{

			// The URL carries an empty folder name; the credentials are passed again to connect
			// below.
			URLName url = new URLName(protocol,host,port.intValue(),"",username,password);

			// The protocol selects the store class; the SSL variants are chosen for pop3s and
			// imaps.
			if (protocol.equalsIgnoreCase("pop3s")) {
				store = new POP3SSLStore(session,url);
			}else if (protocol.equalsIgnoreCase("imaps")) {
				store = new IMAPSSLStore(session, url);
				isIMAP = true;
			}else if (protocol.equalsIgnoreCase("pop3")){
				store = new POP3Store(session, url);
			}else if (protocol.equalsIgnoreCase("imap")){
				store = new IMAPStore(session, url);
				isIMAP = true;
			}

			logger.log(Level.INFO, "Obtained mail store from session.");
		}
		catch(Exception excep)
		{
			logger.log(Level.INFO, "Exception in getting store.", excep);
			return false;
		}


		try{
			logger.log(Level.INFO, "Trying to connect to store with user,pwd.");
			// On a MessagingException the store is left unconnected and initialize returns false.
			store.connect(host,port.intValue(),username,password);

			logger.log(Level.INFO, "Is connection to store successful : "+store.isConnected());
			logger.log(Level.INFO, "Obtained connection to store.");

		}catch(MessagingException mexcep){
			logger.log(Level.INFO, "Exception when connecting to store.", mexcep);
			return false;
		}

		try{
			folder = store.getFolder(mailbox);

			// READ_WRITE is needed so processed messages can be flagged DELETED and expunged when
			// closeResources closes the folder.
			folder.open(Folder.READ_WRITE);           
			logger.log(Level.INFO, "Obtained mail folder.");

		}catch(MessagingException folderExcep){
			logger.log(Level.INFO, "Exception when trying to open folder.", folderExcep);
			// The folder is not open at this point, so this closes only the already connected
			// store.
			closeResources();
			return false;
		}


		return true;
	}


	/**
	 * Expects initialize to have opened the folder; it closes that connection after counting and
	 * opens a fresh one before processing.
	 */
	private void emailThread()throws Exception
	{
		// getTotalMsgCnt yields 0 on any error, which makes this method close the connection and
		// return early below.
		int total_msg_count = getTotalMsgCnt();
		Integer mailFetchingCount = ServiceDeskUtil.getInstance().getMailCountForMailFetching();
		int max_process_count = mailFetchingCount.intValue();
		Transaction txn1 = null;
		try
		{
			// The caller's transaction is suspended so the count, fetch time and cleanup writes
			// are not part of it; it is resumed in the finally block whether or not they succeed.
			txn1 = DataAccess.getTransactionManager().suspend();
			logger.log(Level.INFO,"@@@@@@@@@@@@@@@@ Txn suspended  for last updated time@@@@@@@@@@");
			sdu.setMailCount(total_msg_count);
			sdu.setMailFetchedTime();
			// delete RecentWO_EmailHeaders entries older than 12 hours
			Long dateInLong = new Long(System.currentTimeMillis());
			// 12 hours is 12*60*60*1000 = 43,200,000 ms; rows whose MAILDATE is more than that
			// before now are deleted.
			dateInLong = dateInLong.longValue() - new Long(12L * 60L * 60L * 1000L).longValue();
			Criteria recentWO_EmailHeadersCrit = new Criteria(new Column("RecentWO_EmailHeaders", "MAILDATE"),dateInLong, QueryConstants.LESS_THAN);

			ResourcesUtil.getInstance().getPersistenceRemote().delete(recentWO_EmailHeadersCrit);
		}
		catch(Exception e )
		{
			// A failure in the count, time or cleanup update is only logged and the cycle
			// continues.
			logger.log(Level.INFO,"Error occoured while updating Last Updated Time");
		}
		finally
		{
			if(txn1 != null)
			{
				DataAccess.getTransactionManager().resume(txn1);
				logger.log(Level.INFO,"@@@@@@@@@@@@@@@ Txn resumed after Last Updated time @@@@@@@@@@");
			}	
		}
		int count4Notif = 0;   
		if(total_msg_count == 0)
		{
			logger.log(Level.INFO, "No messages found.  so sleeping");
			// With zero messages the connection is closed and nothing else happens, including no
			// count notification.
			closeResources();
			return;
		}
		// Closed here even when messages exist; the processing branch reopens it through
		// initialize.
		closeResources();
		//Notification for MailCount Exceeds a specified count		
		count4Notif = ServiceDeskUtil.getInstance().getMailCountForNotification();
		Long lastMailTime = ServiceDeskUtil.getInstance().getLastMialNotifTime();
		Long presentTime = new Long(System.currentTimeMillis());
		// If the last notification time is missing, diffTime stays 0 and no notification is sent.
		Long diffTime = 0L;
		if(presentTime != null && lastMailTime != null)
		{
			diffTime = presentTime.longValue() - lastMailTime.longValue();
		}
		logger.log(Level.INFO,"diff time b/w pre and last ::: "+diffTime);

		// 1,800,000 ms is 30 minutes; for example with a threshold of 500, 620 messages and a last
		// notice 40 minutes ago, a notification is sent and the new time stored.
		if(diffTime >= 1800000 && total_msg_count >= count4Notif)
		{
			logger.log(Level.INFO, "Message count exceeds the max count, so sending notifications");
			WorkOrderUtil.getInstance().notifySystemError("Mail Count exceeds "+count4Notif, "This is a notification that the mail count exceeds "+count4Notif+" in the mail box. Total mail count is "+total_msg_count+". Please take necessary actions. ");
			ServiceDeskUtil.getInstance().setLastMailNotifTime();
		}
		//End of the MailCount Exceeds a specified count

		if(isMailFetchingEnabled() && total_msg_count > 0 && initialize())
		{
			Message message[] = null;

			// Caps the batch; for example 120 messages with a limit of 50 processes messages 1 to
			// 50, while 30 messages with the same limit processes 1 to 30.
			if(total_msg_count <= max_process_count)
			{
				max_process_count = total_msg_count;
			}

			logger.log(Level.INFO, "Processing mails from 1 to "+max_process_count);

			try
			{                
				// Message numbers are 1-based and both ends are inclusive.
				message = folder.getMessages(1, max_process_count);
			}
			catch(MessagingException excep)
			{
				logger.log(Level.SEVERE, "Exception when getting mails.", excep);
				sdu.populateErrorLog("MAIL_FETCHING", "Error when getting messages", "Error when getting specified messages from the folder.");
				closeResources(); 
				return;
			}
			catch(Exception ettn)
			{
				logger.log(Level.SEVERE, "General Exception - Exception when trying to get messages. SO RETURNING...", ettn);
				sdu.populateErrorLog("MAIL_FETCHING", "General Exception2", "Unknown cause2.  SO STOPPING THE THREAD");
				WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail Fetching process stopped","General exception occured when trying to get mails from mail-server.<br> Mail fetching process for SupportCenter Plus application was stopped.<br> Please handle the same and restart mail fetching process.");
				// A non-messaging failure also disables the schedule, whereas a MessagingException
				// above only ends this cycle.
				updateThreadStatus("STOPPED");
				closeResources();     
				return;
			}
			int n=message.length;

			for(int i=0;i<n;i++)
			{
				try
				{
					logger.log(Level.INFO, "----------------------------------------------------------");
					logger.log(Level.INFO, "                      S T A R T                           ");
					logger.log(Level.INFO, "----------------------------------------------------------");
					logger.log(Level.INFO, "Start processing message : "+(i+1));                    
					Message messObj = message[i];

					// For IMAP the whole raw message is written to a byte array and parsed into a
					// new MimeMessage in this session, so the processor gets an in-memory copy;
					// POP3 messages are passed as they are.
					if(isIMAP)
					{
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						messObj.writeTo(bos);
						bos.close();
						SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());

						MimeMessage cmsg = new MimeMessage(session, bis);
						bis.close();
						mp.setMessage(cmsg);
					}
					else
					{
						mp.setMessage(messObj);
					}


					logger.log(Level.INFO, "Processing message with subject : "+messObj.getSubject()+" and messageid : "+((MimeMessage)messObj).getMessageID());

					boolean initialized = false;
					logger.log(Level.INFO, "Before initializing the variables...");
					try
					{
						// If initialization throws, the schedule is disabled and the cycle ends
						// without touching this or later messages.
						initialized = mp.initVariables();
					}
					catch(Exception epn)
					{
						logger.log(Level.SEVERE, "Error when initializing... SO RETURNING...", epn);
						sdu.populateErrorLog("MAIL_FETCHING", "Error when getting Default Values", "Error getting default values for priority, category, status, level & mode.  SO STOPPING THE THREAD");
						WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","An error occured while initializing default request values... <br> The mail fetching process of SupportCenter Plus was stopped. <br> Please fix the same and restart mail fetching process.");
						updateThreadStatus("STOPPED");
						closeResources();
						return;
					}

					logger.log(Level.INFO, "Before processing the email...");
					boolean isProcessed = false;
					Transaction txn = null;
					try
					{
						// The processor runs with the caller's transaction suspended; the finally
						// block resumes it on every path, including the early return below.
						txn = DataAccess.getTransactionManager().suspend();
						logger.log(Level.INFO,"@@@@@@@@@@@@@@@ Txn suspended @@@@@@@@@@");

						isProcessed = mp.processEMail();
						logger.log(Level.INFO,"@@@@@@@@@@@@@@@ After processMail Execution @@@@@@@@@");							
					}
					catch(Exception ett)
					{
						//Notify(mail) and continue
						boolean stopThread = true;
						String excepMessage = ett.getMessage();
						if(excepMessage != null)
						{
							// An exception whose message contains "Error in encoded stream" counts
							// as processed, so the mail is flagged DELETED and the loop goes on;
							// any other exception, or one with no message, disables the schedule
							// and ends the cycle.
							if(excepMessage.indexOf("Error in encoded stream") != -1)
							{
								logger.log(Level.INFO, "Encoded stream error.  So not stopping the thread.");
								isProcessed = true;
								stopThread = false;
								WorkOrderUtil.getInstance().notifySystemError("INFO : Encoded Stream Error - Pls Ignore","Mail with <br> subject : "+messObj.getSubject()+" <br> messageid : "+((MimeMessage)messObj).getMessageID()+" <br> was not processed due to the encode error.  <br>  Pls ignore this error");
							}
						}
						if(stopThread)
						{
							logger.log(Level.SEVERE, "Error when processing.  SO RETURNING...", ett);
							sdu.populateErrorLog("MAIL_FETCHING", "Error when processing mail", "Error processing email with subjectOfMail : "+messObj.getSubject()+" and messageid : "+((MimeMessage)messObj).getMessageID()+".  SO STOPPING THE THREAD");
							WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","An error occured while processing email with <br>subjectOfMail : "+messObj.getSubject()+" <br>messageid : "+((MimeMessage)messObj).getMessageID()+".<br> Mail Fetching process of SupportCenter Plus was stopped. <br>Restart mail fetching process.<br>");
							updateThreadStatus("STOPPED");
							closeResources();
							return;
						}
					}
					finally
					{
						if(txn != null)
						{
							DataAccess.getTransactionManager().resume(txn);
							logger.log(Level.INFO,"@@@@@@@@@@@@@@@ Txn resumed @@@@@@@@@@");
						}
					}
					logger.log(Level.INFO, "Before setting the flag to DELETED...");
					Transaction txn2 = null;
					
					try{
						// Only a processed message is flagged DELETED; an unprocessed one stays
						// on the server when closeResources expunges.
						messObj.setFlag(Flags.Flag.DELETED,isProcessed);
					}
					catch (Exception e)
					{
						String errorMsg = e.toString();
						logger.log(Level.INFO,"To suspend the inbuild transaction in Flags.Flag.DELETED exception block....");
						// The transaction is suspended before the error is logged and resumed in
						// the finally block.
						txn2 = DataAccess.getTransactionManager().suspend();
						// An error mentioning "expunged" is logged and skipped, as the message is
						// already gone; any other flag error disables the schedule and ends the
						// cycle.
						if(errorMsg.indexOf("expunged")==-1)
						{
							logger.log(Level.SEVERE, "MT: Exception in setting the flag as DELETED. SO RETURNING...", e);
							sdu.populateErrorLog("MAIL_FETCHING", "Error when setting DELETED flag", "Error setting DELETED flag to the message with subject : "+messObj.getSubject()+" and messageid : "+((MimeMessage)messObj).getMessageID()+".  SO STOPPING THE THREAD");
							WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","An error occured while deleting mail message with <br> subject : "+messObj.getSubject()+" <br> messageid : "+((MimeMessage)messObj).getMessageID()+" from mail-server. <br> Mail fetching process of SupportCenter Plus was stopped. <br> Please delete the mail from mail server and restart mail fetching process.<br>");
							updateThreadStatus("STOPPED");
							closeResources();
							return;
						}
						errorMsg = "Unable to set delete flag to the email with subject : "+messObj.getSubject()+" and messageid : "+((MimeMessage)messObj).getMessageID()+".  Probably the email got deleted asynchronously.  Going to proceed mail fetching ignoring the error.";
						logger.log(Level.SEVERE, errorMsg, e);
						sdu.populateErrorLog("MAIL_FETCHING", "Error when setting DELETED flag", errorMsg);
					}
					finally
					{
						if(txn2 != null)
						{
							logger.log(Level.INFO,"To resume inbuilt Transaction for Flags.Flag.DELETED block.....");
							DataAccess.getTransactionManager().resume(txn2);						
						}
					}
					// A message the processor reports as not processed, without throwing, stops
					// the cycle; messages already flagged in this batch are still expunged by
					// closeResources.
					if(!isProcessed)
					{                        
						Transaction txn3 = null;
						try
						{
							txn3 = DataAccess.getTransactionManager().suspend();
							logger.log(Level.SEVERE, "Did not process this message. SO RETURNING...");
							sdu.populateErrorLog("MAIL_FETCHING", "Error when processing mail", "Error processing email with subjectOfMail : "+messObj.getSubject()+" and messageid : "+((MimeMessage)messObj).getMessageID()+".  SO STOPPING THE THREAD");
							WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped.","An error occured while processing email with <br> subject : "+messObj.getSubject()+" <br> messageid : "+((MimeMessage)messObj).getMessageID()+" <br> Mail fetching process was stopped. <br> Please delete the mail from mail server and restart mail fetching process.");

							updateThreadStatus("STOPPED");
							closeResources();
							return;
						}
						catch(Exception e)
						{
							// An exception while reporting the failure is only logged and the loop
							// continues with the next message.
							logger.log(Level.SEVERE,"Excetion "+e);
						}
						finally
						{
							if(txn3 != null)
							{
								logger.log(Level.INFO,"To resume inbuilt Transaction .....");
								DataAccess.getTransactionManager().resume(txn3);							
							}
						}
					}
				}
				catch(Exception eex)
				{
					// Any other per-message exception is logged and the loop moves on; counter is
					// still incremented.
					logger.log(Level.SEVERE, "Error in accessing : message["+i+"]", eex);

					sdu.populateErrorLog("MAIL_FETCHING", "General Exception3", "Unknown cause3.");
				}
				counter=counter+1;

				logger.log(Level.INFO, "Processed Message No. : "+counter);
			}
			logger.log(Level.INFO, "Before close resources.& End of fetch cycle");
		}
		closeResources();        
	}


	/**
	 * folder.close(true) expunges every message flagged DELETED; the finally block closes the
	 * store even if closing the folder throws. The isOpen and isConnected checks allow repeated
	 * calls.
	 */
	private void closeResources()
	{
		try
		{       
			logger.log(Level.INFO, "Before closing folder in closeResources");
			try
			{
				if(folder!=null && folder.isOpen())
				{
					logger.log(Level.INFO, "folder is open so closing...");
					folder.close(true);
				}
			}
			finally
			{
				logger.log(Level.INFO, "before closing store");
				if(store!=null && store.isConnected())
				{
					logger.log(Level.INFO, "store is connected so closing...");
					store.close();
				}
			}
		}
		catch(Exception xcep)
		{
			logger.log(Level.SEVERE, "Exception when closing folder/store", xcep);
			sdu.populateErrorLog("MAIL_FETCHING", "Error trying to close resources", "Error when closing store, folder.");
		}
	}

	/**
	 * Returns 0 on any failure: a MessagingException is only logged, while any other exception
	 * also disables the mail fetching schedule.
	 */
	private int getTotalMsgCnt()throws Exception
	{
		int total_msg_count = 0;

		try{

			total_msg_count = folder.getMessageCount();
			logger.log(Level.INFO, "total_msg_count : "+total_msg_count);

			return total_msg_count;

		}catch(MessagingException messExcep){

			logger.log(Level.SEVERE, "Exception when getting total message count.", messExcep);
			sdu.populateErrorLog("MAIL_FETCHING", "Unable to get message count from folder", "Error when trying to get message count from folder.");

			logger.log(Level.INFO, "Trying to connect again...");  

			return total_msg_count;

		}catch(Exception ettn){
			logger.log(Level.SEVERE, "General Exception - Exception occured when trying to get count. SO RETURNING...", ettn);
			sdu.populateErrorLog("MAIL_FETCHING", "General Exception1", "Unknown cause1.  SO STOPPING THE THREAD");
			WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped","General exception occured when trying to get email count from mail-server.<br> Mail fetching process for SupportCenter Plus application was stopped.<br> Please handle the same and restart mail fetching process.");
			updateThreadStatus("STOPPED");

			return total_msg_count;
		}
	}

	/**
	 * Only "STOPPED" in any letter case disables the MailFetchingSchedule and returns true; any
	 * other status, or a failure while disabling, returns false.
	 */
	private boolean updateThreadStatus(String status)    
	{
		try
		{
			if("STOPPED".equalsIgnoreCase(status))
			{	
				CalendarScheduler.disableTaskInputForSchedule("MailFetchingSchedule");                
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Problem while disabling mail fetching schedule.", e);
			return false;
		}
		return true;
	}

	/**
	 * Reports false when checking the schedule throws, so a failed check skips processing.
	 */
	public boolean isMailFetchingEnabled()
	{
		try{
			return  CalendarScheduler.isScheduleEnabled("MailFetchingSchedule");
		}
		catch(Exception eetn)
		{
			logger.log(Level.SEVERE,"Problem while checking mail fetching schedule.", eetn);
		}
		return false;
	}

}
