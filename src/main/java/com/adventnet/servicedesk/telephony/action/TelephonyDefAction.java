/*
 * Serves the admin telephony settings screen as a Struts action, for Asterisk and Avaya services.
 * execute chooses one branch per request: first from the "action" request parameter (Enable,
 * Disable, getTLink), then from the form's add or edit markers, then showAsterisk. Enable and
 * Disable read the service name stored for the given TelephonyService id, start or stop the
 * matching Asterisk listener or Avaya call server, set ENABLESERVICE to match, and answer with a
 * small XML status. Add and edit write the port into TelephonyService and the host, credentials
 * and T-link into TelephonyServer, then try to register the service. Both then reload the form
 * from the database through setValuesinForm.
 */
package com.adventnet.servicedesk.telephony.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.telephony.form.TelephonyDefForm;
import com.adventnet.servicedesk.telephony.util.AsteriskChangeListener;
import com.adventnet.servicedesk.telephony.util.AvayaCallServer;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * This action class is to perform the operation on Telephony Settings in Admin section
 */
public class TelephonyDefAction extends Action {
    /**
     * One logger shared by every instance of this action; all branches and helpers write their
     * trace and error lines through it.
     */
    private static Logger logger = Logger.getLogger(TelephonyDefAction.class.getName());

    /**
     * The order of the if/else chain matters: an Enable, Disable or getTLink parameter wins over
     * any add or edit marker set on the form. A request that matches no branch forwards to
     * telephonyPage without loading form values.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside Telephony DefAction ......... ");
        // The tab and task attributes are set before dispatch, so they are present in every
        // branch, including the AJAX ones that write their own response.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task", "telephony");
        TelephonyDefForm teleForm = (TelephonyDefForm) form;
        String addTelephonySetting = teleForm.getAddTelephonySetting();
        logger.log(Level.INFO, "addTelephonySetting form component in execute method is {0}",addTelephonySetting);
        String editTelephonySetting = teleForm.getEditTelephonySetting(); 
        logger.log(Level.INFO, "editTelephonySetting form component in execute method is {0}",editTelephonySetting);
		String action = request.getParameter("action");
		String serviceId = request.getParameter("serviceId");
		if("Enable".equals(action))
        {
			String errLogMsg = "Error while enabling telephony server settings";
            // typeInfo is 1 for a failure and 2 for a success when passed to populateSystemLog.
            // cause stays "Not Defined" unless a failure replaces it with the shown message.
            int typeInfo = 1;
            String cause = "Not Defined";
			String outMsg = "";
            String errorType = "Success"; 
            // It stays false when the stored service name is neither "Asterisk" nor "Avaya", so
            // such a service gets the credential error message.
            Boolean isEnabled = false;
			try{
				// new Long(serviceId) throws NumberFormatException for a missing or non-numeric
				// parameter. The catch below turns that into the generic enable error.
				DataObject teleDO = getPortDetails(new Long(serviceId));
				String teleService = (String) teleDO.getFirstValue("TelephonyService", "SERVICENAME");
				if("Asterisk".equals(teleService)){
					isEnabled = RegisterForAsterisk();
				}
				else if("Avaya".equals(teleService)){
					isEnabled = RegisterForAvaya();
				}
					
				// ENABLESERVICE is set to TRUE only after registration reported success, so the
				// stored flag follows the outcome of the login or listener start.
				if (isEnabled) {
					Criteria cr1 = new Criteria(new Column("TelephonyService", "SERVICEID"), new Long(serviceId), QueryConstants.EQUAL);
					DBUtilities.getInstance().updateColumnStatus("TelephonyService", "ENABLESERVICE",Boolean.TRUE,cr1);
					outMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.enable.success");
					errLogMsg = "Telephony server settings enabled successfully";
					typeInfo = 2;
				} else {
					outMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.enable.credential.error");
					errorType = "Exception";
					cause = outMsg;
				}
			} catch (Exception e) {
				errorType = "Exception";
				outMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.enable.error");
				cause = outMsg;
			}
			// The client reads MSG and TYPE from this XML. TYPE is "Success" or "Exception"
			// depending on the path taken above.
			String output = "<status><MSG>" + outMsg + "</MSG><TYPE>" + errorType + "</TYPE></status>";
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Server Settings", errLogMsg, cause, typeInfo, 2);
			// The writer is closed here, so nothing else can be added to this response after the
			// status XML.
			PrintWriter out = response.getWriter();
			out.print(output);
			out.close();
			// The XML has already been written and closed, so the forward returned here is not
			// used to render a page.
			return mapping.findForward(null);
        }
		else if("Disable".equals(action))
        {
			String errLogMsg = "Error while disabling telephony server settings";
            int typeInfo = 1;
            String cause = "Not Defined";
			String Msg = "";
            String errorType = "Success";
			try{
				// Like the enable case, an unknown service name leaves this false and yields the
				// disable error message.
				Boolean isDisabled = false;
				DataObject teleDO = getPortDetails(new Long(serviceId));
				String teleService = (String) teleDO.getFirstValue("TelephonyService", "SERVICENAME");
				if("Asterisk".equals(teleService)){
					isDisabled = DisableAsteriskListener();
				}
				else if("Avaya".equals(teleService)){
					isDisabled = shutdownAvayaServer();
				}
				// ENABLESERVICE is cleared only when the teardown call returned true, so a failed
				// shutdown leaves the service marked enabled.
				if (isDisabled) {
					Criteria cr2 = new Criteria(new Column("TelephonyService", "SERVICEID"), new Long(serviceId), QueryConstants.EQUAL);
					DBUtilities.getInstance().updateColumnStatus("TelephonyService", "ENABLESERVICE",Boolean.FALSE,cr2);
					Msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.disable.success");
					errLogMsg = "Telephony server settings disabled successfully";
					typeInfo = 2;
				} else {
					errorType = "Exception";
					Msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.disable.error");
					cause = Msg;
				}
			} catch (Exception e) {
				errorType = "Exception";
				Msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.disable.error");
				cause = Msg;
			}
			String output = "<status><MSG>" + Msg + "</MSG><TYPE>" + errorType + "</TYPE></status>";
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Server Settings", errLogMsg, cause, typeInfo, 2);
			PrintWriter out = response.getWriter();
			out.print(output);
			out.close();
			return mapping.findForward(null);
        }else if("getTLink".equals(action)){
        	String oldTLink = request.getParameter("oldTLink");
        	String teleHost = request.getParameter("teleHost");
        	String telePort = request.getParameter("telePort");
        	// With teleHost "pbx" and telePort "450" the string is "pbx:450". A missing parameter
        	// appears as the text "null".
        	String serverStr = teleHost+":"+telePort;
        	logger.log(Level.INFO, "serverStr to connect AES "+serverStr);
        	String[] services = AvayaCallServer.getInstance().getServices(serverStr);
        	String list = "" ;
        	if(services != null)
			{
				for (int i=0; i< services.length; i++)
				{
					// Each name is escaped before it goes into the markup; for example a service
					// named a<b is written as a&lt;b.
					list = list + "<div detail='" + "LIST" + "' >"+ escapeHtml(services[i]) + "</div>";
	        	}
			}
			else{
				// When getServices returns null, the fragment holds a single SELECT div with the
				// old link. If oldTLink is also null, escapeHtml returns null and the
				// concatenation writes "null".
				list = list + "<div detail='" + "SELECT" + "'>" + escapeHtml(oldTLink) +"</div>";
			}
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out=response.getWriter();
            out.print(list);
            out.close();
            return mapping.findForward(null);

        }
        else if (addTelephonySetting != null) {
            String errLogMsg = "Error while adding telephony server settings";
            int typeInfo = 1;
            String cause = "Not Defined";
            String errorType = "Success"; 
            // The add marker is cleared before saving, so the form passed on to setValuesinForm
            // and the forwarded page no longer carries it.
            teleForm.setAddTelephonySetting(null);
            DataObject addtelephonyDO = null;
            try {
            	// The port update on TelephonyService and the new TelephonyServer row are written
            	// inside one user transaction, so they commit or roll back together.
            	ResourcesUtil.getInstance().getUserTransaction().begin();
                addtelephonyDO = addTelephonyDetails(form);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                errLogMsg = "Telephony server settings details added successfully";
                typeInfo = 2;
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.telephonysettings.add.success"));
            } catch (DataAccessException dae) {
                errorType = "Exception";
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.setting.add.error"), true);
                logger.log(Level.SEVERE, "Exception while adding the mail server details ", dae);
                ServiceDeskUtil.rollback("Exception while rolling back telephony settings transaction");
                cause = dae.toString();
            } catch (Exception e) {
                errorType = "Exception";
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.setting.add.error"), true);
                logger.log(Level.SEVERE, " Exception while adding the mail server details : ", e);
                ServiceDeskUtil.rollback("Exception while rolling back telephony settings transaction");
                cause = e.toString();
            }
            // Registration runs in its own try after the transaction, whatever the transaction's
            // outcome. If the add failed, serviceID stays null, and any exception from the lookup
            // ends in the catch below with the enable error message.
            try {
            	Long serviceID = null;
                if(addtelephonyDO != null){
					// The SERVICEID comes from the added TelephonyServer row; addTelephonyDetails
					// filled it with the id returned by applyPortDetails.
					serviceID = (Long) addtelephonyDO.getFirstValue("TelephonyServer", "SERVICEID");
				}
				Boolean register = false;
				DataObject teleDO = getPortDetails(serviceID);
				String teleService = (String) teleDO.getFirstValue("TelephonyService", "SERVICENAME");
				if("Asterisk".equals(teleService)){
					register = RegisterForAsterisk();
				}
				else if("Avaya".equals(teleService)){
					register = RegisterForAvaya();
				}
				// A failed registration adds a failure message but leaves errorType as the
				// transaction set it. The page can therefore show a save success together with an
				// enable error.
				if (register) {
					Criteria cr1 = new Criteria(Column.getColumn("TelephonyService", "SERVICEID"), new Long(serviceID.longValue()), QueryConstants.EQUAL);
				DBUtilities.getInstance().updateColumnStatus("TelephonyService", "ENABLESERVICE",Boolean.TRUE,cr1);
				} else {
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.enable.error"), true);
				}
			} catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.enable.error"), true);
				logger.log(Level.INFO, " Exception while Registering For Asterisk : ", e);
			}
            // The form is refilled from the database, so the page shows the stored values rather
            // than the submitted ones.
            setValuesinForm(form, request);
            request.setAttribute("errorType", errorType);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Server Settings", errLogMsg, cause, typeInfo, 1);
            return mapping.findForward("telephonyContent");
        }
        else if (editTelephonySetting != null) {
            String errLogMsg = "Error while updating telephony server settings";
            int typeInfo = 1;
            String cause = "Not Defined";
            String errorType = "Success";
            teleForm.setEditTelephonySetting(null);
            try {
                // When updateTelephonyDetails returns false, no message is added, errorType stays
                // "Success" and the log entry keeps the error text with typeInfo 1.
                boolean updated = updateTelephonyDetails(form,request);
                if (updated) {
					errLogMsg = "Telephony server settings updated successfully";
					typeInfo = 2;
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.telephonysettings.update.success"));
				}
            }  catch (ServiceDeskException sde) {
                errorType = "Exception";
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.setting.update.error"), true);
                logger.log(Level.SEVERE, "Exception while saving the mail server details.", sde);
                cause = sde.toString();
            } catch (DataAccessException dae) {
                errorType = "Exception";
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.setting.update.error"), true);
                logger.log(Level.SEVERE, "Exception while saving the mail server details ", dae);
                cause = dae.toString();
            } catch (Exception e) {
                errorType = "Exception";
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.setting.update.error"), true);
                logger.log(Level.SEVERE, " Exception while saving the mail server details : ", e);
                cause = e.toString();
            }
            setValuesinForm(form, request);
            request.setAttribute("errorType", errorType);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Server Settings", errLogMsg, cause, typeInfo, 2);
            return mapping.findForward("telephonyContent");
        }
        else if ("showAsterisk".equals(action)) {
        	setValuesinForm(form, request);
            return mapping.findForward("telephonyPage");
        }
        return mapping.findForward("telephonyPage");
    }

	// Escapes text written into the HTML fragment returned for the getTLink request
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Registers the Asterisk listener singleton. Any exception from registerService is logged and
	 * reported as false, so callers decide only on the boolean.
	 */
	public boolean RegisterForAsterisk() throws Exception {
		try {
			logger.log(Level.INFO, "Before creating AsteriskChange Listener");
			AsteriskChangeListener.getInstance().registerService();
			logger.log(Level.INFO, "After Registering");
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while trying to register Asterisk Server ", e);
			return false;
		}
	}
	
	/**
	 * Destroys the Asterisk listener singleton. As with registration, an exception becomes a false
	 * result after being logged at SEVERE.
	 */
	public boolean DisableAsteriskListener() throws Exception {
		try {
			logger.log(Level.INFO, "Before destroying AsteriskChange Listener");
			AsteriskChangeListener.getInstance().destroy();
			logger.log(Level.INFO, "After Destroying");
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to Disable Asterisk Server ",e);
			return false;
		}
	}
	
	/**
	 * Reads the Avaya connection details from the database and hands them to the call server's
	 * login, returning login's own result. When no server row is stored, an empty table is passed
	 * to login. An exception becomes false.
	 */
	public boolean RegisterForAvaya() throws Exception {
		boolean success = false;
		try {
			logger.log(Level.INFO, "Before Logging into  Avaya CallServer");
			Hashtable loginDetails = getLoginDetails("Avaya");
			success = AvayaCallServer.getInstance().login(loginDetails);
			logger.log(Level.INFO, "After Registering Avaya CallServer");
			return success;
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while trying to login to Avaya CallServer ", e);
			return false;
		}
	}
	
	/**
	 * Shuts down the Avaya call server singleton. It returns true when shutdown returns normally
	 * and false when it throws.
	 */
	public boolean shutdownAvayaServer() throws Exception {
		try {
			logger.log(Level.INFO, "Before shutting down Avaya Server");
			AvayaCallServer.getInstance().shutdown();
			logger.log(Level.INFO, "After shutting down avaya server instance ");
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to shut down Avaya Server ",e);
			return false;
		}
	}

	/**
	 * Reads the stored server row and the matching TelephonyService row into the form and request
	 * attributes for the settings page. editTelephony is set only when a server row exists.
	 * subValue names the opposite of the current state, so an enabled service gets a "Disable"
	 * button.
	 */
	public void setValuesinForm(ActionForm form, HttpServletRequest request) throws Exception {
        Criteria serverCrit = null;
		// Service id 1 is the fallback when no TelephonyServer row exists. Host, user, password
		// and link then stay null.
		Long serviceID = new Long(1);
		String hostName = null;
		String userName = null;
		String passWord = null;
		String jtapiLink = null;
		// With a null criteria the fetch is not filtered by id, and getFirstValue then takes the
		// first TelephonyServer row.
		DataObject serverDo = ResourcesUtil.getInstance().getPersistenceRemote().get("TelephonyServer", serverCrit);
        if(serverDo.containsTable("TelephonyServer")){
			serviceID =  (Long) serverDo.getFirstValue("TelephonyServer", "SERVICEID");
			hostName =  (String) serverDo.getFirstValue("TelephonyServer", "HOSTNAME");
			userName =  (String) serverDo.getFirstValue("TelephonyServer", "USERNAME");
			passWord =  (String) serverDo.getFirstValue("TelephonyServer", "USERPWD");
			jtapiLink = (String) serverDo.getFirstValue("TelephonyServer", "TLINK");
			request.setAttribute("editTelephony","true");
		}
		Criteria serviceCrit = new Criteria(new Column("TelephonyService", "SERVICEID"), serviceID, QueryConstants.EQUAL);
        DataObject serviceDO = ResourcesUtil.getInstance().getPersistenceRemote().get("TelephonyService", serviceCrit);
		// The chosen service row must have PORT and ENABLESERVICE set: port is dereferenced and
		// isEnabled is unboxed below.
		Long port = (Long) serviceDO.getFirstValue("TelephonyService", "PORT");
		Boolean isEnabled = (Boolean) serviceDO.getFirstValue("TelephonyService", "ENABLESERVICE");
		System.out.println("isEnabled:::"+isEnabled);
		if(isEnabled){
			request.setAttribute("subValue","Disable");
		}
		else{
			request.setAttribute("subValue","Enable");
		}
		TelephonyDefForm teleForm = (TelephonyDefForm) form;
		teleForm.setTelephonyServiceID(serviceID.toString());
		teleForm.setTelephonyHost(hostName);
		teleForm.setUserName(userName);
		teleForm.setUserPwd(passWord);
		teleForm.setTelephonyPort(port.toString());
		teleForm.setJtapiLink(jtapiLink);
		try {
            // Maps every service's id to its name and exposes the result as teleServiceArrayList
            // for the service selector. A DataAccessException here is only logged, so the page
            // still renders.
            Hashtable serviceNames = DBUtilities.getInstance().getKeyValueListAsHashtable("TelephonyService", null, "SERVICEID", "SERVICENAME");
            logger.log(Level.INFO, "Printing serviceNames :: "+serviceNames);
            ServiceDeskUtil.getInstance().getAsArrayList(serviceNames, request, "teleServiceArrayList");
        } catch (DataAccessException dae) {
            logger.log(Level.INFO, "Exception while fetching Telephony services :"+dae);
        }
		try {
			// The one-entry table maps the stored T-link to itself, so the link selector shows the
			// current link before any getTLink refresh. Hashtable rejects a null key, so with no
			// stored link put throws NullPointerException and the catch below logs it.
			Hashtable links = new Hashtable();
            links.put(jtapiLink,jtapiLink);
            logger.log(Level.INFO, "Printing jtapi Links  :: " + links);
            ServiceDeskUtil.getInstance().getAsArrayList(links, request, "jtapiLinkArrayList");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching JTAPI Links :"+e);
        }
	}
      /**
       * Loads the TelephonyService row for serviceId, sets its PORT and writes it back. It returns
       * the SERVICEID read from the updated object, or null when update returns null. The caller
       * uses the returned id to link the TelephonyServer row.
       */
      private Long applyPortDetails(Long serviceId, Long port) throws Exception {
        logger.entering("Configure Telephony Action", "applyPortDetails", new Object[]{serviceId, port});
        Criteria serviceCrit = new Criteria(new Column("TelephonyService", "SERVICEID"), serviceId, QueryConstants.EQUAL);
        DataObject editPortDetDO = ResourcesUtil.getInstance().getPersistenceRemote().get("TelephonyService", serviceCrit);
        logger.log(Level.FINEST, "The port details before modification is {0}", editPortDetDO);
        editPortDetDO.set("TelephonyService", "PORT", port);
        DataObject updatedPortInfo = ResourcesUtil.getInstance().getPersistenceRemote().update(editPortDetDO);
        logger.log(Level.FINEST, "The port details after modification is {0}", updatedPortInfo);
        Long serviceID = null;
        if(updatedPortInfo != null){
            serviceID = (Long) updatedPortInfo.getFirstValue("TelephonyService", "SERVICEID");
        }
        logger.exiting("Configure Telephony Action", "applyPortDetails", serviceID);
        return serviceID;
    }
      /**
       * Fetches the TelephonyService rows whose SERVICEID equals serviceId, using a Row with only
       * that column set as the match. Callers read SERVICENAME from the result.
       */
      private DataObject getPortDetails(Long serviceId) throws Exception {
        logger.entering("ConfigureIncomingEmailAction", "getPortDetails", serviceId);
        Row portRow = new Row("TelephonyService");
        portRow.set("SERVICEID", serviceId);
        DataObject portDetDO  = ResourcesUtil.getInstance().getPersistenceRemote().get("TelephonyService", portRow);
        logger.exiting("ConfigureTelephonyAction", "getPortDetails", portDetDO);
        return portDetDO;
    }

    /**
     * Saves the port first and then builds a new TelephonyServer row keyed by the id that came
     * back. It runs inside the caller's user transaction. Non-numeric service id or port text
     * throws NumberFormatException before anything is written.
     */
    private DataObject addTelephonyDetails(ActionForm form) throws Exception {
          logger.entering("Configure Telephony Server Action", "addTelephonyDetails", form);
        TelephonyDefForm teleForm = (TelephonyDefForm) form;
        String telephonyServiceID = teleForm.getTelephonyServiceID();
        String telephonyHost = teleForm.getTelephonyHost();
        logger.log(Level.FINEST, "telephonyHost form component in addTelephonyDetails is {0} ",telephonyHost);
        String userName = teleForm.getUserName();
        logger.log(Level.FINEST, "userName form component in addTelephonyDetails is {0} ",userName);
        String userPwd = teleForm.getUserPwd();
        // Only the arrival of the password is logged, not its value.
        logger.log(Level.FINEST, "userPwd form component in addTelephonyDetails received");
        String telephonyPort = teleForm.getTelephonyPort();
        logger.log(Level.FINEST, "telephonyPort form component in addTelephonyDetails is {0} ",telephonyPort);
        String jtapiLink = teleForm.getJtapiLink();
        logger.log(Level.FINEST, "jtapiLink form component in addTelephonyDetails is {0} ",jtapiLink);
        // For example, service id "2" and port "5038" set PORT 5038 on TelephonyService row 2, and
        // the returned 2 becomes the SERVICEID of the new server row.
        Long teleServerID = applyPortDetails(new Long(telephonyServiceID), new Long(telephonyPort));
       logger.log(Level.FINEST, "The teleServerID is {0}", teleServerID);
        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row r_tele = new Row("TelephonyServer");
        r_tele.set("HOSTNAME", telephonyHost);
        r_tele.set("USERNAME", userName);
        r_tele.set("USERPWD", userPwd);
        r_tele.set("SERVICEID", teleServerID);
        r_tele.set("TLINK", jtapiLink);
        dobj1.addRow(r_tele);
        DataObject addteleDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
        logger.exiting("ConfigureTelephonyAction", "addTelephonyDetails", addteleDO);
        return addteleDO;
    }

    /**
     * After the port update, one of three cases applies. It edits the existing TelephonyServer row
     * for this service, replaces the stored server row when it belongs to another service, or
     * builds a new row when no id came back. It then saves and tries to register and enable the
     * service. It returns true when the save returned a DataObject.
     */
    private boolean updateTelephonyDetails(ActionForm form,HttpServletRequest request) throws Exception {
     logger.entering("ConfigureTelephonyAction", "updateTelephonyDetails", form);
        TelephonyDefForm teleForm = (TelephonyDefForm) form;
        String telephonyServiceID = teleForm.getTelephonyServiceID();
        String telephonyHost = teleForm.getTelephonyHost();
        logger.log(Level.INFO, "telephonyHost form component in addTelephonyDetails is {0} ",telephonyHost);
        String userName = teleForm.getUserName();
        logger.log(Level.INFO, "userName form component in addTelephonyDetails is {0} ",userName);
        String userPwd = teleForm.getUserPwd();
        logger.log(Level.INFO, "userPwd form component in addTelephonyDetails received");
        String telephonyPort = teleForm.getTelephonyPort();
        logger.log(Level.INFO, "telephonyPort form component in addTelephonyDetails is {0} ",telephonyPort);
        String jtapiLink = teleForm.getJtapiLink();
        logger.log(Level.FINEST, "jtapiLink form component in addTelephonyDetails is {0} ",jtapiLink);
        DataObject editTelephonyDO = null;
		Long teleServerID =applyPortDetails(new Long(telephonyServiceID), new Long(telephonyPort));	
        logger.log(Level.INFO, "The teleServerID is {0}", teleServerID);
		boolean isUpdated = false;
	    // The branch is taken whenever applyPortDetails returned an id.
	    if (teleServerID != null && !teleServerID.equals("")) {
            Criteria serviceCrit = new Criteria(new Column("TelephonyServer", "SERVICEID"), teleServerID, QueryConstants.EQUAL);
            editTelephonyDO = ResourcesUtil.getInstance().getPersistenceRemote().get("TelephonyServer", serviceCrit);
            logger.log(Level.FINEST, "The Telephony details before updation is {0}", editTelephonyDO);
            if(editTelephonyDO.containsTable("TelephonyServer")){
                editTelephonyDO.set("TelephonyServer", "HOSTNAME", telephonyHost);		
                editTelephonyDO.set("TelephonyServer", "USERNAME", userName);
                editTelephonyDO.set("TelephonyServer", "USERPWD", userPwd);
                editTelephonyDO.set("TelephonyServer", "TLINK", jtapiLink);
			}
			else {
				Criteria cr = null;
                DataObject delDo = ResourcesUtil.getInstance().getPersistenceRemote().get("TelephonyServer", cr);
                Row delRow = delDo.getRow("TelephonyServer");
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delRow);
                editTelephonyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row r_tel = new Row("TelephonyServer");
                r_tel.set("HOSTNAME", telephonyHost);
                r_tel.set("USERNAME", userName);
                r_tel.set("USERPWD", userPwd);                
                r_tel.set("TLINK", jtapiLink);                
                r_tel.set("SERVICEID", teleServerID);                
                editTelephonyDO.addRow(r_tel);
			}
        } else {
            logger.log(Level.FINEST, "The Telephony Server details is not present in DB. Hence creating a new Row");
            editTelephonyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row r_org = new Row("TelephonyServer");
            r_org.set("HOSTNAME", telephonyHost);
            r_org.set("USERNAME", userName);
            r_org.set("USERPWD", userPwd);
            r_org.set("TLINK", jtapiLink);
            r_org.set("SERVICEID", new Long(telephonyServiceID));
            editTelephonyDO.addRow(r_org);
        }
		// The same update call saves both cases: the edited columns of a fetched row, and a
		// DataObject holding a newly built row.
		DataObject updatedDO1 = ResourcesUtil.getInstance().getPersistenceRemote().update(editTelephonyDO);
        logger.log(Level.FINEST, "The Telephony Server details after updation is {0}", updatedDO1);
		if (updatedDO1 != null) {
			// The form's service id is refreshed from the saved row, so the page reflects the id
			// that was actually stored.
			teleForm.setTelephonyServiceID(((Long) updatedDO1.getFirstValue("TelephonyServer", "SERVICEID")).toString());
			isUpdated = true;
		} else {
			isUpdated = false;
		}
		// A registration failure only adds a request message and never changes the returned value.
		// The name lookup uses teleServerID, and the ENABLESERVICE update uses the saved row's
		// SERVICEID.
		try {
			Boolean register = false;
			Long serviceId = (Long) updatedDO1.getFirstValue("TelephonyServer", "SERVICEID");
			DataObject teleDO = getPortDetails(teleServerID);
			String teleService = (String) teleDO.getFirstValue("TelephonyService", "SERVICENAME");
			if("Asterisk".equals(teleService)){
				register = RegisterForAsterisk();
			}
			else if("Avaya".equals(teleService)){
				register = RegisterForAvaya();
			}
			if (register) {
				Criteria cr1 = new Criteria(new Column("TelephonyService", "SERVICEID"), new Long(serviceId.longValue()), QueryConstants.EQUAL);
				DBUtilities.getInstance().updateColumnStatus("TelephonyService", "ENABLESERVICE",Boolean.TRUE,cr1);
			} else {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.enable.error"), true);
			}
		} catch (Exception e) {
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.telephony.enable.error"), true);
			logger.log(Level.INFO, " Exception while Registering For Telephony : ", e);
		}
		logger.exiting("ConfigureTelephonyAction", "updateTelephonyDetails", new Boolean(isUpdated));
        return isUpdated;
    }
	/**
	 * Inner-joins TelephonyService with TelephonyServer on SERVICEID for the named service and
	 * returns keys serviceName, login, password, hostName and port. The table is empty when
	 * nothing matches. Any exception is printed and swallowed, leaving only the keys put before
	 * it; Hashtable.put throws on a null column value, so one null column stops the filling there.
	 */
	private Hashtable getLoginDetails(String serviceName) throws Exception {
		Hashtable loginDetails = new Hashtable();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TelephonyService"));
                
                Join j = new Join("TelephonyService","TelephonyServer",new String[]{"SERVICEID"},new String[]{"SERVICEID"},Join.INNER_JOIN);
                sq.addJoin(j);
                Criteria crit = new Criteria(new Column("TelephonyService", "SERVICENAME"), serviceName, QueryConstants.EQUAL);
                sq.setCriteria(crit);
                sq.addSelectColumn(new Column("TelephonyService", "*"));
                sq.addSelectColumn(new Column("TelephonyServer", "*"));
                DataObject doObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                String userName = "";
                String userPwd = "";
                String tLink = "";
				String hostName = "";
				Long port = null;
                if( doObj != null ) {
                    if(doObj.containsTable("TelephonyServer"))
                    {
                        Row r_Row = doObj.getRow("TelephonyServer");
                        userName = (String)r_Row.get("USERNAME");
                        userPwd = (String)r_Row.get("USERPWD");
                        tLink = (String)r_Row.get("TLINK");
                        hostName = (String)r_Row.get("HOSTNAME");
                        // The "serviceName" key carries the stored T-link, not the service's name.
                        loginDetails.put("serviceName",tLink);
                        loginDetails.put("login",userName);
                        loginDetails.put("password",userPwd);
						loginDetails.put("hostName",hostName);
                     }
					 if(doObj.containsTable("TelephonyService"))
					 {
					 	Row sr_Row = doObj.getRow("TelephonyService");
					 	port = (Long) sr_Row.get("PORT");
						// The port is added as a string and only when the column holds a value;
						// for example 450 becomes "450".
						if(port!=null){
							loginDetails.put("port",port.toString());
						}
					 }
				 }
            }
        catch (Exception e) {
            e.printStackTrace();
        }
         return loginDetails;
    }
    /**
     * Uses the same join as getLoginDetails to build "host=port" for the named service; host "pbx"
     * and port 450 give "pbx=450". It returns null when no port is found or the query throws.
     * Because hostName starts as an empty string, a missing server row with a known port gives
     * "=450".
     */
    private String getOldConnectionString(String serviceName) throws Exception {
		String oldConnString = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("TelephonyService"));
                
                Join j = new Join("TelephonyService","TelephonyServer",new String[]{"SERVICEID"},new String[]{"SERVICEID"},Join.INNER_JOIN);
                sq.addJoin(j);
                Criteria crit = new Criteria(new Column("TelephonyService", "SERVICENAME"), serviceName, QueryConstants.EQUAL);
                sq.setCriteria(crit);
                sq.addSelectColumn(new Column("TelephonyService", "*"));
                sq.addSelectColumn(new Column("TelephonyServer", "*"));
                DataObject doObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                String hostName = "";
				Long port = null;
				String tLink = "";
                if( doObj != null ) {
                    if(doObj.containsTable("TelephonyServer"))
                    {
                        Row r_Row = doObj.getRow("TelephonyServer");
                        hostName = (String)r_Row.get("HOSTNAME");
                     }
					 if(doObj.containsTable("TelephonyService"))
					 {
					 	Row r_Row = doObj.getRow("TelephonyService");
					 	port = (Long) r_Row.get("PORT");
					 }
					 if((hostName != null) && (port != null)){
							oldConnString = hostName + "=" + port.toString();
					 }
				 }
            }
        catch (Exception e) {
            e.printStackTrace();
        }
         return oldConnString;
    }
}
