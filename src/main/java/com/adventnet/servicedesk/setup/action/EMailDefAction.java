/*
 * Runs the admin mail-server settings screen. execute checks the SDAdmin permission, then sends
 * each request to one of these: show the settings, add or edit the incoming or outgoing server, or
 * answer a port lookup for an email type. Saves run inside one user transaction. addMailDetails or
 * updateMailDetails writes the MailPortDetails, IncomingMailServer or OutgoingMailServer rows,
 * plus SMTPAuthLoginInfo and PasswordInfo rows when authentication is requested.
 * mailFetchingSettings and setMailDetails store key/value pairs in GlobalConfig. After an incoming
 * save, checkConnection tests the mailbox and the outcome goes to the system log, and setForEmail
 * reloads the EMailDefForm from the database before each page forward.
 */
package com.adventnet.servicedesk.setup.action;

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
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The fields below are shared by every method of this action. The two utility singletons are
 * fetched once in the constructor, and every database, transaction and message-bundle call goes
 * through them.
 */
public class EMailDefAction extends Action
{
    private static Logger logger = Logger.getLogger(EMailDefAction.class.getName());

    /**
     * Table-name list passed to the persistence get calls in setForEmail and updateMailDetails. It
     * holds only IncomingMailServer.
     */
    List<String> incomingTables = new ArrayList<String>();
    /**
     * Starts with OutgoingMailServer only. updateMailDetails appends SMTPAuthLoginInfo and
     * PasswordInfo when SMTP authentication is required. Those additions stay on this instance for
     * later requests.
     */
    List<String> outgoingTables = new ArrayList<String>();
    /**
     * Gives access to persistence, the user transaction and resource bundles. It stays null if
     * getInstance throws in the constructor, and then any later call through it throws
     * NullPointerException.
     */
    ResourcesUtil rUtil = null;
    ServiceDeskUtil sDeskUtil = null;

    public EMailDefAction()
    {
        this.incomingTables.add("IncomingMailServer");
        this.outgoingTables.add("OutgoingMailServer");
        // A failure here is only logged at INFO. The action is still constructed, so the problem
        // shows up later as a NullPointerException in execute or a helper.
        try
        {
            this.rUtil = ResourcesUtil.getInstance();
            this.sDeskUtil = ServiceDeskUtil.getInstance();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting resourceutil or servicedeskutil instance  " + e);
        }
    }

    /**
     * Reads the form flags and request parameters, then takes exactly one path: show, add, edit,
     * incoming port lookup, outgoing port lookup, or plain display. Each path either forwards to a
     * page or writes a bare port number to the response.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
    	// The permission check comes before the form is read, so users without SDAdmin never reach
    	// any branch that writes settings.
    	if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin")) {
    		return mapping.findForward("AuthError");
    	}
        logger.log(Level.INFO, "Inside EMailDefAction........ ");
        request.setAttribute("tabName", rUtil.getResourceBundle(request).getString("sdp.header.admin"));
        EMailDefForm eMailForm = (EMailDefForm) form;
        request.setAttribute("task", "email");
        String incomingEmailType = eMailForm.getIncomingEmailType();
        logger.log(Level.FINEST, "incomingEmailType form component in execute method is {0}", incomingEmailType);
        String outgoingEmailType = eMailForm.getOutgoingEmailType();
        logger.log(Level.FINEST, "outgoingEmailType form component in execute method is {0}", outgoingEmailType);
        String addEmailSetting = eMailForm.getAddEmailSetting();
        logger.log(Level.FINEST, "addEmailSetting form component in execute method is {0}", addEmailSetting);
        String mailConfig = eMailForm.getMailConfig();
        logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);
        String editEmailSetting = eMailForm.getEditEmailSetting();
        logger.log(Level.FINEST, "editEmailSetting form component in execute method is {0}", editEmailSetting);
        // A form without mailConfig falls back to the mailType request parameter. The local
        // variable keeps this raw value, which may still be null, and the later incoming/outgoing
        // checks in execute compare this local value.
        if (mailConfig == null) {
            mailConfig = request.getParameter("mailType");
        }
        // The form copy is normalized to exactly "incoming" or "outgoing". Any value other than
        // "outgoing", including null, becomes "incoming". addMailDetails and updateMailDetails
        // read this form value.
        if ("outgoing".equals(mailConfig)) {
            eMailForm.setMailConfig("outgoing");
        }
        else{
            eMailForm.setMailConfig("incoming");
        }

        String action = request.getParameter("action");
        logger.log(Level.FINE,"Action is {0}", action);
        // The email-type parameters arrive URL-encoded, for example "POP%203" decodes to "POP 3".
        // They are decoded as UTF-8 before being compared with the EMAILTYPE column in getPort.
        String inEmailType = request.getParameter("inEmailType");
        if (inEmailType != null) {
            inEmailType = URLDecoder.decode(inEmailType,"UTF-8");
        }
        String otEmailType = request.getParameter("otEmailType");
        if (otEmailType != null) {
            otEmailType = URLDecoder.decode(otEmailType,"UTF-8");
        }
        System.out.println("in is " + inEmailType + "out is " + otEmailType);
        // The branches are tested in a fixed order: action=showEmail wins over the add flag, add
        // over edit, and both form flags over the two port-lookup parameters. A request carrying
        // several of these takes only the first that matches.
        if ("showEmail".equals(action)) {
            setForEmail(request, form);
            return mapping.findForward("emailPage");
        }
        else if (addEmailSetting != null)
        {
            // type starts at 1 and becomes 2 only on a confirmed success. cause starts at "Not
            // Defined" and is replaced by a message when a step fails. Both values end up in the
            // populateSystemLog call.
            int type = 1;
            String cause = "Not Defined";
            String errorType = "Success";
            // The add flag is cleared on the form before any work, so the form passed on to the
            // emailContent page no longer carries it.
            eMailForm.setAddEmailSetting(null);
            DataObject addOrgDO = null;
            StringBuilder incomingErrMsg = new StringBuilder();
            StringBuilder outgoingErrMsg = new StringBuilder();

            try
            {
                // The port updates, the server rows and the GlobalConfig writes from
                // addMailDetails and mailFetchingSettings all commit together. Any exception lands
                // in one of the catches below, which roll back.
                rUtil.getUserTransaction().begin();
                addOrgDO = addMailDetails(form, incomingErrMsg, outgoingErrMsg);
                mailFetchingSettings(form);
                rUtil.getUserTransaction().commit();
            }
            catch (DataAccessException dae)
            {
                // A DataAccessException is turned into a user message. AdminUtil.handleException
                // gets the database error code together with texts keyed ER_NO_REFERENCED_ROW,
                // ER_BAD_NULL_ERROR and Default_Message.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server Details.");
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.save.failure.noreference");
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_REFERENCED_ROW", cause);
                ht.put("ER_BAD_NULL_ERROR", rUtil.getResourceBundle(request).getString("sdp.admin.email.save.failure.nullvalue"));
                ht.put("Default_Message", rUtil.getResourceBundle(request).getString("sdp.admin.email.save.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while adding the mail server details ", dae);
                errorType = "Exception";
            }
            catch (Exception e)
            {
                // Any other failure gets the default save-failure text as both the logged cause
                // and the on-screen failure message.
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.save.failure.defaulterror");
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add Mail Server details.");
                ServiceDeskUtil.addFailureMessage(request, cause, true);
                logger.log(Level.SEVERE, " Exception while adding the mail server details : " + e);
                errorType = "Exception";
            }
            // addOrgDO is set only when addMailDetails returned, so a failure inside
            // addMailDetails skips the connection check and the system-log entry. The page is
            // still re-rendered below.
            if (addOrgDO != null)
            {
                try
                {
                    // The generated SERVERID is copied back onto the form. Only the table that
                    // matches the current mode is read, so the other mode's ID on the form is left
                    // as it was.
                    if (addOrgDO.containsTable("IncomingMailServer") && "incoming".equals(mailConfig)) {
                        eMailForm.setIncomingServerID(((Integer)addOrgDO.getFirstValue("IncomingMailServer", "SERVERID")).toString());
                    }
                    if (addOrgDO.containsTable("OutgoingMailServer") && "outgoing".equals(mailConfig)) {
                        eMailForm.setOutgoingServerID(((Integer)addOrgDO.getFirstValue("OutgoingMailServer", "SERVERID")).toString());
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Exception while fetching the added mail details ", e);
                }
                request.setAttribute("editEmailForm", "true");
                if ("incoming".equals(mailConfig))
                {
                    // For incoming servers the saved settings are tested right away.
                    // checkConnection returns "errorType@cause", which is split apart below.
                    errorType = checkConnection(request, cause);
                    // The priority checkbox posts "on", which is stored in GlobalConfig as "true".
                    // A null value writes nothing because setMailDetails ignores null, so the
                    // stored value stays as it was. This write happens after the commit, outside
                    // the transaction.
                    String isEmailPriority = eMailForm.getEmailPriority();
                    if ("on".equals(isEmailPriority)) {
                        logger.log(Level.INFO, "email priority value isssss insideeee   {0}", isEmailPriority);
                        isEmailPriority = "true";
                    }
                    setMailDetails("MailFetching", "set_priority", isEmailPriority);
                    // The split restores the two parts joined by checkConnection. For example,
                    // "Success@Not Defined" gives errorType "Success" and cause "Not Defined".
                    String[] errNCause = errorType.split("@");
                    errorType = errNCause[0];
                    cause = errNCause[1];
                    if ("Success".equals(errorType)) {
                        type = 2;
                    }
                    else {
                        // On a failed connection test, the settings summary built by
                        // addMailDetails is replaced with the generic failure text, so the system
                        // log records the failure message instead of the settings.
                        incomingErrMsg = new StringBuilder();
                        incomingErrMsg.append(rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                    }
                    // The log entry carries the summary text, the cause and type 2 for a passed
                    // connection test or 1 otherwise. The final argument is 1 on the add path and
                    // 2 on the edit path.
                    this.sDeskUtil.populateSystemLog("Admin", "Mail Server Settings - Incoming", incomingErrMsg.toString(), cause, type, 1);
                }
                else if ("outgoing".equals(mailConfig))
                {
                    // Outgoing saves are not tested. addMailDetails fills outgoingErrMsg in
                    // outgoing mode, so it is empty only when that method threw before reaching
                    // its outgoing branch. In that case the failure text is logged with type 1.
                    type = 2;
                    if("".equals(outgoingErrMsg.toString())) {
                        outgoingErrMsg.append(rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                        type = 1;
                    }
                    ServiceDeskUtil.addSuccessMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.email.addmailsettings.success"));
                    this.sDeskUtil.populateSystemLog("Admin", "Mail Server Settings - Outgoing", outgoingErrMsg.toString(), cause, type, 1);
                }
            }
            // errorType is "Success" or "Exception". It reaches the page as a request attribute,
            // next to the messages added through ServiceDeskUtil.
            request.setAttribute("errorType", errorType);
            setForEmail(request, form);
            return mapping.findForward("emailContent");
        }
        else if (editEmailSetting != null) {
            StringBuilder incomingErrMsg = new StringBuilder();
            StringBuilder outgoingErrMsg = new StringBuilder();
            int type = 1;
            String errorType = "Success";
            String cause = "Not Defined";
            // Same flow as the add path, but it updates the existing rows identified by the server
            // IDs held on the form. It creates rows only when the form has no ID.
            eMailForm.setEditEmailSetting(null);
            try
            {
                // Unlike the add path, the connection test and the priority write run inside the
                // same try. A failure in either of them after the commit is also handled by the
                // catches below.
                rUtil.getUserTransaction().begin();
                boolean updated = updateMailDetails(form, incomingErrMsg, outgoingErrMsg);
                mailFetchingSettings(form);
                rUtil.getUserTransaction().commit();
                // updated is false when the update call returned null. In that case the
                // save-failure message is shown and the connection test is skipped.
                if (updated)
                {
                    request.setAttribute("editEmailForm", "true");
                    if ("incoming".equals(mailConfig))
                    {
                        // Incoming edits are tested in the same way as incoming adds. type becomes
                        // 2 only when the test returns "Success".
                        errorType = checkConnection(request, cause);
                        String isEmailPriority = eMailForm.getEmailPriority();
                        if ("on".equals(isEmailPriority)) {
                            isEmailPriority = "true";
                        }
                        setMailDetails("MailFetching", "set_priority", isEmailPriority);
                        String[] errNCause = errorType.split("@");
                        errorType = errNCause[0];
                        cause = errNCause[1];
                        if ("Success".equals(errorType)) {
                            type = 2;
                        }
                    }
                    else if ("outgoing".equals(mailConfig))
                    {
                        type = 2;
                        ServiceDeskUtil.addSuccessMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.email.savemailsettings.success"));
                    }
                }
                else
                {
                    cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.savemailsettings.failure");
                    request.setAttribute("editEmailForm", "true");
                    ServiceDeskUtil.addFailureMessage(request, cause, true);
                }
            }
            catch (ServiceDeskException sde) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.nodata");
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", cause);
                ht.put("Default_Message", rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the mail server details." + sde);
                request.setAttribute("editEmailForm", "true");
                errorType = "Exception";
            }
            catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.noreference");
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_REFERENCED_ROW", cause);
                ht.put("ER_BAD_NULL_ERROR", rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.nullvalue"));
                ht.put("Default_Message", rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the mail server details " + dae);
                request.setAttribute("editEmailForm", "true");
                errorType = "Exception";
            }
            catch (Exception e)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Mail Server details");
                // For unexpected exceptions the logged cause is the exception's own toString,
                // while the user sees the generic failure text.
                cause = e.toString();
                ServiceDeskUtil.addFailureMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while saving the mail server details : " + e);
                request.setAttribute("editEmailForm", "true");
                errorType = "Exception";
            }

            // The system log is written after the try/catch, so it is also written when the save
            // failed. An empty summary means updateMailDetails did not reach its branch; the
            // generic failure text is then logged with type 1.
            if ("incoming".equals(mailConfig))
            {
                //Log the message
                if("".equals(incomingErrMsg.toString()))
                {
                    incomingErrMsg.append(rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                    type = 1;
                }
                this.sDeskUtil.populateSystemLog("Admin", "Mail Server Settings - Incoming", incomingErrMsg.toString(), cause, type, 2);
            }
            else if ("outgoing".equals(mailConfig))
            {
                //Log the message
                if("".equals(outgoingErrMsg.toString()))
                {
                    outgoingErrMsg.append(rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure.defaulterror"));
                    type = 1;
                }
                this.sDeskUtil.populateSystemLog("Admin", "Mail Server Settings - Outgoing", outgoingErrMsg.toString(), cause, type, 2);
            }
            request.setAttribute("errorType", errorType);
            setForEmail(request, form);
            return mapping.findForward("emailContent");
        }
        else if (inEmailType != null) {
            System.out.println("In add mode");
            try {
                String value = null;
                // getPort reads the port and does not change it. Ports are only changed in
                // applyPortDetails during a save.
                Integer port = getPort(inEmailType);
                request.setAttribute("incomingPort", port);
                if (port != null) {
                    value = port.toString();
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while fetching the incoming port "+e);
                // The failure message is formatted with the form's incomingEmailType, not the
                // decoded request parameter used for the lookup.
                ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.email.fetchport.failure"),incomingEmailType), true);
            }
            // The response body has already been written and closed here, so the response carries
            // only the port text.
            return mapping.findForward(null);
        }
        else if (otEmailType != null)
        {
            // This mirrors the incoming lookup for the otEmailType parameter, with the same
            // plain-text "null" when no port exists.
            try {
                String value = null;
                Integer port = getPort(otEmailType);
                request.setAttribute("outgoingPort", port);
                if (port != null) {
                    value = port.toString();
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE,"Exception while fetching the outgoing port ", e);
                ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.admin.email.fetchport.failure"),outgoingEmailType), true);
            }
            return mapping.findForward(null);
        }
        else
        {
            // With no flag and no lookup parameter, the current settings are simply loaded and
            // shown.
            setForEmail(request,form);
            return mapping.findForward("emailContent");
        }
    }

    /**
     * Copies the stored server rows and GlobalConfig mail settings onto the form. Each value is
     * cast to the Java type that addMailDetails and updateMailDetails store, so a changed column
     * type would raise a ClassCastException that the catch reports as a failure message.
     */
    private void setForEmail(HttpServletRequest request, ActionForm form) throws Exception {
        EMailDefForm eMailForm = (EMailDefForm) form;
        Criteria c = null;
        DataObject incoming = null;
        DataObject outgoing = null;
        try {
            // A null Criteria loads every IncomingMailServer row. The getFirstValue calls below
            // then read only the first one.
            incoming = rUtil.getPersistenceRemote().get(this.incomingTables, c);
            SelectQuery sq = getOutgoingQuery();
            outgoing = rUtil.getPersistenceRemote().get(sq);
            // These GlobalConfig reads happen even when no server rows exist, so the auto-reply,
            // fetching and charset fields are filled on every display.
            String autoReplyEnable = this.sDeskUtil.getMailSettings("AutoReply", "ENABLED");
            eMailForm.setAutoReplyEnable(autoReplyEnable);
            String autoReplyFrequency = this.sDeskUtil.getMailSettings("AutoReply", "FREQUENCY");
            eMailForm.setAutoReplyFrequency(autoReplyFrequency);
            String autoReplyInterval = this.sDeskUtil.getMailSettings("AutoReply", "INTERVAL");
            eMailForm.setAutoReplyInterval(autoReplyInterval);
            String mailFetchingFrequency = this.sDeskUtil.getMailSettings("MailFetching", "FREQUENCY");
            eMailForm.setMailFetchingFrequency(mailFetchingFrequency);
            String mailFetchingEnable = this.sDeskUtil.getMailSettings("MailFetching", "ENABLED");
            eMailForm.setMailFetchingEnable(mailFetchingEnable);
            String mailFetchingInterval = this.sDeskUtil.getMailSettings("MailFetching", "INTERVAL");
            eMailForm.setMailFetchingInterval(mailFetchingInterval);
            String charSet = this.sDeskUtil.getMailSettings("EncodingType", "CharSet");
            eMailForm.setCharSet(charSet);

            // The stored "true" is mapped back to "on", the value the checkbox posts. Any other
            // stored value clears the box.
            String isEmailPriority = this.sDeskUtil.getMailSettings("MailFetching", "set_priority");
            if("true".equals(isEmailPriority))
            {
                eMailForm.setEmailPriority("on");
            }
            else
            {
                eMailForm.setEmailPriority(null);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching the mail details from DB ", e);
        }
        logger.log(Level.FINE, "Incoming details from DB are {0}", incoming);
        logger.log(Level.FINE, "Outgoing details from DB are {0}", outgoing);
        // Server details are copied only when at least one of the two data objects holds rows.
        // When both are empty, editEmailForm is not set and the page stays in add mode.
        if ((incoming != null && !incoming.isEmpty()) || (outgoing != null && !outgoing.isEmpty())) {
            try {
                System.out.println("Setting values");
                if (incoming.containsTable("IncomingMailServer"))
                {
                    eMailForm.setIncomingServerID(((Integer)incoming.getFirstValue("IncomingMailServer", "SERVERID")).toString());
                    eMailForm.setIncomingHost((String)incoming.getFirstValue("IncomingMailServer", "HOSTNAME"));
                    eMailForm.setUserName((String)incoming.getFirstValue("IncomingMailServer", "USERNAME"));
                    eMailForm.setUserPwd((String)incoming.getFirstValue("IncomingMailServer", "USERPWD"));
                    // MAILFETCHINTERVAL is stored as a Long and RETAINMAIL as a Boolean, which is
                    // why these casts and toString calls are used. A null column value raises
                    // NullPointerException, which the catch below reports.
                    eMailForm.setFetchInterval(((Long)incoming.getFirstValue("IncomingMailServer", "MAILFETCHINTERVAL")).toString());
                    eMailForm.setRetainMailOnServer(((Boolean)incoming.getFirstValue("IncomingMailServer", "RETAINMAIL")).toString());

                    // The server row holds only a PORTID. The email type and port number shown on
                    // the form come from the matching MailPortDetails row.
                    DataObject portDetDO = getPortDetails((Integer)incoming.getFirstValue("IncomingMailServer", "PORTID"));
                    eMailForm.setIncomingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                    eMailForm.setIncomingPort(((Integer) portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());

                    // The Boolean column becomes the checkbox convention again: "on" when true,
                    // null when false.
                    boolean isTLSenable = ((Boolean) incoming.getFirstValue("IncomingMailServer", "TLS_ENABLED")).booleanValue();
                    if (isTLSenable) {
                        eMailForm.setTlsenable("on");
                    }
                    else {
                        eMailForm.setTlsenable(null);
                    }
                }
                if (outgoing != null && outgoing.containsTable("OutgoingMailServer"))
                {
                    eMailForm.setOutgoingServerID(((Integer)outgoing.getFirstValue("OutgoingMailServer", "SERVERID")).toString());
                    eMailForm.setOutgoingHost((String)outgoing.getFirstValue("OutgoingMailServer", "HOSTNAME"));
                    eMailForm.setAltOutgoingHost((String)outgoing.getFirstValue("OutgoingMailServer", "ALTERNATEHOSTNAME"));

                    DataObject portDetDO = getPortDetails((Integer)outgoing.getFirstValue("OutgoingMailServer", "PORTID"));
                    eMailForm.setOutgoingEmailType((String)portDetDO.getFirstValue("MailPortDetails", "EMAILTYPE"));
                    eMailForm.setOutgoingPort(((Integer) portDetDO.getFirstValue("MailPortDetails", "PORT")).toString());

                    boolean isOutgoingTLSenable = ((Boolean) outgoing.getFirstValue("OutgoingMailServer", "TLS_ENABLED")).booleanValue();
                    if (isOutgoingTLSenable) {
                        eMailForm.setOutgoingTlsEnable("on");
                    }
                    else {
                        eMailForm.setOutgoingTlsEnable(null);
                    }
                    
                    // The send-as-technician flag lives in GlobalConfig, not in the server row,
                    // and is shown only when an outgoing server exists.
                    String sendAsTech = this.sDeskUtil.getMailSettings("MailSending", "sendAsTech");
                    if ("true".equals(sendAsTech))
                    {
                        eMailForm.setSendAsTech("on");
                    }
                    else
                    {
                        eMailForm.setSendAsTech(null);
                    }
                    
                }
                // SMTPAuthLoginInfo and PasswordInfo appear only when the left joins in
                // getOutgoingQuery matched a login row, so each is checked separately.
                if (outgoing != null && outgoing.containsTable("SMTPAuthLoginInfo"))
                {
                    eMailForm.setSmtpUserName((String)outgoing.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME"));
                }
                if (outgoing != null && outgoing.containsTable("PasswordInfo")) {
                    // The password is stored encoded and is decoded with Encoder.convertFromBase
                    // before being placed on the form.
                    String encPassword = (String) outgoing.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
                    eMailForm.setSmtpPassword(Encoder.convertFromBase(encPassword));
                }
                
                // requireAuthentication is set only to "true" here and never cleared. A form with
                // no auth flag keeps whatever value it already had.
                if (MailUtilities.getInstance().isSMTPAuthRequired())
                {
                    eMailForm.setRequireAuthentication("true");
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching and setting the incoming and outgoing mail details ", e);
                ServiceDeskUtil.addFailureMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.email.editmailsettings.failure"), true);
            }
            request.setAttribute("editEmailForm", "true");
        }
    }

    /**
     * Writes the given port into the MailPortDetails data selected by email type and returns that
     * record's PORTID. addMailDetails and updateMailDetails store this PORTID in the server row.
     */
    private Integer applyPortDetails(String emailType, Integer port) throws Exception
    {
        logger.entering("ConfigureIncomingEmailAction", "applyPortDetails", new Object[] { emailType, port });
        Criteria typeCrit = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), emailType, QueryConstants.EQUAL);

        // A get that finds no matching row would make the following set work on empty data. The
        // caller must pass an email type that exists in MailPortDetails.
        DataObject editPortDetDO = rUtil.getPersistenceRemote().get("MailPortDetails", typeCrit);
        logger.log(Level.FINEST, "The port details before modification is {0}", editPortDetDO);
        editPortDetDO.set("MailPortDetails", "PORT", port);
        DataObject updatedPortInfo = rUtil.getPersistenceRemote().update(editPortDetDO);
        logger.log(Level.FINEST, "The port details after modification is {0}", updatedPortInfo);
        Integer portID = null;
        // A null result from update leaves portID null. Callers then call intValue on it, which
        // throws NullPointerException inside their transaction.
        if (updatedPortInfo != null)
        {
            portID = (Integer) updatedPortInfo.getFirstValue("MailPortDetails", "PORTID");
        }
        logger.exiting("ConfigureIncomingEmailAction", "applyPortDetails", portID);
        return portID;
    }

    /**
     * Read-only counterpart of applyPortDetails. It returns the stored PORT for an email type, or
     * null when the get returns null.
     */
    private Integer getPort(String emailType) throws Exception
    {
        logger.entering("ConfigureIncomingEmailAction", "getPort", emailType);
        Criteria typeCrit = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), emailType, QueryConstants.EQUAL);

        DataObject editPortDetDO = rUtil.getPersistenceRemote().get("MailPortDetails", typeCrit);
        logger.log(Level.FINEST, "The port details is {0}", editPortDetDO);
        Integer port = null;
        if (editPortDetDO != null)
        {
            port = (Integer) editPortDetDO.getFirstValue("MailPortDetails", "PORT");
        }
        logger.exiting("ConfigureIncomingEmailAction", "getPort", port);
        return port;
    }

    /**
     * Looks up MailPortDetails by primary key. The Row carries only PORTID, which serves as the
     * match condition for the get.
     */
    private DataObject getPortDetails(Integer portID) throws Exception
    {
        logger.entering("ConfigureIncomingEmailAction", "getPortDetails", portID);
        Row portRow = new Row("MailPortDetails");
        portRow.set("PORTID", portID);
        DataObject portDetDO = rUtil.getPersistenceRemote().get("MailPortDetails", portRow);
        logger.exiting("ConfigureIncomingEmailAction", "getPortDetails", portDetDO);
        return portDetDO;
    }

    /**
     * Builds one DataObject holding the new server row for the current mode, plus login and
     * password rows when authentication is requested, and adds it in a single call. It also fills
     * the caller's summary builder and updates the port and GlobalConfig settings.
     */
    private DataObject addMailDetails(ActionForm form,StringBuilder incomigErrMsg, StringBuilder outgoingErrMsg)
            throws Exception
    {
        logger.entering("ConfigureIncomingEmailAction", "addMailDetails", form);

        EMailDefForm eMailForm = (EMailDefForm) form;
        String mailConfig = eMailForm.getMailConfig();
        logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);

        String incomingHost = eMailForm.getIncomingHost();
        logger.log(Level.FINEST, "incomingHost form component in addMailDetails is {0} ", incomingHost);
        String outgoingHost = eMailForm.getOutgoingHost();
        logger.log(Level.FINEST, "outgoingHost form component in addMailDetails is {0} ", outgoingHost);
        String userName = eMailForm.getUserName();
        logger.log(Level.FINEST, "userName form component in addMailDetails is {0} ", userName);
       
        String senderName = eMailForm.getSenderName();
        logger.log(Level.FINEST, "senderName form component in addMailDetails is {0} ", senderName);

        String userPwd = eMailForm.getUserPwd();

        String fromEmail = eMailForm.getFromEmail();
        logger.log(Level.FINEST, "fromEmail form component in addMailDetails is {0} ", fromEmail);

        String toEmail = eMailForm.getToEmail();
        logger.log(Level.FINEST, "toEmail form component in addMailDetails is {0} ", toEmail);

        String fetchInterval = eMailForm.getFetchInterval();
        logger.log(Level.FINEST, "fetchInterval form component in addMailDetails is {0} ", fetchInterval);
        // A checkbox-style "on" is replaced before use. The incoming branch parses this value with
        // new Long, so there it must otherwise be numeric text, and a null value throws
        // NullPointerException here.
        if (fetchInterval.equalsIgnoreCase("on")) {
            fetchInterval = "false";
        }

        String retainMailOnServer = eMailForm.getRetainMailOnServer();
        logger.log(Level.FINEST, "retainMailOnServer form component in addMailDetails is {0} ", retainMailOnServer);
        String incomingPort = eMailForm.getIncomingPort();
        logger.log(Level.FINEST, "incomingPort form component in addMailDetails is {0} ", incomingPort);
        String outgoingEmailType = eMailForm.getOutgoingEmailType();
        logger.log(Level.FINEST, "outgoingEmailType form component in addMailDetails is {0} ", outgoingEmailType);
        String outgoingPort = eMailForm.getOutgoingPort();
        logger.log(Level.FINEST, "outgoingPort form component in addMailDetails is {0} ", outgoingPort);
        String altOutgoingHost = eMailForm.getAltOutgoingHost();
        logger.log(Level.FINEST, "altOutgoingHost form component in addMailDetails is {0} ", altOutgoingHost);
        String incomingEmailType = eMailForm.getIncomingEmailType();
        logger.log(Level.FINEST, "incomingEmailType form component in addMailDetails is {0} ", incomingEmailType);
        String requireAuthentication = eMailForm.getRequireAuthentication();
        logger.log(Level.FINEST, "Outgoing mail requireAuthentication is {0} ", requireAuthentication);

        // Both port records are updated on every save, whichever mode is active. This means both
        // port fields must hold integer text, or new Integer throws NumberFormatException and the
        // transaction rolls back.
        Integer incomingPortID = applyPortDetails(incomingEmailType, new Integer(incomingPort));
        logger.log(Level.FINEST, "The incomingPortID is {0}", incomingPortID);
        Integer outgoingPortID = applyPortDetails(outgoingEmailType, new Integer(outgoingPort));
        logger.log(Level.FINEST, "The outgoingPortID is {0}", outgoingPortID);

        // Each checkbox yields a boolean for the row and an "Enabled"/"Disabled" word for the
        // summary text.
        String tlsEnable = eMailForm.getTlsenable();
        boolean isTLSenable = false;
        String tlsEnables = "Disabled";
        if ("on".equals(tlsEnable))
        {
            isTLSenable = true;
            tlsEnables  = "Enabled";
        }
        
        
        String sendAsTech = eMailForm.getSendAsTech();
        boolean sendAsTechb = false;
        if("on".equals(sendAsTech)){
        	sendAsTechb = true;
        }
        
        
        String outgoingTlsEnable = eMailForm.getOutgoingTlsEnable();
        boolean isOutgoingTLSenable = false;
        String outgoingTlsEnables = "Disabled";
        if ("on".equals(outgoingTlsEnable))
        {
            isOutgoingTLSenable = true;
            outgoingTlsEnables = "Enabled";
        }
        // An empty data object. Exactly one mode branch below adds rows to it; if mailConfig is
        // neither value, only the charset setting is written and an empty object is added.
        DataObject dobj1 = rUtil.getPersistenceRemote().constructDataObject();
        String submoduleMsg = "Mail Server Settings - Incoming";
        
        if ("incoming".equals(mailConfig))
        {
            // The summary's type and port come from fixed defaults chosen by the returned PORTID,
            // not from the form's port. For example, PORTID 3 gives "POP3S" and "Port - 995", and
            // any ID other than 2, 3 or 4 gives "POP" and 110.
            int port = 110;
            String emailType = "POP";
            if (incomingPortID.intValue() == 2) {
                port = 143;
                emailType = "IMAP";
            }
            else if (incomingPortID.intValue() == 3) {
                port = 995;
                emailType = "POP3S";
            }
            else if (incomingPortID.intValue() == 4) {
                port = 993;
                emailType = "IMAPS";
            }
            
            // The summary is HTML with br tags because it becomes the system-log description in
            // execute.
            incomigErrMsg.append("Incoming mail server settings infomation:<br/><br/>sever name/ IP address - "+incomingHost);
            incomigErrMsg.append("<br/>Username - "+userName);
            incomigErrMsg.append("<br/>Email type - "+emailType);
            incomigErrMsg.append("<br/>Port - "+port);
            incomigErrMsg.append("<br/>Mail fetching interval - "+fetchInterval);
            incomigErrMsg.append("<br/>Transport Layer Security - "+tlsEnables);
            
            // The row stores the form values directly. Only MAILFETCHINTERVAL and RETAINMAIL are
            // converted, to Long and Boolean, matching the casts used in setForEmail.
            Row r_org = new Row("IncomingMailServer");
            r_org.set("HOSTNAME", incomingHost);
            r_org.set("USERNAME", userName);
            r_org.set("USERPWD", userPwd);
            r_org.set("MAILFETCHINTERVAL", new Long(fetchInterval));
            r_org.set("RETAINMAIL", new Boolean(retainMailOnServer));
            r_org.set("PORTID", incomingPortID);
            r_org.set("TLS_ENABLED", isTLSenable);
            dobj1.addRow(r_org);
        }
        
        else if ("outgoing".equals(mailConfig))
        {
            // PORTID 5 maps to SMTPS with 465. Every other ID is summarized as SMTP with 25.
            int port = 25;
            String emailType = "SMTP";
            if (outgoingPortID.intValue() == 5) {
                port = 465;
                emailType = "SMTPS";
            }
            outgoingErrMsg.append("Outgoing mail server settings infomation: <br/>sever name/ IP address - "+outgoingHost);
            outgoingErrMsg.append("<br/>alternate server name/ IP address - "+altOutgoingHost);
            outgoingErrMsg.append("<br/>email type - "+emailType);
            outgoingErrMsg.append("<br/>port - "+port);
            outgoingErrMsg.append("<br/>mail fetching interval - "+fetchInterval);
            outgoingErrMsg.append("<br/>Transport Layer Security - "+outgoingTlsEnables);
            outgoingErrMsg.append("<br/>SendAsTechnician - " + (sendAsTechb ? "Enabled": "Disabled"));
            
            Row r_address = new Row("OutgoingMailServer");
            r_address.set("HOSTNAME", outgoingHost);
            r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
            r_address.set("PORTID", outgoingPortID);
            r_address.set("TLS_ENABLED", isOutgoingTLSenable);
            dobj1.addRow(r_address);
            // The send-as-technician flag is stored in GlobalConfig as "true" or "false" and joins
            // the surrounding transaction.
            setMailDetails("MailSending", "sendAsTech", (sendAsTechb ? "true" : "false"));
            // Any non-null requireAuthentication value turns authentication on. The password is
            // trimmed and encoded before being stored, and only the login name goes into the
            // summary.
            if (requireAuthentication != null)
            {
                String smtpUserName = eMailForm.getSmtpUserName();
                outgoingErrMsg.append("<br/>authentication username (smtp username) - "+smtpUserName);
                outgoingErrMsg.append("<br/>authentication password (smtp password)");
                logger.log(Level.INFO, "Outgoing mail smtpUserName is {0} ", smtpUserName);
                String smtpPassword = eMailForm.getSmtpPassword().trim();
                String encPassword = Encoder.convertToNewBase(smtpPassword);
                Row r_passWord = new Row("PasswordInfo");
                r_passWord.set("DOMAINPASSWORD", encPassword);
                Row r_login = new Row("SMTPAuthLoginInfo");
                // The login row takes the SERVERID and PASSWORDID values held by the new server
                // and password rows before they are stored. All four rows go to the database in
                // the single add call below.
                r_login.set("SERVERID", r_address.get("SERVERID"));
                r_login.set("LOGINNAME", smtpUserName);
                r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                dobj1.addRow(r_login);
                dobj1.addRow(r_passWord);
            }
            submoduleMsg = "Mail Server Settings - Outgoing";
            
        }
        // The charset is written in both modes. A null charset leaves the stored value as it was.
        String charSet = eMailForm.getCharSet();
        setMailDetails("EncodingType", "CharSet", charSet);
        
        DataObject addOrgDO = rUtil.getPersistenceRemote().add(dobj1);
        logger.exiting("ConfigureIncomingEmailAction", "addMailDetails", addOrgDO);
        // The authentication switch is set only after the add returned. The add path only ever
        // turns it on; it never turns it off.
        if (requireAuthentication != null) {
            MailUtilities.getInstance().setSMTPAuthentication(true);
        }
        return addOrgDO;
    }

    /**
     * Edits the server for the current mode, or creates it when the form carries no server ID. It
     * returns true when the persistence update returned data. It appends to the caller's summary
     * builder, and execute uses that text for the system log.
     */
    private boolean updateMailDetails(ActionForm form, StringBuilder incomigErrMsg, StringBuilder outgoingErrMsg) throws Exception
    {
        logger.entering("ConfigureIncomingEmailAction", "updateMailDetails", form);

        EMailDefForm eMailForm = (EMailDefForm) form;
        String mailConfig = eMailForm.getMailConfig();
        logger.log(Level.FINEST, "mailConfig form component in execute method is {0}", mailConfig);

        String incomingHost = eMailForm.getIncomingHost();
        logger.log(Level.FINEST, "incomingHost form component in updateMailDetails is {0} ", incomingHost);

        String outgoingHost = eMailForm.getOutgoingHost();
        logger.log(Level.FINEST, "outgoingHost form component in updateMailDetails is {0} ", outgoingHost);

        String userName = eMailForm.getUserName();
        logger.log(Level.FINEST, "userName form component in updateMailDetails is {0} ", userName);

        String userPwd = eMailForm.getUserPwd();

        String fetchInterval = eMailForm.getFetchInterval();
        logger.log(Level.FINEST, "fetchInterval form component in updateMailDetails is {0} ", fetchInterval);

        // Same rule as in addMailDetails: "on" is replaced before the value is parsed with new
        // Long in the incoming branch.
        if (fetchInterval.equalsIgnoreCase("on")) {
            fetchInterval = "false";
        }
        String retainMailOnServer = eMailForm.getRetainMailOnServer();
        logger.log(Level.FINEST, "retainMailOnServer form component in updateMailDetails is {0} ", retainMailOnServer);

        String incomingPort = eMailForm.getIncomingPort();
        logger.log(Level.FINEST, "incomingPort form component in updateMailDetails is {0} ", incomingPort);

        String outgoingEmailType = eMailForm.getOutgoingEmailType();
        logger.log(Level.FINEST, "outgoingEmailType form component in updateMailDetails is {0} ", outgoingEmailType);

        String outgoingPort = eMailForm.getOutgoingPort();
        logger.log(Level.FINEST, "outgoingPort form component in updateMailDetails is {0} ", outgoingPort);

        String altOutgoingHost = eMailForm.getAltOutgoingHost();
        logger.log(Level.FINEST, "altOutgoingHost form component in updateMailDetails is {0} ", altOutgoingHost);

        String incomingEmailType = eMailForm.getIncomingEmailType();
        logger.log(Level.FINEST, "incomingEmailType form component in updateMailDetails is {0} ", incomingEmailType);

        String incomingServerID = eMailForm.getIncomingServerID();
        logger.log(Level.FINEST, "The incomingServerID in updateMailDetails is {0}", incomingServerID);

        String outgoingServerID = eMailForm.getOutgoingServerID();
        logger.log(Level.FINEST, "The outgoingServerID in updateMailDetails is {0}", outgoingServerID);
        
        String requireAuthentication = eMailForm.getRequireAuthentication();
        logger.log(Level.FINEST, "The requireAuthentication in updateMailDetails is {0}", requireAuthentication);

        DataObject editEmailDO = null;
        DataObject editOutgoingDO = null;

        // As in the add path, both port records are rewritten on every edit, so both port fields
        // must parse as integers.
        Integer incomingPortID = applyPortDetails(incomingEmailType, new Integer(incomingPort));
        Integer outgoingPortID = applyPortDetails(outgoingEmailType, new Integer(outgoingPort));

        String tlsEnable = eMailForm.getTlsenable();
        boolean isTLSenable = false;
        String tlsEnables = "Disabled";
        if ("on".equals(tlsEnable)) {
            tlsEnables = "Enabled";
            isTLSenable = true;
        }
        
        String sendAsTech = eMailForm.getSendAsTech();
        boolean sendAsTechb = false;
        if("on".equals(sendAsTech)){
        	sendAsTechb = true;
        }

        String outgoingTlsEnable = eMailForm.getOutgoingTlsEnable();
        boolean isOutgoingTLSenable = false;
        String outgoingTlsEnables = "Disabled";
        if ("on".equals(outgoingTlsEnable))
        {
            isOutgoingTLSenable = true;
            outgoingTlsEnables  = "Enabled";
        }

        boolean isUpdated = false;

        // The summary mapping from PORTID to default type and port matches the one in
        // addMailDetails.
        if ("incoming".equals(mailConfig))
        {
            int port = 110;
            String emailType = "POP";
            if (incomingPortID.intValue() == 2) {
                port = 143;
                emailType = "IMAP";
            }
            else if(incomingPortID.intValue() == 3){
                port = 995;
                emailType = "POP3S";
            }
            else if (incomingPortID.intValue() == 4) {
                port = 993;
                emailType = "IMAPS";
            }
            
            incomigErrMsg.append("Incoming mail server settings infomation:<br/><br/>sever name/ IP address - "+incomingHost);
            incomigErrMsg.append("<br/>Username - "+userName);
            incomigErrMsg.append("<br/>Email type - "+emailType);
            incomigErrMsg.append("<br/>Port - "+port);
            incomigErrMsg.append("<br/>Mail fetching interval - "+fetchInterval);
            incomigErrMsg.append("<br/>Transport Layer Security - "+tlsEnables);
            
            // A non-empty server ID means the row already exists. It is fetched by primary key and
            // its columns are overwritten with the form values.
            if ((incomingServerID != null) && (!incomingServerID.equals("")))
            {
                Row incomingRow = new Row("IncomingMailServer");
                incomingRow.set("SERVERID", new Integer(incomingServerID));
                editEmailDO = rUtil.getPersistenceRemote().get(this.incomingTables, incomingRow);
                logger.log(Level.FINEST, "The incomingServer details before updation is {0}", editEmailDO);
                // If the ID matched no row, nothing is changed here and the update below sends the
                // fetched data back as it was.
                if (editEmailDO.containsTable("IncomingMailServer")) {
                    editEmailDO.set("IncomingMailServer", "HOSTNAME", incomingHost);
                    editEmailDO.set("IncomingMailServer", "USERNAME", userName);
                    editEmailDO.set("IncomingMailServer", "USERPWD", userPwd);
                    editEmailDO.set("IncomingMailServer", "PORTID", incomingPortID);
                    editEmailDO.set("IncomingMailServer", "MAILFETCHINTERVAL", new Long(fetchInterval));
                    editEmailDO.set("IncomingMailServer", "RETAINMAIL", new Boolean(retainMailOnServer));

                    editEmailDO.set("IncomingMailServer", "TLS_ENABLED", isTLSenable);
                }
            }
            else
            {
                // Without an ID a fresh row is built exactly as in addMailDetails. The summary
                // gets the word "added" appended, so the log shows that a row was created.
                logger.log(Level.FINEST, "The incomingServer details is not present in DB. Hence creating a new Row");
                editEmailDO = rUtil.getPersistenceRemote().constructDataObject();

                Row r_org = new Row("IncomingMailServer");
                r_org.set("HOSTNAME", incomingHost);
                r_org.set("USERNAME", userName);
                r_org.set("USERPWD", userPwd);
                r_org.set("MAILFETCHINTERVAL", new Long(fetchInterval));
                r_org.set("RETAINMAIL", new Boolean(retainMailOnServer));
                r_org.set("PORTID", incomingPortID);
                r_org.set("TLS_ENABLED", isTLSenable);

                editEmailDO.addRow(r_org);
                
                incomigErrMsg.append("added");
            }
            // Both the edited and the newly built data object go through update. A non-null result
            // is what counts as success for the incoming branch.
            DataObject updatedDO1 = rUtil.getPersistenceRemote().update(editEmailDO);
            logger.log(Level.FINEST, "The incomingServer details after updation is {0}", updatedDO1);
            // The stored SERVERID is written back to the form, so a newly created row is edited
            // instead of recreated on the next save.
            if (updatedDO1 != null)
            {
                eMailForm.setIncomingServerID(((Integer)updatedDO1.getFirstValue("IncomingMailServer", "SERVERID")).toString());
                isUpdated = true;
            }
        }
        else if ("outgoing".equals(mailConfig))
        {
            int port = 25;
            String emailType = "SMTP";
            if (outgoingPortID.intValue() == 5) {
                port = 465;
                emailType = "SMTPS";
            }
            outgoingErrMsg.append("<br/>Outgoing mail server settings infomation: <br/><br/>sever name/ IP address - "+outgoingHost);
            outgoingErrMsg.append("<br/>Alternate server name/ IP address - "+altOutgoingHost);
            outgoingErrMsg.append("<br/>Email type - "+emailType);
            outgoingErrMsg.append("<br/>Port - "+port);
            outgoingErrMsg.append("<br/>Transport Layer Security - "+outgoingTlsEnables);
            outgoingErrMsg.append("<br/>SendAsTechnician - " + (sendAsTechb ? "Enabled": "Disabled"));
            // The send-as-technician flag is saved before any outgoing row work, inside the
            // caller's transaction.
            setMailDetails("MailSending", "sendAsTech", (sendAsTechb ? "true" : "false"));
            
            if ((outgoingServerID != null) && (!outgoingServerID.equals("")))
            {
                Row outgoingRow = new Row("OutgoingMailServer");
                outgoingRow.set("SERVERID", new Integer(outgoingServerID));
                try
                {
                    // When authentication is already required, the auth table names are added to
                    // outgoingTables, at most once each. A failure of this check is only logged
                    // and does not stop the update.
                    boolean isAuthRequired = MailUtilities.getInstance().isSMTPAuthRequired();
                    if (isAuthRequired)
                    {
                        if (!this.outgoingTables.contains("SMTPAuthLoginInfo")) {
                            this.outgoingTables.add("SMTPAuthLoginInfo");
                        }
                        if (!this.outgoingTables.contains("PasswordInfo")) {
                            this.outgoingTables.add("PasswordInfo");
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Exception while fetching isSMTPAuth Required : ", e);
                }
                // getOutgoingQuery has no criteria, so editOutgoingDO holds the outgoing server
                // data together with any joined login and password rows. The set calls below write
                // into that fetched data.
                SelectQuery sq = getOutgoingQuery();
                editOutgoingDO = rUtil.getPersistenceRemote().get(sq);
                logger.log(Level.FINEST, "The outgoingServer details before updation is {0}", editOutgoingDO);
                if (editOutgoingDO.containsTable("OutgoingMailServer"))
                {
                    editOutgoingDO.set("OutgoingMailServer", "HOSTNAME", outgoingHost);
                    editOutgoingDO.set("OutgoingMailServer", "PORTID", outgoingPortID);
                    editOutgoingDO.set("OutgoingMailServer", "ALTERNATEHOSTNAME", altOutgoingHost);
                    editOutgoingDO.set("OutgoingMailServer", "TLS_ENABLED", isOutgoingTLSenable);
                }

                // The password is handled first: an existing PasswordInfo row gets the new encoded
                // value, otherwise a new row is added. The login step relies on that row being
                // present.
                if (requireAuthentication != null)
                {
                    String smtpUserName = eMailForm.getSmtpUserName().trim();
                    logger.log(Level.FINEST, "The smtpUserName in updateMailDetails is {0}", smtpUserName);
                    String smtpPassword = eMailForm.getSmtpPassword().trim();
                    String encPassword = Encoder.convertToNewBase(smtpPassword);
                    if (editOutgoingDO.containsTable("PasswordInfo")) {
                        editOutgoingDO.set("PasswordInfo", "DOMAINPASSWORD", encPassword);
                    }
                    else
                    {
                        Row r_passWord = new Row("PasswordInfo");
                        r_passWord.set("DOMAINPASSWORD", encPassword);
                        editOutgoingDO.addRow(r_passWord);
                    }
                    // An existing login row only gets its name changed. Its PASSWORDID already
                    // points at the joined password row.
                    if (editOutgoingDO.containsTable("SMTPAuthLoginInfo"))
                    {
                        outgoingErrMsg.append("<br/>Authentication username (smtp username) - "+smtpUserName);
                        editOutgoingDO.set("SMTPAuthLoginInfo", "LOGINNAME", smtpUserName);
                    }
                    else
                    {
                        outgoingErrMsg.append("<br/>Authentication username (smtp username) - "+smtpUserName);
                        outgoingErrMsg.append("<br/>Authentication password (smtp password)");
                        Row r_login = new Row("SMTPAuthLoginInfo");
                        r_login.set("SERVERID", new Integer(outgoingServerID));
                        r_login.set("LOGINNAME", smtpUserName);
                        // getFirstRow finds the PasswordInfo row updated or added just above, so
                        // the new login points at that password's PASSWORDID and at the server ID
                        // from the form.
                        Row r_passWord = editOutgoingDO.getFirstRow("PasswordInfo");
                        r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                        editOutgoingDO.addRow(r_login);
                    }
                }
            }
            else
            {
                // With no server ID the server, login and password rows are built and linked as in
                // addMailDetails, and then stored by the update below.
                logger.log(Level.FINEST, "The outgoingServer details not available in DB. Hence creating a new Row");
                editOutgoingDO = rUtil.getPersistenceRemote().constructDataObject();

                Row r_address = new Row("OutgoingMailServer");
                r_address.set("HOSTNAME", outgoingHost);
                r_address.set("ALTERNATEHOSTNAME", altOutgoingHost);
                r_address.set("PORTID", outgoingPortID);
                r_address.set("TLS_ENABLED", isOutgoingTLSenable);
                editOutgoingDO.addRow(r_address);

                if (requireAuthentication != null)
                {
                    String smtpUserName = eMailForm.getSmtpUserName();
                    outgoingErrMsg.append("<br/>Authentication username (smtp username) - "+smtpUserName);
                    outgoingErrMsg.append("<br/>Authentication password (smtp password)");
                    logger.log(Level.INFO, "Outgoing mail smtpUserName is {0} ", smtpUserName);
                    String smtpPassword = eMailForm.getSmtpPassword().trim();
                    String encPassword = Encoder.convertToNewBase(smtpPassword);
                    Row r_passWord = new Row("PasswordInfo");
                    r_passWord.set("DOMAINPASSWORD", encPassword);

                    Row r_login = new Row("SMTPAuthLoginInfo");
                    r_login.set("SERVERID", r_address.get("SERVERID"));
                    r_login.set("LOGINNAME", smtpUserName);
                    r_login.set("PASSWORDID", r_passWord.get("PASSWORDID"));
                    editOutgoingDO.addRow(r_login);

                    editOutgoingDO.addRow(r_passWord);
                }
            }
            
            // In edit mode the charset is saved only on the outgoing path. An incoming edit does
            // not change it.
            String charSet = eMailForm.getCharSet();
            setMailDetails("EncodingType", "CharSet", charSet);
            
            // One update call stores the server row and any changed or new login and password rows
            // together.
            DataObject updatedDO2 = rUtil.getPersistenceRemote().update(editOutgoingDO);
            logger.log(Level.FINEST, "The outgoingServer details after updation is {0}", updatedDO2);
            // Unlike the add path, the edit path also turns SMTP authentication off when the form
            // has no requireAuthentication value.
            if (requireAuthentication != null)
            {
                MailUtilities.getInstance().setSMTPAuthentication(true);
            }
            else
            {
                MailUtilities.getInstance().setSMTPAuthentication(false);
            }

            // The outgoing result depends only on updatedDO2: true when the update returned data,
            // false otherwise.
            isUpdated = false;
            if (updatedDO2 != null)
            {
                eMailForm.setOutgoingServerID(((Integer)updatedDO2.getFirstValue("OutgoingMailServer", "SERVERID")).toString());
                isUpdated = true;
            }
        }
        logger.exiting("ConfigureIncomingEmailAction", "updateMailDetails", new Boolean(isUpdated));
        return isUpdated;
    }

    /**
     * Runs MailUtilities.tryFolderConnection and turns its code into a request message and an
     * "errorType@cause" string. cause is a parameter, so the caller sees a new value only through
     * the returned string.
     */
    private String checkConnection(HttpServletRequest request, String cause)
        throws Exception
    {
        int conRes = MailUtilities.getInstance().tryFolderConnection();
        String errorType = "Success";
        // Code 1 is success. Each listed negative code selects a resource message, for example -31
        // gives "Exception@" followed by the authentication failure text. Any other code leaves
        // errorType "Success" with the caller's cause and adds no message.
        if (conRes != 1) {
            if (conRes == -10) {
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.saveandcheck.failure.settings");
                ServiceDeskUtil.addFailureMessage(request, cause, false);
                errorType = "Exception";//No I18N
            }
            else if (conRes == -20) {
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.saveandcheck.failure.mailbox");
                ServiceDeskUtil.addFailureMessage(request, cause, false);
                errorType = "Exception";//No I18N
            }
            else if (conRes == -30) {
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.saveandcheck.failure.mailbox");
                ServiceDeskUtil.addFailureMessage(request, cause, false);
                errorType = "Exception";//No I18N
            }
            else if (conRes == -31) {
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.saveandcheck.failure.authentication");
                ServiceDeskUtil.addFailureMessage(request, cause, false);
                errorType = "Exception";//No I18N
            }
            else if (conRes == -32) {
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
                ServiceDeskUtil.addFailureMessage(request, cause, false);
                errorType = "Exception";//No I18N
            }
            else if (conRes == -40) {
                cause = rUtil.getResourceBundle(request).getString("sdp.admin.email.saveandcheck.failure.cannotreadmailbox");
                ServiceDeskUtil.addFailureMessage(request, cause, false);
                errorType = "Exception";//No I18N
            }
        }else {
            request.setAttribute("tryConnection", "Connection Successful.");//No I18N
            ServiceDeskUtil.addSuccessMessage(request, rUtil.getResourceBundle(request).getString("sdp.admin.email.saveandcheck.success"));
            errorType = "Success";
        }
        // Joining with "@" lets one String carry both values back to execute. For example,
        // "Success@Not Defined" is the result for a passed test when the caller passed "Not
        // Defined".
        return errorType+"@"+cause;
    }

    /**
     * Builds a query for all outgoing servers with their optional SMTP login and password. It is
     * used for display in setForEmail and for editing in updateMailDetails.
     */
    private SelectQuery getOutgoingQuery() throws Exception
    {
        String tableName = "OutgoingMailServer";
        String tableName2 = "SMTPAuthLoginInfo";
        String tableName3 = "PasswordInfo";
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "SERVERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ALTERNATEHOSTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "PORTID"));
        sq.addSelectColumn(Column.getColumn(tableName, "TLS_ENABLED"));
        sq.addSelectColumn(Column.getColumn(tableName2, "SERVERID"));
        sq.addSelectColumn(Column.getColumn(tableName2, "LOGINNAME"));
        sq.addSelectColumn(Column.getColumn(tableName2, "PASSWORDID"));
        sq.addSelectColumn(Column.getColumn(tableName3, "PASSWORDID"));
        sq.addSelectColumn(Column.getColumn(tableName3, "DOMAINPASSWORD"));
        String[] baseColumns = { "SERVERID" };
        // LEFT JOIN keeps the server row even when no SMTPAuthLoginInfo row shares its SERVERID. A
        // server without authentication is still returned, just without login columns.
        Join j2 = new Join(tableName, tableName2, baseColumns, baseColumns, Join.LEFT_JOIN);
        sq.addJoin(j2);
        baseColumns = new String[]{ "PASSWORDID" };
        // The second LEFT JOIN goes from the login row to PasswordInfo on PASSWORDID, so a
        // password is returned only when a login row links to it.
        Join j3 = new Join(tableName2, tableName3, baseColumns, baseColumns, Join.LEFT_JOIN);
        sq.addJoin(j3);
        return sq;
    }

    /**
     * Copies the auto-reply and mail-fetching fields from the form into GlobalConfig. execute
     * calls it inside the save transaction after the server rows are written.
     */
    private void mailFetchingSettings(ActionForm form) throws Exception
    {
        EMailDefForm eMailForm = (EMailDefForm) form;

        String autoReplyEnable = eMailForm.getAutoReplyEnable();
        // Only the exact string "true" is stored as "true". null, "on" or any other text is stored
        // as "false".
        if ((autoReplyEnable != null) && ("true".equals(autoReplyEnable)))
        {
            autoReplyEnable = "true";
        }
        else
        {
            autoReplyEnable = "false";
        }
        logger.log(Level.INFO, "autoReplyEnable : {0}", autoReplyEnable);
        String autoReplyInterval = eMailForm.getAutoReplyInterval();
        logger.log(Level.INFO, "autoReplyInterval : {0}", autoReplyInterval);
        String autoReplyFrequency = eMailForm.getAutoReplyFrequency();
        logger.log(Level.INFO, "autoReplyFrequency : {0}", autoReplyFrequency);
        try
        {
            setMailDetails("AutoReply", "ENABLED", autoReplyEnable);
            setMailDetails("AutoReply", "INTERVAL", autoReplyInterval);
            setMailDetails("AutoReply", "FREQUENCY", autoReplyFrequency);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception while saving auto reply settings", e);
            // The exception is rethrown after logging, so execute's catch rolls back the whole
            // save instead of committing partial settings.
            throw e;
        }
        String mailFetchingEnable = eMailForm.getMailFetchingEnable();
        // The fetching flag follows the same rule: only "true" stays "true". The interval and
        // frequency are stored as given, and a null one is skipped by setMailDetails.
        if ((mailFetchingEnable != null) && ("true".equals(mailFetchingEnable)))
        {
            mailFetchingEnable = "true";
        }
        else
        {
            mailFetchingEnable = "false";
        }
        logger.log(Level.INFO, "mailFetchingEnable : {0}", mailFetchingEnable);
        String mailFetchingInterval = eMailForm.getMailFetchingInterval();
        logger.log(Level.INFO, "mailFetchingInterval : {0}", mailFetchingInterval);
        String mailFetchingFrequency = eMailForm.getMailFetchingFrequency();
        logger.log(Level.INFO, "mailFetchingFrequency : {0}", mailFetchingFrequency);
        try
        {
            setMailDetails("MailFetching", "ENABLED", mailFetchingEnable);
            setMailDetails("MailFetching", "INTERVAL", mailFetchingInterval);
            setMailDetails("MailFetching", "FREQUENCY", mailFetchingFrequency);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception while saving auto reply settings", e);
            throw e;
        }
    }

    /**
     * Inserts or updates one GlobalConfig value, identified by category and parameter. The Row
     * given to get acts as the lookup key. A null paramvalue writes nothing and keeps any stored
     * value.
     */
    private void setMailDetails(String category, String parameter, String paramvalue)
            throws Exception
    {
        Row r1 = new Row("GlobalConfig");
        r1.set("CATEGORY", category);
        r1.set("PARAMETER", parameter);
        DataObject serverDO = rUtil.getPersistenceRemote().get("GlobalConfig", r1);
        if (paramvalue != null)
        {
            // An empty result means the key is new, so a row is added. Otherwise PARAMVALUE is
            // overwritten on the fetched data and sent back with update.
            if (serverDO.isEmpty())
            {
                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", category);
                nameRow.set("PARAMETER", parameter);
                nameRow.set("PARAMVALUE", paramvalue);
                serverDO.addRow(nameRow);
                rUtil.getPersistenceRemote().add(serverDO);
            }
            else
            {
                serverDO.set("GlobalConfig", "PARAMVALUE", paramvalue);
                rUtil.getPersistenceRemote().update(serverDO);
            }
        }
    }
}
