/*
 * Keeps one shared Asterisk server connection and tracks which tracked SIP accounts are being
 * dialed, and by whom. The connection is built from the TelephonyService row named Asterisk joined
 * with its TelephonyServer row. registerService must run first: it builds the server if needed,
 * subscribes this object as server listener and attaches it as property listener to the channels,
 * queue entries and meet-me users already present; the onNew callbacks attach it to ones created
 * later. propertyChange records call details per account on Dial and removes them on hang-up,
 * getCallDetails hands them out and clears the account's list, and makeaCall originates calls
 * through the same server.
 */
package com.adventnet.servicedesk.telephony.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskQueue;
import org.asteriskjava.live.AsteriskQueueEntry;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.AsteriskServerListener;
import org.asteriskjava.live.CallerId;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.Extension;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.live.MeetMeRoom;
import org.asteriskjava.live.MeetMeUser;
import org.asteriskjava.live.internal.AsteriskAgentImpl;

public class AsteriskChangeListener implements AsteriskServerListener,PropertyChangeListener {
	
	
	/**
	 * Static, so it is shared by every caller of the singleton; null means not configured, not yet
	 * built, destroyed, or dropped after a failed login.
	 */
	private static AsteriskServer asteriskServer ;	
	/**
	 * Maps a channel id to a Hashtable with keys channelId, callerNum, callerName and extNum;
	 * entries are added on a Dial to a tracked account and removed when the dialed channel hangs
	 * up.
	 */
	private static Hashtable callInfoInMem = new Hashtable();
	/**
	 * Maps a SIP account name to a Vector of the channel ids dialing it; getCallDetails and the
	 * Dial branch of propertyChange lock on this table while reading and writing it.
	 */
	private static Hashtable channelInfo = new Hashtable();
	private Integer callInfoInMemInAccess = new Integer(1);
	private Integer channelInfoInAccess = new Integer(1);	
	/**
	 * Reset to null by destroy, so the next getInstance call creates a fresh instance.
	 */
	private static AsteriskChangeListener asteriskChange =null ;
	private static Logger logger = Logger.getLogger(AsteriskChangeListener.class.getName());
	
	public static AsteriskChangeListener getInstance(){
		if(asteriskChange == null){
			asteriskChange = new AsteriskChangeListener();
		}
		return asteriskChange;
	}
	  	
	private AsteriskChangeListener(){
	
	}
	
	
	/**
	 * True whenever a server object exists; it does not contact Asterisk, so it only reflects
	 * whether initialize succeeded and no login failure or destroy has cleared it since.
	 */
	public boolean isServerRunning() throws ManagerCommunicationException{
		
		boolean isServerRunning = false;
			
		if (asteriskServer != null) {

					isServerRunning = true;

		}
		
		return isServerRunning;
	}
	/**
	 * Builds the server only when none exists. It leaves it null when no Asterisk settings are
	 * stored or when reading them or building the server throws; the exception is logged.
	 */
	private void initialize(){
		
		if(asteriskServer == null)
			
		{
		
		try
		{
			
		DataObject doObj = getCredentialDO();
		String hostName= null;
		int port=5038;
		String userName = "";	
		String userPwd="";	
		
		// An empty result means no service named Asterisk with a matching server row, so there is
		// nothing to connect to.
		if(doObj == null || doObj.isEmpty()) return ;
				
		if(doObj.containsTable("TelephonyServer")){
			Row r_Row = doObj.getRow("TelephonyServer");				
			hostName = (String)r_Row.get("HOSTNAME");
			userName = (String)r_Row.get("USERNAME");
			userPwd = (String)r_Row.get("USERPWD");
		}
		
		if(doObj.containsTable("TelephonyService")){
			Row r_ser = doObj.getRow("TelephonyService");
			// PORT is read as a Long; a stored 5039 gives port 5039, while a null PORT keeps the
			// default 5038.
			Long portNum = (Long)r_ser.get("PORT");
			
			if(portNum!=null)
				port = portNum.intValue();				
		}
		
		System.out.println("hostname::"+hostName+"port::"+port+"userName"+userName);
									
		asteriskServer = new DefaultAsteriskServer(hostName, port,userName, userPwd);
		
				
		}
		
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while trying to schedule Telephony ",e);
		}
		}
		System.out.println("asteriskServer after initialising "+asteriskServer);
	}
	/**
	 * Throws when no server could be built, and rethrows when subscribing fails. Order matters:
	 * the server must exist and this listener must be added before the existing objects are
	 * walked.
	 */
	public void registerService() throws ManagerCommunicationException
	{		
		initialize();
		if(asteriskServer == null) throw new ManagerCommunicationException("No Asterisk server is configured", null);
		try{
		asteriskServer.addAsteriskServerListener(this);
		}catch(ManagerCommunicationException e){
			// A failed login drops the server, so the next call builds it again from the saved settings.
			asteriskServer = null;
			throw e;
		}
		// Objects that already exist at registration raise no onNew callback, so the listener is
		// attached to them directly here.
		Collection<AsteriskChannel> channelColl = asteriskServer.getChannels();
		for(AsteriskChannel asteriskChannel : channelColl){
			logger.log(Level.INFO," Registering with Asterisk server for the following channel: "+asteriskChannel);
			asteriskChannel.addPropertyChangeListener(this);
		}
		Collection<AsteriskQueue> queueColl = asteriskServer.getQueues();
		for(AsteriskQueue asteriskQueue : queueColl){
			logger.log(Level.INFO," Registering with Asterisk server for the following AsteriskQueue : "+asteriskQueue);
			// Only the entries of each queue get the listener, not the queue object itself.
			Collection<AsteriskQueueEntry> connectedChannel = asteriskQueue.getEntries();
			for(AsteriskQueueEntry asteriskChannel : connectedChannel){
				asteriskChannel.addPropertyChangeListener(this);
			}
		}
		Collection <MeetMeRoom> meetMeRoomColl = asteriskServer.getMeetMeRooms();
		for(MeetMeRoom meetMeRoom : meetMeRoomColl){
			logger.log(Level.INFO," Registering with Asterisk server for the following MeetMeRoom : "+meetMeRoom);
			Collection<MeetMeUser> meetMeUser = meetMeRoom.getUsers();
			for(MeetMeUser user : meetMeUser){
				user.addPropertyChangeListener(this);
			}
		}
	}
	
	/**
	 * Shuts the server down and clears both statics, so a later getInstance and registerService
	 * rebuild everything from the stored settings.
	 */
	public void destroy() throws ManagerCommunicationException {
		if(asteriskServer != null) asteriskServer.shutdown();
		asteriskServer = null;
		asteriskChange = null;
	}

	/**
	 * Channels created after registration get the listener here, which is how their extension and
	 * state changes reach propertyChange.
	 */
	@Override
	public void onNewAsteriskChannel(AsteriskChannel channel) {
		logger.log(Level.FINE,"onNewAsteriskChannel "+channel);
        channel.addPropertyChangeListener(this);
		
	}
	
	@Override
    public void onNewMeetMeUser(MeetMeUser user)
    {
		logger.log(Level.FINE,"onNewMeetMeUser "+user);
        user.addPropertyChangeListener(this);
    }


	/**
	 * propertyChange returns at once for sources that are not channels, so events from agents,
	 * queue entries and meet-me users are received but not processed further.
	 */
	@Override
    public void onNewAgent(AsteriskAgentImpl agent)
    {
		logger.log(Level.FINE,"onNewAgent "+agent);
        agent.addPropertyChangeListener(this);
    }

    /**
     * Adds a property change listener to the newly discovered queue entry.
     *
     * @param queue the discovered queue entry.
     */
	@Override
    public void onNewQueueEntry(AsteriskQueueEntry queue)
    {
		logger.log(Level.FINE,"onNewQueueEntry "+queue);
        queue.addPropertyChangeListener(this);
    }
    
    /**
     * Returns a table from channel id to that channel's call details for every channel recorded
     * for the account, then forgets the account's list. For example, account 201 with channels A
     * and B gives {A: detailsA, B: detailsB}, and an immediate second call gives {201:
     * "NoValues"}.
     */
    public Hashtable getCallDetails(String usrAccount)throws Exception
    {
     logger.log(Level.FINE,"Inside getCallDetails, AsteriskChangeListener "+usrAccount);
     Hashtable htTable = new Hashtable();
     String chnId = null;
     Vector vec = null;
     // Reading and removing under one lock means a Dial event can only add its channel before the
     // read or after the removal, never between them.
     synchronized(channelInfo){
     vec=(Vector)channelInfo.get(usrAccount);
     channelInfo.remove(usrAccount); 
     }
     //collecting the call details of the account and clearing its channel list
     if(vec!=null)
     {
     	for(int i=0; i<vec.size(); i++)
     	{
      		chnId = (String)vec.get(i);
      		Hashtable clDetails =(Hashtable) callInfoInMem.get(chnId);     
      		htTable.put(chnId,clDetails);
     	 }
	  }else{
       		htTable.put(usrAccount,"NoValues");
       	}
     return htTable;  
    }
    
	/**
	 * Returns true once the originate request has been sent. It returns false when no server
	 * exists or when any step throws; the exception is logged.
	 */
	public boolean makeaCall(String outGoingNum,String sipUser,String extNumber)throws Exception{
		try
		{
			if(asteriskServer==null){
				return false;
			}
		CallerId fromId = new CallerId(sipUser, extNumber);
		
		
		logger.log(Level.INFO," The  user "+sipUser+" is trying to make an outgoing call to: "+outGoingNum);
		
		AsteriskManagerUtil astUtil = new AsteriskManagerUtil();
		// Each call builds a new manager connection, reading the stored settings again, and runs
		// the CLI command to show the SIP user. A null result fails at the iterator and ends in
		// the catch, giving false.
		List userDetails = astUtil.executeCommand("sip show user "+sipUser);
		Iterator it = userDetails.iterator();
		String[] contextDet = null;
		while(it.hasNext()){
			String property = (String)it.next();
			// Takes the first output line containing Context; for example "Context : default"
			// splits on the colon and the second piece trims to "default". Only that piece is used
			// if the line has more colons.
			if(property.contains("Context")){
				contextDet = property.split(":");
				break;
			}
		}
		// the user details may have no context line
		String context =null;
		if(contextDet != null){	
			context = contextDet[1];
			context = context.trim();
		}
		// Rings SIP/sipUser in the found context at priority 1 and waits up to 30000 ms, then
		// connects it to the outgoing number with caller id built from sipUser and extNumber; the
		// context is null when no Context line was found.
		asteriskServer.originateToExtension("SIP/"+sipUser,context,outGoingNum,1,30000L,fromId,null);
		return true;
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception while trying to make a Call ",e);
			return false;
		}
	}
   
	/**
	 * Handles only channel sources, in two independent steps. A change of current extension to the
	 * Dial application records the call for each dialed account. A HUNGUP state on a channel that
	 * another channel dialed removes the caller's record.
	 */
	@Override
 	public void propertyChange(PropertyChangeEvent propertyChangeEvent){
		String property = propertyChangeEvent.getPropertyName();
		String dialedChnId = null;
		
		logger.log(Level.FINE,"property: "+property);
				
		Object newVal = propertyChangeEvent.getNewValue();
		Object oldVal = propertyChangeEvent.getOldValue();
		logger.log(Level.FINE,"newVal ::: "+newVal);
		logger.log(Level.FINE,"oldVal ::: "+oldVal);
		
		Object propagationId = propertyChangeEvent.getPropagationId();
		Object js = propertyChangeEvent.getSource();
		if(!(js instanceof AsteriskChannel))
			return;
		
		AsteriskChannel chn = (AsteriskChannel) propertyChangeEvent.getSource();
		AsteriskChannel dialedChn = chn.getDialedChannel();
		AsteriskChannel linkedChn = chn.getLinkedChannel();
		AsteriskChannel dialingChn = chn.getDialingChannel();
		
		ChannelState chnState = chn.getState();
		String chStat = chnState.toString();
		String channelId = chn.getId();
		logger.log(Level.FINE," AsteriskChannel chn  "+chn);
		
		if("currentExtension".equals(property)){			
			Extension extNew= ((Extension)propertyChangeEvent.getNewValue());
			String appData = extNew.getAppData();
			String application = extNew.getApplication();
		
			if("Dial".equals(application))
			{	
				logger.log(Level.INFO,"appData::"+appData+"application::"+application);
				
				// Splits the Dial data on '&' with any spaces before it, then cuts out each
				// target's account. For example, "SIP/201|30" gives the text between '/' and '|',
				// "201", and "SIP/202,20" gives "202,20", which the comma split trims to "202".
				Scanner s = new Scanner(appData).useDelimiter("\\s*&");
				String sipUser=null;
				String usrAccount=null;
				
				while(s.hasNext()){
					sipUser = s.next();
					if(sipUser.indexOf('|')>0){
					    usrAccount = sipUser.substring(sipUser.indexOf('/')+1,sipUser.indexOf('|'));
				    }
					else{
						usrAccount = sipUser.substring(sipUser.indexOf('/')+1); 
					}				    
					if(usrAccount!=null){
						String []sAccount = usrAccount.split(",");
						if(sAccount.length>1)
							usrAccount=sAccount[0];
					}
					logger.log(Level.FINE,"usrAccount::"+usrAccount);
					extNew.getExtension();
					CallerId callDetails = chn.getCallerId();
					String callerNum = callDetails.getNumber();
					String callerName = callDetails.getName();
					logger.log(Level.INFO,"currentExtension ::: channelId::"+channelId+"tousrAccount::"+usrAccount+" callerNum::"+callerNum+ " :callerName"+callerName);
					DataObject dobj = null;
					String userExtension= null;
					boolean isUserPresent = false;
					try{
						// Only accounts found as SIPUSER in the HelpDeskCrew rows are tracked,
						// compared case-insensitively; any failure during the lookup is logged and
						// the account is skipped.
						dobj = TelephonyUtil.getInstance().getExtensionList();
						if(dobj != null && !dobj.isEmpty() ){
							userExtension = (String)dobj.getRow("HelpDeskCrew",new Criteria(new Column("HelpDeskCrew","SIPUSER"),usrAccount,QueryConstants.EQUAL)).get("SIPUSER");
							if(usrAccount.equalsIgnoreCase(userExtension))
								isUserPresent=true;
						}
					}catch(Exception e){
						logger.log(Level.INFO," Exception while getting Extension List "+e);
					}
					if(isUserPresent){
						Hashtable callInfo = new Hashtable();
						Vector vec = null;
						// Appends this channel to the account's list under the lock, creating the
						// list the first time the account is dialed.
						synchronized(channelInfo){
						vec = (Vector)channelInfo.get(usrAccount);
						if(vec != null){
							vec.add(channelId);
						}
						else{
							vec = new Vector();
             			    vec.add(channelId);
						}
						 channelInfo.put(usrAccount,vec);					 
						 callInfo.put("channelId",channelId);
						}
						 if(callerNum!=null)
							 callInfo.put("callerNum",callerNum);
						 if(callerName!=null)
							 callInfo.put("callerName",callerName);
						 callInfo.put("extNum",usrAccount);
						 // Keyed by the calling channel's id, because the hang-up step finds the
						 // record through the dialed channel's dialing channel, which is this same
						 // channel.
						 callInfoInMem.put(channelId,callInfo);
					}
				}
			}			
		}
				
		// When the dialed channel hangs up, its dialing channel is the one whose id was stored on
		// Dial, so that record is removed and its id is taken off the account's list.
		if("HUNGUP".equals(chStat) && dialingChn != null){

			Hashtable callDetails = new Hashtable();
			String dialingChnId =  dialingChn.getId();				
			callDetails = (Hashtable)callInfoInMem.get(dialingChnId);
			callInfoInMem.remove(dialingChnId); 
			Extension tmp = dialingChn.getCurrentExtension();
			// calls to accounts that were not tracked have no details
			if(callDetails == null)
				return;
				 
			// extNum holds the account name, which is the key of the channel list that still holds
			// this channel id.
			String sipAccount = (String)callDetails.get("extNum");
			logger.log(Level.INFO,"HUNGUP ::: dialingChnId::"+dialingChnId+" sipAccount::"+sipAccount);
				 
			Vector rmVec = (Vector)channelInfo.get(sipAccount);
			logger.log(Level.INFO,"rmVec :::"+rmVec);
			if(rmVec!=null){
				rmVec.remove(dialingChnId);
				logger.log(Level.FINE,"inside loop rmVec :::"+rmVec);
				channelInfo.put(sipAccount,rmVec); 
			}
		}
		
		
			
	}

	/**
	 * Selects every column of the TelephonyService row named Asterisk and of the TelephonyServer
	 * rows joined to it on SERVICEID; a service with no server row gives an empty result because
	 * of the inner join.
	 */
	public DataObject getCredentialDO() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("TelephonyService"));
		Join j = new Join("TelephonyService", "TelephonyServer",  new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.INNER_JOIN);
		sq.addJoin(j);
		Criteria crit = new Criteria(new Column("TelephonyService", "SERVICENAME"), "Asterisk", QueryConstants.EQUAL);
			
		sq.setCriteria(crit);
		sq.addSelectColumn(new Column("TelephonyService", "*"));
		sq.addSelectColumn(new Column("TelephonyServer", "*"));
		DataObject dobject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			
		return dobject;
	}
}
