/*
 * Keeps one lazily created JTAPI connection to a telephony server and turns its call events into
 * log lines and queued call records. The constructor creates a JtapiPeer. login() points that peer
 * at host:port through JVM system properties and opens a Provider. It then registers this object
 * as the provider listener and as the call listener on the terminal of every technician extension
 * read through TelephonyUtil. makeCall places calls from an extension, and the listener callbacks
 * forward ringing, dropped, alerting and network-reached events to the handle* methods. myTerminal
 * and myAddress are shared by all of these and are overwritten by each lookup, so the handlers
 * compare events against whichever extension was looked up last.
 */
package com.adventnet.servicedesk.telephony.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.avaya.jtapi.tsapi.LucentAddress;
import com.avaya.jtapi.tsapi.LucentCall;
import com.avaya.jtapi.tsapi.LucentCallInfo;
import com.avaya.jtapi.tsapi.LucentTerminal;
import com.avaya.jtapi.tsapi.LucentV5CallInfo;
import com.avaya.jtapi.tsapi.UserToUserInfo;
import com.calvodex.supportcenter.telephony.util.CallData;
import com.calvodex.supportcenter.telephony.util.CallQueueUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallEvent;
import javax.telephony.CallListener;
import javax.telephony.Connection;
import javax.telephony.ConnectionEvent;
import javax.telephony.Event;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.JtapiPeerUnavailableException;
import javax.telephony.MetaEvent;
import javax.telephony.PlatformException;
import javax.telephony.Provider;
import javax.telephony.ProviderEvent;
import javax.telephony.ProviderListener;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalConnectionEvent;
import javax.telephony.callcontrol.CallControlConnectionEvent;
import javax.telephony.callcontrol.CallControlTerminalConnection;
import javax.telephony.callcontrol.CallControlTerminalConnectionEvent;
import javax.telephony.callcontrol.CallControlTerminalConnectionListener;


/**
 * The same instance is both the provider listener and, through addCallListener, the receiver of
 * call, connection and terminal-connection events. Most callbacks below have empty bodies only to
 * satisfy these interfaces.
 */
public class AvayaCallServer implements ProviderListener, CallControlTerminalConnectionListener {

    /**
     * Set by getInstance and cleared by shutdown, so the next getInstance after a shutdown builds
     * a new instance with a new peer.
     */
    private static AvayaCallServer avayaServer=null;

    /**
     * Stays null when both peer lookups in initJtapi fail; getServices and login check it and then
     * return null or false.
     */
    JtapiPeer jtapiPeer;
    /**
     * Null until login succeeds, and reset to null by logout and by handleProviderShutdown;
     * isServerRunning reports only whether this is set.
     */
    Provider provider;
    /**
     * The terminal from the most recent lookup: the last extension handled in
     * addTerminalListeners, or the calling extension of the latest makeCall. handleOutgoingCall,
     * disconnect and logout work only on this terminal.
     */
    Terminal myTerminal;
    /**
     * Updated together with myTerminal; handleIncomingCall skips logging of calls whose calling
     * address equals this one.
     */
    Address myAddress;
    private static Logger logger = Logger.getLogger(AvayaCallServer.class.getName());

    /**
     * Synchronized so that concurrent first calls cannot create two instances, each with its own
     * peer.
     */
    public static synchronized AvayaCallServer getInstance(){
    
       if(avayaServer==null) 
       {
           avayaServer=new AvayaCallServer();
           }
                return avayaServer;
    }
    
    /**
     * Tells whether a provider is currently held
     *
     * @return true if the provider is set
     */
   
    public boolean isServerRunning() throws Exception{
       // The provider's state is not checked, so a provider that has gone out of service still
       // counts as running, because providerOutOfService leaves the field set.
       boolean isServerRunning=false;
       if(provider!=null){
           isServerRunning=true;
       }
       return isServerRunning;
   }

    /**
     * Constructor.  Call initJtapi to see if JtapiPeer could be created
     */
    private AvayaCallServer() {
        // The failure is only logged, and the instance is still handed out with jtapiPeer null.
        if (!initJtapi()) {
            logger.log(Level.INFO,"Error: JtapiPeer could not be created.  Verify your Jtapi client install");
            return;
        }
    }

    /**
     * Returns Jtapi services for the server specified by servers URL.
     * @param serverStr A servers string in the form host:port.
     * @return An array of service names. null when exception occurs
     */
    public String[] getServices(String serverStr) {
        String[] services = null;

        if (jtapiPeer == null) {
            return null;
        }

        // Both properties are JVM-wide and are read by the peer when getServices runs, so every
        // later provider in this JVM sees the last server string set here.
        try {
                                                 
            //should be set before supplying server string
        
         System.setProperty("com.avaya.jtapi.tsapi.useTlinkIP", "1");
          
                 System.setProperty("com.avaya.jtapi.tsapi.servers", serverStr);

            // On a PlatformException the method returns null instead of a partial array.
            services = jtapiPeer.getServices();
        } catch (PlatformException e) {
            logger.log(Level.INFO,"JtapiPeer.getServices(): caught PlatformException\n");
            logger.log(Level.INFO,"Message: " + e.getMessage() + "\n\n");
            e.printStackTrace();
           return null;
        }
        
        return services;
    }

    
    /**
     * Creates the JtapiPeer, first with the default implementation and,
     * if that is unavailable, with "com.avaya.jtapi.tsapi.TsapiPeer".
     * @return flag to denote if init was successful
     */
     public boolean initJtapi() {
         // Passing null asks the factory for its default peer. The named TSAPI peer class is tried
         // only when the default is unavailable, and false is returned only if both attempts fail,
         // with jtapiPeer left unchanged.
         try {
             // create Peer suitable for use
            jtapiPeer = JtapiPeerFactory.getJtapiPeer(null);
             logger.log(Level.INFO,"JtapiPeer created successfully." + "\n\n");
        }
         catch ( JtapiPeerUnavailableException e ) {
             try {jtapiPeer = JtapiPeerFactory.getJtapiPeer("com.avaya.jtapi.tsapi.TsapiPeer");
             logger.log(Level.INFO,"JtapiPeer created successfully");
             }
         catch ( JtapiPeerUnavailableException e2 ) {
                logger.log(Level.INFO,"JtapiPeerFactory.getJtapiPeer: caught JtapiPeerUnavailableException" );
                logger.log(Level.INFO,"Message: " + e2.getMessage()  );
                logger.log(Level.INFO,"Error: JtapiPeer could not be created.  Verify your Jtapi client install"  );
                return false;
         }
        } 
        return true;
    }


    /**
     * Call this method to shutdown the provider and clean up
     */
    public void shutdown() {

        // logout runs before the singleton is cleared, so the provider is shut down while this
        // instance still holds it.
        logger.log(Level.INFO,"Avaya Provider is going to shutdown");
        logout();
        avayaServer=null;

    }
    
    public void logout()
    {
        // Only the listeners on myTerminal, the last terminal looked up, are removed here.
        // Terminals registered earlier in addTerminalListeners keep this listener until the
        // provider itself shuts down.
        if (provider != null) {
            if (provider.getState() == Provider.IN_SERVICE) {
                if (myTerminal != null) {
                    try {
                        CallListener[] listeners = myTerminal.getCallListeners();
                        if (listeners != null) {
                            for(int i=0;i<listeners.length;i++)
                            {
                                myTerminal.removeCallListener(listeners[i]);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO,"logout() caught " + e);
                        logger.log(Level.INFO,"Message: " + e.getMessage());
                        // The provider is still shut down below.
                    }
                }

                logger.log(Level.INFO,"Shutting down provider...");
                try {
                    provider.shutdown();
                } catch (Exception e) {
                    logger.log(Level.INFO,"logout() caught " + e);
                    logger.log(Level.INFO,"Message: " + e.getMessage());
                    // When provider.shutdown() fails, the early return leaves provider set, so
                    // isServerRunning keeps returning true.
                    return;
                }

            }
            // Reached only when the provider was not in service or when its shutdown succeeded.
            provider = null;
        }
    }

    /**
     * Gets a provider for the given service, login and password and assigns it to
     * the instance variable 'provider'
     * @param args serviceName, login, password, hostName and port
     * @return flag to denote if login was successful
     */
    public synchronized boolean login(Hashtable args) {
       // The args keys are serviceName, login, password, hostName and port. A missing value
       // becomes the text "null" in the concatenated strings.
       String  serviceName=(String)args.get("serviceName");
         String login=(String)args.get("login");
           String password = (String)args.get("password");
        String hostName=(String)args.get("hostName");
        String port=(String)args.get("port");
        // For example, hostName "ts1" and port "450" give "ts1:450".
        String  serverStr= hostName + ":" + port;
        // check services
        getServices(serverStr);
        // getServices above is called for its side effect of setting the server properties, and
        // its return value is discarded. For example, serviceName "SVC", login "agent" and
        // password "p" give "SVC;loginID=agent;passwd=p".
        String providerString = serviceName + ";loginID=" + login + ";passwd=" + password;
        if (jtapiPeer == null) {
            return false;
        }

        // The provider is assigned before listeners are added. If addTerminalListeners throws,
        // login returns false but provider stays set, with this object still registered as its
        // listener.
        try {
            // create provider
            provider = jtapiPeer.getProvider(providerString);
            logger.log(Level.INFO,"Provider created successfully.");
            logger.log(Level.INFO,"Waiting for the provider to initialize..");
            // set this provider's listener
            provider.addProviderListener(this);
            // Needs provider to be non-null, which is why it runs only after getProvider has
            // returned.
            addTerminalListeners();
           
        } catch (Exception e) {
            logger.log(Level.INFO,"login() caught " + e);
            logger.log(Level.INFO,"Message: " + e.getMessage());
            logger.log(Level.INFO,"Please verify that the login information is correct");
            e.printStackTrace();
            return false;
        }
        
        
        // Logged once getProvider and the listener setup have returned. The actual in-service
        // notification arrives separately through providerInService.
        logger.log(Level.INFO,"Provider is in service");
     return true;
    }
    
    /**Adds TerminalListener to the Telephone instruments 
     * that are configured in helpdesk 
     *
     */
    public void addTerminalListeners()throws Exception{
        
     // Extensions come from TelephonyUtil's cached query of HelpDeskCrew rows whose EXTENSION
     // column is set. A null or empty result returns without registering anything.
     String callingExt =null;
        DataObject dobj = TelephonyUtil.getInstance().getTechExtensionList();
        if (dobj == null || dobj.isEmpty()) {
            return;
        }
        
        Iterator i =dobj.getRows("HelpDeskCrew");
        while(i.hasNext())
        {
            
            Row r=(Row)i.next();
             callingExt =(String)r.get("EXTENSION");
        try {
            // A failure for one extension is logged and the loop moves on to the next row. If
            // getAddress succeeds but getTerminal fails, myAddress points at this extension while
            // myTerminal still holds the previous one.
            myAddress = provider.getAddress(callingExt);
            logger.log(Level.INFO,"Address "+callingExt+" created successfully");
            myTerminal = provider.getTerminal(callingExt);
            logger.log(Level.INFO,"Terminal "+callingExt+" created successfully");
            
            // set this terminal's listener
            myTerminal.addCallListener(this);

        } catch (Exception e) {
            logger.log(Level.INFO,"Please verify that extension "+callingExt+" is "
                               + " correct::" +e );
    
        }
      }
     
  }
    
    /**
     * Makes a call from the callingNumber to the calledNumber using the address and terminal resolved for that number.
     * If UUI is passed, the call will be tagged with that user info so it can be 'followed' for reporting.
     *
     * @param args callingNumber, calledNumber and optional uui
     * @return flag to denote if call was successfully made
     */
    public boolean makeCall(Hashtable<String,String> args) {
        // The args keys are callingNumber, calledNumber and the optional uui. Without a uui, null
        // is passed to connect and the call is placed untagged.
        Call call = null;
        UserToUserInfo avayaUUI = null;
        String callingExt =args.get("callingNumber");
        String calledNumber = args.get("calledNumber");
        String uui = args.get("uui");
        Address callingAddress = null;
        Terminal callingTerminal = null;
       // A lookup that succeeds overwrites myAddress and myTerminal, so later outgoing and
       // incoming events are compared against this calling extension.
       try{
            // A failed lookup is logged and no call is placed.
            callingAddress = provider.getAddress(callingExt);
            myAddress = callingAddress;
            callingTerminal = provider.getTerminal(callingExt);
            myTerminal = callingTerminal;
            }catch(Exception e1){
                 logger.log(Level.INFO," unable to create Terminal  "+e1);
                 return false;
            }

        if (uui != null) {
            avayaUUI = new UserToUserInfo(uui);
        }
  
        try {
            call = provider.createCall();
        } catch (Exception e) {
            logger.log(Level.INFO,"makecall() caught " + e);
            logger.log(Level.INFO,"Message: " + e.getMessage());
            return false;
        }
        
         // The casts require the provider's objects to be the TSAPI implementation types; a
         // ClassCastException lands in the catch and yields false. A true result only means
         // connect returned, and the call's progress is reported later through the listener
         // callbacks.
         try { ((LucentCall)call).connect((LucentTerminal)callingTerminal, (LucentAddress)callingAddress, calledNumber, false, avayaUUI);
        return true;
         }
        catch (Exception e) {
               logger.log(Level.INFO,"makecall() caught " + e);
            logger.log(Level.INFO,"Message: " + e.getMessage());
            return false;
        }
   
    }
    
    /**
     * Clears the provider and logs that it is shut down.
     */
     public void handleProviderShutdown() {
         // Reached from the providerShutdown callback, which also fires after logout's own
         // provider.shutdown().
         provider=null;
         logger.log(Level.INFO,"Service provider is shut down");
    }
    
     /**
         * Log the outgoing call and associated UUI info
         */
    public void handleOutgoingCall(CallControlConnectionEvent event) {
        // Called from both connectionAlerting and connectionNetworkReached, so one call can be
        // logged twice. Every exception, including one from a null myTerminal, is swallowed by the
        // outer catch.
        UserToUserInfo avayaUUI = null;
        String uui = "<NO UUI>";
        String calledNumber = "<Unknown>";
        String name="";

               
		try {
			Terminal callingTerminal = event.getCallingTerminal();

			if (myTerminal.equals(callingTerminal)) {
				Address address = event.getConnection().getAddress();
				Address callingAddress = event.getCallingAddress();
				Address calledAddress = event.getCalledAddress();

				// Skips the event when the connection belongs to the calling address itself, so
				// only far-end connection events are logged.
				if ((address == null) || (callingAddress == null) || (address.equals(callingAddress))) {
					return;
				}

				Date date = new Date();

				if (calledAddress != null) {
					calledNumber = calledAddress.getName();
				}

				// If getDirectoryName throws, name stays the empty string rather than null. In
				// that case the fallback below is skipped and the log shows an empty name before
				// the number.
				if (calledAddress instanceof LucentAddress) {
					try {
						name = ((LucentAddress) calledAddress).getDirectoryName();
					} catch (Exception e) {
					}
				}

				if (name == null) {
					name = calledNumber;
				}

				Call call = event.getCall();

				if (call instanceof LucentCallInfo) {
					// For events with ID 360 the UUI is not read from the call and the logged
					// value stays "<NO UUI>".
					if (event.getID() == 360) {
						logger.log(Level.INFO," UUI: " + "<unknown>"); 
					} else {
						avayaUUI = ((LucentCallInfo) call).getUserToUserInfo();
						if (avayaUUI != null) {
							uui = avayaUUI.getString();
						} 
						else {
							logger.log(Level.INFO," UUI: <none>"); 
						}

					}

				}

				logger.log(Level.INFO, "Outgoing call to: " + name + " (" + calledNumber + ") at " + date + " UUI: " + uui);

			}

		} catch (Exception e) {
			// exceptions are ignored here
		}
    }

    /**
         * Log the incoming call and associated UUI info
         */
     public void handleIncomingCall(CallControlTerminalConnectionEvent event) {
        // Reached from terminalConnectionRinging. This is the only handler that passes data on
        // beyond the log.
        UserToUserInfo avayaUUI = null;
        String name = null;
        int eventId = 0;
        String uui = null;
        Date date = new Date();
        Address callingAddress = event.getCallingAddress();
        Address calledAddress = event.getCalledAddress();
        if (event instanceof Event) {
            eventId = ((Event)event).getID();
            logger.log(Level.INFO, " Call with EventId "+eventId+"is RINGING"); 
        }
        // A new CallData is made for each ringing event. It is queued only when the called address
        // is known, keyed by that address name. callFrom stays unset when the calling address is
        // null.
        CallData cData=new CallData();
        if(callingAddress!=null  ){
            cData.callFrom=callingAddress.getName();
        }
        
        if(calledAddress!=null){
        cData.callTo=calledAddress.getName();
        CallQueueUtil.getInstance().addCall(calledAddress.getName(), cData);
        }
        
        if (event instanceof LucentV5CallInfo ) {
            
            // Extract out the ucid
            String ucId = ((LucentV5CallInfo)event).getUCID();
            logger.log(Level.INFO, "UCID in Incoming Call is : "+ucId);
            
        }
        
        // If the event does not carry call info, uui stays null and the log lines below show the
        // text "null".
        if (event instanceof LucentCallInfo) {
            avayaUUI = ((LucentCallInfo)event).getUserToUserInfo();
            if (avayaUUI != null) { 
                uui = "  UUI: " + avayaUUI.getString() + "\n\n";
                }
            else {
                uui = "  UUI: <none>" + "\n\n"; 
                }
            }
     
        // Calls whose calling address equals myAddress are not logged, so calls placed from the
        // last looked-up extension are not logged as received.
        if (callingAddress ==null) {
            logger.log(Level.INFO, " Call received from: <Unknown>" + uui); 
        }
        else if(myAddress.equals(callingAddress)) {
            // calls from this address are not logged
        }
        else {
            name = null; 
            // The directory name is preferred. If the lookup throws or returns null, the bare
            // address name is used instead.
            if (callingAddress instanceof LucentAddress) {
                try {
                    name = ((LucentAddress)callingAddress).getDirectoryName(); 
                }
                catch (Exception e) { }
            }
             if (name == null) { 
                name = callingAddress.getName();
            }
            logger.log(Level.INFO, "Call received from: " + name + uui); 
        }
     
    }

    /**
     * Log the dropped connection event
     */
    public void handleConnDropped(TerminalConnectionEvent event) {

     // Logs whichever of UUI, event ID and UCID the event's runtime type offers. Each check is
     // independent, so one event can produce up to three log lines.
     UserToUserInfo avayaUUI = null;
         String uui = null;
         int eventId = 0;
                
        if (event instanceof LucentCallInfo) {
    
            avayaUUI = ((LucentCallInfo)event).getUserToUserInfo();
               
            if (avayaUUI != null) {
                uui = "  UUI: " + avayaUUI.getString() + "\n\n"; 
            }
            else {
                uui = "  UUI: <none>"; 
            }
            logger.log(Level.INFO, " Call with UUID :"+uui+"is dropped"); 
        }
         
         if (event instanceof Event) {
            eventId = ((Event)event).getID();
            logger.log(Level.INFO, " Call with EventId "+eventId+"is dropped"); 
        }
         
        if (event instanceof LucentV5CallInfo ) {
             
             // Extract out the ucid
             String ucId = ((LucentV5CallInfo)event).getUCID();
             logger.log(Level.INFO, "UCID in Incoming Call is : "+ucId);
         }
          
    }

    /**
     * Log the dropped connection event
     */
    public void handleConnDropped(CallControlTerminalConnectionEvent event) {
    
            // Same steps as the TerminalConnectionEvent overload. The callback's declared
            // parameter type decides which overload runs.
            UserToUserInfo avayaUUI = null;
         String uui = null;
         int eventId = 0;
                
        if (event instanceof LucentCallInfo) {
    
            avayaUUI = ((LucentCallInfo)event).getUserToUserInfo();
               
            if (avayaUUI != null) {
                uui = "  UUI: " + avayaUUI.getString() + "\n\n"; 
            }
            else {
                uui = "  UUI: <none>"; 
            }
            logger.log(Level.INFO, " Call with UUID :"+uui+"is dropped"); 
        }
         
         if (event instanceof Event) {
            eventId = ((Event)event).getID();
            logger.log(Level.INFO, " Call with EventId "+eventId+"is dropped"); 
        }
         
        if (event instanceof LucentV5CallInfo ) {
             
             // Extract out the ucid
             String ucId = ((LucentV5CallInfo)event).getUCID();
             logger.log(Level.INFO, "UCID in Incoming Call is : "+ucId);
         }
          
    }

    /**
     * Disconnects the only connection of this Terminal, or otherwise every connection in the TALKING state
     */
    public void disconnect() {
        // With exactly one terminal connection, that connection is dropped whatever its state.
        // With several, every connection in the TALKING state is dropped.
        TerminalConnection[] terminalConnections = null;
        boolean found = false;

        try {
            // Only PlatformException is caught here. When it occurs, terminalConnections stays
            // null and nothing is disconnected.
            terminalConnections = myTerminal.getTerminalConnections();
        } catch (PlatformException e) {
                logger.log(Level.INFO," Terminal.getTerminalConnections() caught PlatformException" );
                logger.log(Level.INFO,"Message: " + e.getMessage()    );
                e.printStackTrace();
        }
        if (terminalConnections != null) {
            if (terminalConnections.length == 1) {
                Connection connection = terminalConnections[0].getConnection();
                disconnect(connection);        
            } else { 
                for (int i=0; i<terminalConnections.length; i++) {
                    // The cast assumes the call-control implementation. Connections that are held
                    // or still ringing are left alone when more than one exists.
                    if(((CallControlTerminalConnection)terminalConnections[i]).getCallControlState() == CallControlTerminalConnection.TALKING) {
                        found = true;
                        Connection connection = terminalConnections[i].getConnection();
                       disconnect(connection); 
                    }
                }
                if(!found) {
                    logger.log(Level.INFO,"There are no Connections in the Talking state");
                }
            }
        }
    }

    /**
     * Disconnects the user-specified connection.  If the disconnect attempt succeeds, it displays a 
     * success message, if unsuccessful an error message is displayed
     * @param connection to be disconnected
     */
    public void disconnect(Connection connection) {
        // A null connection is ignored without logging. A failed disconnect is logged and not
        // retried.
        if (connection != null) {
            // if connection not null call disconnect() method
            try {
                connection.disconnect();
                logger.log(Level.INFO,"Successfully disconnected connection at address " + connection.getAddress().getName());
            } catch (Exception e) {
                logger.log(Level.INFO,"Connection.disconnect() caught " + e);
                logger.log(Level.INFO,"Message: " + e.getMessage());
                return;
            }
        }
    }


    /**
      * Logs that the provider is in service.
      */
     public synchronized void handleProviderInService() {
         // Synchronized on the same lock as login. If the in-service event is delivered on another
         // thread while login is running, this handler waits until login returns.
         String providerName = provider.getName();
         int k = providerName.indexOf(";log");
         logger.log(Level.INFO,"Service provider is in service");
        
    }
    
    

    
    public void providerInService(ProviderEvent arg0)
    {
        handleProviderInService();
    }
    
    /**
     * Left empty, so an out-of-service provider keeps the provider field set.
     */
    public void providerOutOfService(ProviderEvent arg0)
    {
    }
     
     public void providerShutdown(ProviderEvent arg0)
    {
        handleProviderShutdown();
    }
     
     /**
      * Only this call-control ringing overload queues the call; the core TerminalConnectionEvent
      * overload further down is empty.
      */
     public void terminalConnectionRinging(CallControlTerminalConnectionEvent arg0)
    {
         handleIncomingCall(arg0);
    }
    
    public void terminalConnectionActive(TerminalConnectionEvent arg0)
    {
    } 
    
    
    public void terminalConnectionDropped(TerminalConnectionEvent arg0)
    {
         // The overload is chosen from arg0's declared type, so the TerminalConnectionEvent
         // version of handleConnDropped runs here.
         handleConnDropped(arg0); 
    }
    
     public void terminalConnectionBridged(CallControlTerminalConnectionEvent arg0)
    {
    }
     
     public void providerEventTransmissionEnded(ProviderEvent arg0)
     {}
     
    public void terminalConnectionDropped(CallControlTerminalConnectionEvent arg0)
    {
        
         handleConnDropped(arg0); 
    }
    
    public void terminalConnectionHeld(CallControlTerminalConnectionEvent arg0)
    {
    }
     
    public void terminalConnectionInUse(CallControlTerminalConnectionEvent arg0)
    {
    }
     
    /**
     * Not tracked here. disconnect() finds talking connections by polling their state instead.
     */
    public void terminalConnectionTalking(CallControlTerminalConnectionEvent arg0)
    {
    }

    public void terminalConnectionUnknown(CallControlTerminalConnectionEvent arg0)
    {
    }
    
     /**
      * Alerting and network-reached both feed handleOutgoingCall, so a single outgoing call can be
      * logged once for each event.
      */
     public void connectionAlerting(CallControlConnectionEvent arg0)
    {  
        handleOutgoingCall(arg0);
    }     
        
    public void connectionDialing(CallControlConnectionEvent arg0)
    {
    }
    
     public void connectionDisconnected(CallControlConnectionEvent arg0)
    {
    }                 
     
     public void connectionEstablished(CallControlConnectionEvent arg0)
    {
    }
    
    public void connectionFailed(CallControlConnectionEvent arg0)
    {
    }
    
    public void connectionInitiated(CallControlConnectionEvent arg0)
    {
    }
    
    public void connectionNetworkAlerting(CallControlConnectionEvent arg0)
    {
    }
    
     public void connectionNetworkReached(CallControlConnectionEvent arg0)
    {
        handleOutgoingCall(arg0);
    }
    
    public void connectionOffered(CallControlConnectionEvent arg0)
    {
    }
    public void connectionQueued(CallControlConnectionEvent arg0)
    {
    }
    
      public void connectionUnknown(CallControlConnectionEvent arg0)
    {
    }

    public void callActive(CallEvent arg0)
    {
    }

    public void callEventTransmissionEnded(CallEvent arg0)
    {}

    public void callInvalid(CallEvent arg0)
    {
    }

    public void multiCallMetaMergeEnded(MetaEvent arg0)
    {}

    public void multiCallMetaMergeStarted(MetaEvent arg0)
    {}

    public void multiCallMetaTransferEnded(MetaEvent arg0)
    {
    }
    
    public void multiCallMetaTransferStarted(MetaEvent arg0)
    {
    }
    
    public void singleCallMetaProgressEnded(MetaEvent arg0)
    {
    }
    
      public void singleCallMetaProgressStarted(MetaEvent arg0)
    {
    }    
    
    public void singleCallMetaSnapshotEnded(MetaEvent arg0)
    {
    }
    
    public void singleCallMetaSnapshotStarted(MetaEvent arg0)
    {
    }
    
    /**
     * The core ConnectionEvent callbacks are kept apart from the call-control overloads of the
     * same names above, and every one of them is empty.
     */
    public void connectionAlerting(ConnectionEvent arg0)
    {
    }
    
    public void connectionConnected(ConnectionEvent arg0)
    {
    }
    
     public void connectionCreated(ConnectionEvent arg0)
    {
    }  
    
    public void connectionDisconnected(ConnectionEvent arg0)
    {
    }
    
    public void connectionFailed(ConnectionEvent arg0)
    {
    }
    
     public void connectionInProgress(ConnectionEvent arg0)
    {
    }
    
     public void connectionUnknown(ConnectionEvent arg0)
    {
    }
    
    public void terminalConnectionCreated(TerminalConnectionEvent arg0)
    {
    }
    
    public void terminalConnectionPassive(TerminalConnectionEvent arg0)
    {
    }
    
    public void terminalConnectionRinging(TerminalConnectionEvent arg0)
    {
    }
    
    
    /**
     * Last of the empty callbacks; unknown terminal-connection states are ignored.
     */
    public void terminalConnectionUnknown(TerminalConnectionEvent arg0)
    {
    }    
    
} // end of class AvayaCallServer
