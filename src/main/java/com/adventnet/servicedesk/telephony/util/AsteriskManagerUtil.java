/*
 * Runs single Asterisk manager CLI commands and returns their output lines, using the connection
 * settings stored for the Asterisk telephony service. The constructor reads those settings and
 * creates a connection without logging in; executeCommand logs in, sends one command and logs off
 * each time, so one instance can run several commands in turn.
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

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.response.CommandResponse;
import org.asteriskjava.manager.response.ManagerResponse;

public class AsteriskManagerUtil{

	private ManagerConnection managerConnection;
	private static Logger logger = Logger.getLogger(AsteriskManagerUtil.class.getName());

	/**
	 * With no stored settings, the host stays null, the port stays 5038 and the credentials stay
	 * empty. If reading the settings or creating the connection throws, the exception is logged
	 * and managerConnection stays null, so executeCommand then returns null.
	 */
	public AsteriskManagerUtil() throws IOException 
	{
		try{
			
			DataObject doObj = getCredentialDO();
			String hostName= null;
			int port=5038;
			String userName = "";	
			String userPwd="";	
			
			if(doObj != null){
			if(doObj.containsTable("TelephonyServer")){
				
				Row r_Row = doObj.getRow("TelephonyServer");				
				hostName = (String)r_Row.get("HOSTNAME");
				userName = (String)r_Row.get("USERNAME");
				userPwd = (String)r_Row.get("USERPWD");
			}
			
			if(doObj.containsTable("TelephonyService")){
				Row r_ser = doObj.getRow("TelephonyService");
				Long portNum = (Long)r_ser.get("PORT");
				if(portNum!=null)
					port = portNum.intValue();				
			}
			}
			
			
			
	        ManagerConnectionFactory factory = new ManagerConnectionFactory(hostName, port,userName, userPwd);
	        this.managerConnection = factory.createManagerConnection();
	  
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while trying to make a connection with Asterisk Server ",e);
		}
	}
	
	/**
	 * Returns the command's output lines, or null on any failure. This includes a reply that is
	 * not a CommandResponse, since that throw is caught, logged and turned into null. The reply is
	 * awaited for up to 3000 ms.
	 */
	public List<String> executeCommand(String command) throws ManagerCommunicationException
    {
        try
        {
            managerConnection.login();
            ManagerResponse response = managerConnection.sendAction(new CommandAction(command), 3000L);
            if (response instanceof CommandResponse)
            {
                List<String> result = ((CommandResponse) response).getResult();
                return result;
            }
            throw new ManagerCommunicationException("Response to CommandAction(\"" + command + "\") was not a CommandResponse but " + response, null);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Exception while trying to make a connection with Asterisk Server ",e);
            return null;
        }
        finally
        {
            // Runs on every exit path, but logs off only while connected, so a login that failed
            // is not followed by a logoff.
            if (managerConnection != null && managerConnection.getState() == ManagerConnectionState.CONNECTED)
            {
                managerConnection.logoff();
            }
        }
    }
	
	/**
	 * Joins the Asterisk TelephonyService row to its TelephonyServer rows on SERVICEID and returns
	 * every column of both.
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
