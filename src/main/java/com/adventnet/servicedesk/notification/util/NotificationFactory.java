/*
 * Builds queries for the records that notifications describe, looks up whom to notify and at which
 * address, sends each mail over SMTP through the private send method, and records the mails that
 * went out. send reads the server, port, login and sender alias again for every mail, builds a
 * javax.mail session from them, and answers the Message-ID or null, which callers take as "not
 * sent". populateNotificationTable writes the notification with its description and one recipient
 * row per address, and linkToRequest ties a notification to a request. The shared instance is
 * created lazily, and the class keeps no per-call state in fields.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.form.NotifyForm;
import com.adventnet.servicedesk.security.Encoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

/**
 * Sends the notifications: mails go out over SMTP with the outgoing mail server settings
 * (OutgoingMailServer, MailPortDetails, SMTPAuthLoginInfo, OutgoingMailAliases), and each one sent
 * is recorded in Notification, NotificationToDescription, Notification_Recipients and, for a
 * request, Notify_WorkOrder.
 */
public class NotificationFactory {

    private static final Logger logger = Logger.getLogger(NotificationFactory.class.getName());

    private static NotificationFactory instance = null;

    /**
     * Synchronized on the class, so concurrent first calls still share one instance.
     */
    public static synchronized NotificationFactory getInstance() {
        if (instance == null) {
            instance = new NotificationFactory();
        }
        return instance;
    }

    public static String formateDate(Long time, String pattern) {
        // A null time gives "". A new formatter is made on every call, so no formatter is shared
        // between threads; the default time zone applies.
        return time == null ? "" : new SimpleDateFormat(pattern).format(new Date(time.longValue()));
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static Object first(DataObject dobj, String table, String column) throws Exception {
        // Answers null when the object is null or lacks the table, so a lookup on an empty result
        // needs no further checks.
        return dobj != null && dobj.containsTable(table) ? dobj.getFirstValue(table, column) : null;
    }

    /**
     * The query that reads the record a notification of the module is about. The third argument
     * is the account for "Product"; the other modules do not need it.
     */
    public SelectQuery getSelectQuery(String module, Object id, Long accountID) throws Exception {
        SelectQueryImpl sq;
        // "Product" filters by product and adds the account filter only when accountID is given.
        if ("Product".equals(module)) {
            sq = new SelectQueryImpl(new Table("Customer_Product"));
            sq.addSelectColumn(Column.getColumn("Customer_Product", "*"));
            Criteria crit = eq("Customer_Product", "PRODUCT_ID", id);
            sq.setCriteria(accountID == null ? crit : crit.and(eq("Customer_Product", "CUSTOMER_ID", accountID)));
        } else if ("Organization".equals(module)) {
            // "Organization" sets no criteria, so the query reads every organization row and id
            // plays no part.
            sq = new SelectQueryImpl(new Table("AaaOrganization"));
            sq.addSelectColumn(Column.getColumn("AaaOrganization", "*"));
        } else if ("ContactAddFields".equals(module) || "AutoAssociation".equals(module) || "ForgetPasswd".equals(module)) {
            sq = new SelectQueryImpl(new Table("AaaUser"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
            sq.setCriteria(eq("AaaUser", "USER_ID", Long.valueOf(id.toString())));
        } else {
            // Request, MoveRequest, JobSheet: the request with its state, account and product.
            sq = new SelectQueryImpl(new Table("WorkOrder"));
            String[] tables = {"WorkOrder", "WorkOrderStates", "WorkOrder_Account", "WorkOrder_Product"};
            for (int i = 0; i < tables.length; i++) {
                sq.addSelectColumn(Column.getColumn(tables[i], "*"));
                // WorkOrder is the base table, so only the other three are joined, each on
                // WORKORDERID; the left joins keep a request that lacks a state, account or
                // product row.
                if (i > 0) {
                    sq.addJoin(new Join("WorkOrder", tables[i], new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
                }
            }
            sq.setCriteria(eq("WorkOrder", "WORKORDERID", Long.valueOf(id.toString())));
        }
        return sq;
    }

    public SelectQuery getSelectQuery(String module, Object id) throws Exception {
        return getSelectQuery(module, id, null);
    }

    /**
     * Answers the same query as the three-argument form.
     */
    public SelectQuery getSelectQuery(String module, Object id, Long accountID, Long childID, boolean flag) throws Exception {
        return getSelectQuery(module, id, accountID);
    }

    /** The conversation (a mail thread entry of a request) with its request and the request's state. */
    public SelectQuery getQueryForConversationThread(Long conversationID, Long woID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Conversation"));
        String[] tables = {"Conversation", "WorkOrder", "WorkOrderStates"};
        for (String table : tables) {
            sq.addSelectColumn(Column.getColumn(table, "*"));
        }
        // Left joins keep the conversation row even when it has no matching request or state row.
        sq.addJoin(new Join("Conversation", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sq.setCriteria(eq("Conversation", "CONVERSATIONID", conversationID));
        return sq;
    }

    public String getTheRequestTitle(Long woID) throws Exception {
        // Answers null when no such request exists.
        return (String) first(DataAccess.get("WorkOrder", eq("WorkOrder", "WORKORDERID", woID)), "WorkOrder", "TITLE");
    }

    public boolean isForumMail(String title) {
        // A case-sensitive substring test: "Re: [Forum] x" gives true, "[forum] x" gives false.
        return title != null && title.indexOf("[Forum") >= 0;
    }

    /** The user to notify about the request: its requester, or its technician for technician notices. */
    public Long getUserIDFromWO(Long woID, String notifyTo, boolean isConversation) throws Exception {
        DataObject dobj = DataAccess.get(getSelectQuery("Request", woID));
        // A notifyTo containing TECH in any case gives the owner from WorkOrderStates, except
        // exactly "REQTECH". That exception is case-sensitive: "tech" and "reqtech" give the
        // owner, while "REQTECH" and null give the requester.
        if (notifyTo != null && notifyTo.toUpperCase().indexOf("TECH") >= 0 && !"REQTECH".equals(notifyTo)) {
            return (Long) first(dobj, "WorkOrderStates", "OWNERID");
        }
        return (Long) first(dobj, "WorkOrder", "REQUESTERID");
    }

    public Long getUserIDFromWO(Long woID, String notifyTo) throws Exception {
        return getUserIDFromWO(woID, notifyTo, false);
    }

    /** The e-mail address (mode "E-Mail") or mobile number (mode "SMS") of the user. */
    public String getNotifyToAddress(Long userID, String mode) throws Exception {
        // A null user gives a null address, which send treats as nothing to send.
        if (userID == null) {
            return null;
        }
        DataObject dobj = DataAccess.get(getSelectQuery("ContactAddFields", userID));
        // Any mode other than exactly "SMS" reads EMAILID; with several contact rows, only the
        // first is used.
        return (String) first(dobj, "AaaContactInfo", "SMS".equals(mode) ? "MOBILE" : "EMAILID");
    }

    /** The users of the escalation list, user id to address. */
    public Hashtable getUsersToNofity(Long escalateToID, String mode) throws Exception {
        Hashtable users = new Hashtable();
        DataObject dobj = DataAccess.get("EscalateToN", eq("EscalateToN", "ESCALATETOID", escalateToID));
        if (dobj.containsTable("EscalateToN")) {
            for (Iterator it = dobj.getRows("EscalateToN"); it.hasNext();) {
                Long userID = (Long) ((Row) it.next()).get("USERID");
                String address = getNotifyToAddress(userID, mode);
                // Users without an address are left out. Keys are user ids, so a user listed twice
                // appears once, and Hashtable iteration does not follow the list order.
                if (address != null) {
                    users.put(userID, address);
                }
            }
        }
        return users;
    }

    /** The CC addresses of the mails recorded on the request, comma separated. */
    public String getCCAddress(Long woID, Long departmentID, boolean isThreaded) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Notification_Recipients"));
        sq.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        sq.addJoin(new Join("Notification_Recipients", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        // Reaches CC rows of every notification linked to the request through Notify_WorkOrder.
        sq.setCriteria(eq("Notify_WorkOrder", "WORKORDERID", woID).and(eq("Notification_Recipients", "TO_CC_BCC", "CC")));
        DataObject dobj = DataAccess.get(sq);
        List mails = new ArrayList();
        if (dobj.containsTable("Notification_Recipients")) {
            for (Iterator it = dobj.getRows("Notification_Recipients"); it.hasNext();) {
                Object mail = ((Row) it.next()).get("RECIPIENT_EMAIL");
                // Drops repeats while keeping first-seen row order: rows "a", "b", "a" give "a,b".
                // Case differences count, so "A" and "a" both stay. With no rows the result is "".
                if (mail != null && !mails.contains(mail)) {
                    mails.add(mail);
                }
            }
        }
        return String.join(",", mails);
    }

    public String getCCAddress(Long woID, Long departmentID, boolean isThreaded, DataObject parentDO, DataObject childDO, Vector deptVect, DataObject groupDO) throws Exception {
        return getCCAddress(woID, departmentID, isThreaded);
    }

    public boolean checkNotifyEnabled(String notify, String mode, Long departmentID) throws Exception {
        // The key joins notify and mode with "_", e.g. "N" and "E-Mail" give "N_E-Mail", the same
        // type form the senders below build.
        return NotificationStringParser.getInstance().isNotificationEnabled(notify + "_" + mode, departmentID);
    }

    public boolean isSendAsTechEnabled() throws Exception {
        DataObject dobj = DataAccess.get("GlobalConfig", eq("GlobalConfig", "CATEGORY", "MailSending")
            .and(eq("GlobalConfig", "PARAMETER", "sendAsTech")));
        // True only when the MailSending/sendAsTech PARAMVALUE is exactly "true"; a missing row
        // gives false.
        return "true".equals(first(dobj, "GlobalConfig", "PARAMVALUE"));
    }

    /** The files of the user's upload folder that the separated list names. */
    public String[] getAttachmentArray(String userID, String fileAttachments, String separator) {
        // The separator is quoted, so "##scp##" splits literally rather than as a regex;
        // fileAttachments must be non-null, which both callers check first.
        String[] names = fileAttachments.split(java.util.regex.Pattern.quote(separator));
        List files = new ArrayList();
        for (String name : names) {
            if (name.trim().length() > 0) {
                java.nio.file.Path dir = getUploadDir(userID).toPath().toAbsolutePath().normalize();
                java.nio.file.Path file = dir.resolve(name.trim()).normalize();
                // Keeps a name only when its normalized path stays inside the user's folder:
                // "a.txt" gives "<folder>/a.txt", while "../x" is dropped. Blank entries are
                // skipped, and the paths come back absolute and in list order.
                if (file.startsWith(dir)) {
                    files.add(file.toString());
                }
            }
        }
        return (String[]) files.toArray(new String[files.size()]);
    }

    private static File getUploadDir(String userID) {
        // The folder is <jboss.home.dir>/bin/Attachments/Notifications/<userID>; when that
        // property is unset, a relative "home" folder is used instead.
        return new File(System.getProperty("jboss.home.dir", "home"), "bin" + File.separator + "Attachments" + File.separator + "Notifications" + File.separator + userID);
    }

    /** Deletes the attachments saved with the draft. */
    public void deleteAttachments(Long draftID) {
        // Draft files live in a folder named "draft" plus the id, e.g. draft 42 uses "draft42".
        File dir = getUploadDir("draft" + draftID);
        File[] files = dir.listFiles();
        // listFiles gives null for a missing folder, and then nothing happens. Only plain files
        // directly inside are removed, and a folder that still holds anything stays, since
        // File.delete just returns false.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Sends one mail through the configured outgoing server and answers its Message-ID, or null
     * when no outgoing server is configured or the send fails.
     */
    private String send(String to, String subject, String content, String cc, String bcc, String contentType, String[] attachments) {
        return send(to, subject, content, cc, bcc, contentType, attachments, null);
    }

    private String send(String to, String subject, String content, String cc, String bcc, String contentType, String[] attachments, String inReplyTo) {
        // A blank recipient returns null before any database lookup.
        if (to == null || "".equals(to.trim())) {
            return null;
        }
        try {
            // Reads the first OutgoingMailServer row without criteria; every setting is read again
            // for each mail, so configuration changes apply to the next send.
            DataObject server = DataAccess.get("OutgoingMailServer", (Criteria) null);
            String host = (String) first(server, "OutgoingMailServer", "HOSTNAME");
            if (host == null) {
                logger.log(Level.WARNING, "No outgoing mail server is configured; mail to {0} not sent", to);
                return null;
            }
            Object serverID = first(server, "OutgoingMailServer", "SERVERID");
            DataObject port = DataAccess.get("MailPortDetails", eq("MailPortDetails", "PORTID", first(server, "OutgoingMailServer", "PORTID")));
            Object portNo = first(port, "MailPortDetails", "PORT");
            // An EMAILTYPE of "SMTPS" (any case) switches to the smtps protocol, and property
            // names follow the protocol, e.g. mail.smtps.host. Without a port row, the port
            // defaults to 465 or 25.
            boolean ssl = "SMTPS".equalsIgnoreCase((String) first(port, "MailPortDetails", "EMAILTYPE"));
            Properties props = new Properties();
            String proto = ssl ? "smtps" : "smtp";
            props.put("mail.transport.protocol", proto);
            props.put("mail." + proto + ".host", host);
            props.put("mail." + proto + ".port", portNo == null ? (ssl ? "465" : "25") : portNo.toString());
            // STARTTLS is enabled only when TLS_ENABLED holds Boolean.TRUE; any other value,
            // including the string "true", leaves it off.
            props.put("mail." + proto + ".starttls.enable", String.valueOf(Boolean.TRUE.equals(first(server, "OutgoingMailServer", "TLS_ENABLED"))));
            DataObject login = DataAccess.get("SMTPAuthLoginInfo", eq("SMTPAuthLoginInfo", "SERVERID", serverID));
            final String user = (String) first(login, "SMTPAuthLoginInfo", "LOGINNAME");
            Authenticator auth = null;
            // Authentication is set up only when a login name exists; a missing stored password
            // becomes "" rather than null.
            if (user != null) {
                DataObject pwd = DataAccess.get("PasswordInfo", eq("PasswordInfo", "PASSWORDID", first(login, "SMTPAuthLoginInfo", "PASSWORDID")));
                String stored = (String) first(pwd, "PasswordInfo", "DOMAINPASSWORD");
                final String password = stored == null ? "" : Encoder.convertFromBase(stored);
                props.put("mail." + proto + ".auth", "true");
                auth = new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }
                };
            }
            // A new session for each mail, built from this mail's properties, rather than a shared
            // default session.
            Session session = Session.getInstance(props, auth);
            MimeMessage msg = new MimeMessage(session);
            DataObject alias = DataAccess.get("OutgoingMailAliases", eq("OutgoingMailAliases", "SERVERID", serverID));
            String from = (String) first(alias, "OutgoingMailAliases", "FROMEMAILID");
            String sender = (String) first(alias, "OutgoingMailAliases", "SENDERNAME");
            // Without an alias, the sender is "noreply@" plus the host, with no display name.
            msg.setFrom(from == null ? new InternetAddress("noreply@" + host) : new InternetAddress(from, sender));
            // InternetAddress.parse accepts comma-separated lists, so to, cc and bcc may each hold
            // several addresses; an unparsable address throws, and the catch turns that into null.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (cc != null && cc.trim().length() > 0) {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (bcc != null && bcc.trim().length() > 0) {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }
            msg.setSubject(subject == null ? "" : subject, "UTF-8");
            if (inReplyTo != null) {
                msg.setHeader("In-Reply-To", inReplyTo);
                // References carries only the single replied-to ID.
                msg.setHeader("References", inReplyTo);
            }
            // Charset is always UTF-8, added to the given type, which defaults to text/plain.
            String type = (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8";
            if (attachments == null || attachments.length == 0) {
                msg.setContent(content == null ? "" : content, type);
            } else {
                // With attachments, the mail is multipart/mixed: the body comes first, then one
                // part per file, named by the last element of its path.
                MimeMultipart multipart = new MimeMultipart();
                MimeBodyPart body = new MimeBodyPart();
                body.setContent(content == null ? "" : content, type);
                multipart.addBodyPart(body);
                for (String path : attachments) {
                    MimeBodyPart part = new MimeBodyPart();
                    FileDataSource source = new FileDataSource(path);
                    part.setDataHandler(new DataHandler(source));
                    part.setFileName(source.getName());
                    multipart.addBodyPart(part);
                }
                msg.setContent(multipart);
            }
            msg.setSentDate(new Date());
            msg.saveChanges();
            Transport.send(msg);
            // Read after Transport.send, which saves the changes again, so this is the Message-ID
            // the sent mail carried.
            return msg.getMessageID();
        } catch (Exception e) {
            // Any failure, whether database, address or SMTP, is logged and becomes null, so
            // callers only see "not sent".
            logger.log(Level.SEVERE, "Mail to " + to + " could not be sent", e);
            return null;
        }
    }

    public String sendMailNotification(String to, String title, String content, String cc, String contentType, String[] attachFiles, Long userID, Long departmentID, Object unused, String bcc) throws ServiceDeskException {
        // Sends without recording anything; the caller records the mail if needed.
        return send(to, title, content, cc, bcc, contentType, attachFiles);
    }

    public String sendMailNotification(String to, String title, String content, String cc, String contentType, String[] attachFiles, Long userID, Long departmentID, Object unused, boolean flag) {
        // Sends without a BCC and without recording anything.
        return send(to, title, content, cc, null, contentType, attachFiles);
    }

    /**
     * The mail about the request woID; its caller records it (populateNotificationTable) and links
     * it to the request (ServiceDeskUtil.populateNotifyWO).
     */
    public String sendMailNotification(String to, String title, String content, String cc, String contentType, String[] attachFiles, Long userID, Long departmentID, Object unused, String bcc, String charSet, Long woID) {
        return send(to, title, content, cc, bcc, contentType, attachFiles);
    }

    public String sendMailNotification(String to, String title, String content, String cc, String contentType, String[] attachFiles, Long userID, Long departmentID, Object unused, String bcc, String charSet, Long woID, String fromAddress, boolean flag, String[] inlineFiles) throws ServiceDeskException {
        return send(to, title, content, cc, bcc, contentType, attachFiles);
    }

    public String sendSMSNotification(String module, Object unused, String to, String title, String content, Long departmentID, Long userID) {
        // Goes out as a plain-text mail with no CC, BCC or attachments, to whatever to holds.
        return send(to, title, content, null, null, null, null);
    }

    /**
     * Sends the mail that the reply form holds, with the files uploaded for it, and records it on
     * its request. The Message-ID goes to the request attribute MAIL_MESSAGE_ID and the outcome
     * ("success" or "failed") to "status".
     */
    public String sendMail(NotifyForm form, HttpServletRequest request, String source) throws Exception {
        String[] attachFiles = null;
        if (form.getAttach() != null && form.getAttach().length() > 0) {
            attachFiles = getAttachmentArray(form.getUserID(), form.getAttach(), "##scp##");
        }
        // HTML is the default here, while send on its own defaults to plain text.
        String contentType = form.getContentType() == null ? "text/html" : form.getContentType();
        String content = form.getDesc() != null ? form.getDesc() : form.getNotifyContent();
        // An empty In-Reply-To counts as none, so no empty threading headers are written.
        String inReplyTo = form.getInReplyTo() == null || form.getInReplyTo().length() == 0 ? null : form.getInReplyTo();
        String messageID = send(form.getTo(), form.getSubject(), content, form.getCcAddress(), form.getBccAddress(), contentType, attachFiles, inReplyTo);
        request.setAttribute("MAIL_MESSAGE_ID", messageID);
        // On failure, status is "failed" and MAIL_MESSAGE_ID is set to null; nothing is recorded.
        request.setAttribute("status", messageID == null ? "failed" : "success");
        if (messageID != null) {
            // A form userID of digits only is used, and a digit string beyond the long range
            // throws NumberFormatException. Otherwise the session's userID attribute is used,
            // which may be null.
            Long senderID = form.getUserID() != null && form.getUserID().matches("\\d+") ? Long.valueOf(form.getUserID()) : (Long) request.getSession().getAttribute("userID");
            Long notificationID = populateNotificationTable(null, senderID, form.getSubject(), content,
                source == null ? form.getNotifyTo() : source, messageID, form.getTo(), form.getCcAddress(), form.getBccAddress(), null);
            if (attachFiles != null) {
                // Records the form's original file list and sizes against the new notification,
                // stamped with the current time.
                AttachmentUtil.getInstance().addAttachments(form.getAttach(), form.getAttSize(), "Notifications", senderID, notificationID, System.currentTimeMillis());
            }
            String woID = form.getOrgReqIDStr() != null ? form.getOrgReqIDStr() : form.getId();
            // Linked only for module "Request" and an all-digit id, with orgReqIDStr preferred
            // over id.
            if ("Request".equals(form.getModule()) && woID != null && woID.matches("\\d+")) {
                linkToRequest(notificationID, Long.valueOf(woID));
            }
        }
        return messageID;
    }

    public String sendMail(NotifyForm form, HttpServletRequest request) throws Exception {
        return sendMail(form, request, null);
    }

    /** The mail of the API's send-mail call with its uploaded files, recorded like the reply form's; outcome in "status". */
    public String sendAPIMail(HttpServletRequest request, String source, String to, String cc, String bcc, String userID, String title, String content, String notifType, String contentType, String fileSizes, String fileNames) throws Exception {
        // A null or empty contentType falls to send's text/plain default. Unlike sendMail, this
        // sets no MAIL_MESSAGE_ID attribute.
        String[] attachFiles = fileNames == null || fileNames.length() == 0 ? null : getAttachmentArray(userID, fileNames, "##scp##");
        String messageID = send(to, title, content, cc, bcc, contentType, attachFiles);
        request.setAttribute("status", messageID == null ? "failed" : "success");
        if (messageID != null) {
            // userID must be all digits; otherwise Long.valueOf throws NumberFormatException,
            // after the mail has already gone out.
            Long notificationID = populateNotificationTable(null, Long.valueOf(userID), title, content, notifType, messageID, to, cc, bcc, null);
            if (attachFiles != null) {
                AttachmentUtil.getInstance().addAttachments(fileNames, fileSizes, "Notifications", Long.valueOf(userID), notificationID, System.currentTimeMillis());
            }
        }
        return messageID;
    }

    /**
     * Sends the notification type (template "<type>") of the solution to the escalation list
     * of the template, or to the given user.
     */
    public void sendSolutionMailNotification(String notifyType, Long solutionID, Long userID, Long departmentID, Long escalateToID) throws Exception {
        // The suffix is added only once: "X" and "X_E-Mail" both give "X_E-Mail".
        String type = notifyType.endsWith("_E-Mail") ? notifyType : notifyType + "_E-Mail";
        NotificationStringParser parser = NotificationStringParser.getInstance();
        DataObject solution = DataAccess.get("Solution", eq("Solution", "SOLUTIONID", solutionID));
        String title = parser.getSolutionNotificationString(solution, parser.getSubjectConfiguration(type, departmentID));
        String content = parser.getSolutionNotificationString(solution, parser.getContentConfiguration(type, departmentID));
        List addresses = new ArrayList();
        // The escalation list wins over userID; with neither given, nothing is sent.
        if (escalateToID != null) {
            addresses.addAll(getUsersToNofity(escalateToID, "E-Mail").values());
        } else if (userID != null) {
            // A user without an address adds null, which send skips.
            addresses.add(getNotifyToAddress(userID, "E-Mail"));
        }
        for (Object to : addresses) {
            String messageID = send((String) to, title, content, null, null, "text/html", null);
            if (messageID == null) {
                continue;
            }
            // For a single user, that user is the recipient and no sender is stored; for a list,
            // no recipient is stored and userID is recorded as sender.
            populateNotificationTable(escalateToID == null ? userID : null, escalateToID == null ? null : userID, title, content, type, messageID, (String) to);
        }
    }

    /** Escalation of a request (module "Request" or "Request_FR") or a contract to the escalation list. */
    public Vector sendNotification(String module, Long itemID, Long escalateToID, Long departmentID) throws Exception {
        // "Request_FR" maps to TechFRSLAEscalation, "ServiceContract" to ContractExpiry, and any
        // other module to TechSLAEscalation.
        String type = "Request_FR".equals(module) ? "TechFRSLAEscalation_E-Mail"
            : "ServiceContract".equals(module) ? "ContractExpiry_E-Mail" : "TechSLAEscalation_E-Mail";
        NotificationStringParser parser = NotificationStringParser.getInstance();
        DataObject dobj = "ServiceContract".equals(module)
            ? DataAccess.get("ServiceCTRInfo", eq("ServiceCTRInfo", "CONTRACTINFOID", itemID))
            : DataAccess.get(getSelectQuery("Request", itemID));
        // Subject and body are rendered once and reused for every recipient.
        String title = parser.getNotificationString(dobj, parser.getSubjectConfiguration(type, departmentID));
        String content = parser.getNotificationString(dobj, parser.getContentConfiguration(type, departmentID));
        Vector ids = new Vector();
        Hashtable users = getUsersToNofity(escalateToID, "E-Mail");
        for (Iterator it = users.keySet().iterator(); it.hasNext();) {
            Long userID = (Long) it.next();
            String to = (String) users.get(userID);
            String messageID = send(to, title, content, null, null, "text/html", null);
            if (messageID == null) {
                continue;
            }
            Long notificationID = populateNotificationTable(userID, null, title, content, type, messageID, to);
            // Contract notices are not linked to a request; all others are linked to itemID.
            if (!"ServiceContract".equals(module)) {
                linkToRequest(notificationID, itemID);
            }
            ids.add(notificationID);
        }
        // The ids of the notifications that were sent, in Hashtable order; empty when nothing went
        // out.
        return ids;
    }

    /** Mails the user (the requester when none is given) the request notification of the type, when it is enabled. */
    public void notifyOnRequest(Long woID, Long userID, String notifyType, Object extra) throws Exception {
        DataObject dobj = DataAccess.get(getSelectQuery("Request", woID));
        Long departmentID = (Long) first(dobj, "WorkOrder", "DEPARTMENTID");
        // The request's department decides whether the type is enabled; when it is disabled, the
        // method returns before any recipient lookup.
        if (!checkNotifyEnabled(notifyType, "E-Mail", departmentID)) {
            return;
        }
        // A given userID wins; otherwise the request's requester is mailed.
        Long recipient = userID != null ? userID : (Long) first(dobj, "WorkOrder", "REQUESTERID");
        String to = getNotifyToAddress(recipient, "E-Mail");
        NotificationStringParser parser = NotificationStringParser.getInstance();
        String type = notifyType + "_E-Mail";
        String title = parser.getNotificationString(dobj, parser.getSubjectConfiguration(type, departmentID));
        String content = parser.getNotificationString(dobj, parser.getContentConfiguration(type, departmentID));
        String messageID = send(to, title, content, null, null, "text/html", null);
        linkToRequest(populateNotificationTable(recipient, null, title, content, type, messageID, to), woID);
    }

    /** Notes the first response time of the request when a technician first answers it. */
    public void updateWOResponseTime(Long woID, Long userID) throws Exception {
        DataObject dobj = DataAccess.get("WorkOrder", eq("WorkOrder", "WORKORDERID", woID));
        Long responded = (Long) dobj.getFirstValue("WorkOrder", "RESPONDEDTIME");
        // Set only when RESPONDEDTIME is null, zero or negative, so later answers keep the first
        // response time.
        if (dobj.containsTable("WorkOrder") && (responded == null || responded <= 0)) {
            dobj.set("WorkOrder", "RESPONDEDTIME", Long.valueOf(System.currentTimeMillis()));
            DataAccess.update(dobj);
        }
    }

    private void linkToRequest(Long notificationID, Long woID) throws Exception {
        // Does nothing when either id is missing.
        if (notificationID == null || woID == null) {
            return;
        }
        DataObject dobj = new WritableDataObject();
        Row row = new Row("Notify_WorkOrder");
        row.set("NOTIFICATIONID", notificationID);
        row.set("WORKORDERID", woID);
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    /** Records a sent notification and answers its id. */
    public Long populateNotificationTable(Long recipientID, Long senderID, String title, String content, String type, String messageID, String to, String cc, String bcc, Object unused) throws Exception {
        // All rows go in through one DataAccess.add. The description and recipient rows copy the
        // Notification row's NOTIFICATIONID value before that add, and the id returned is read
        // from the added result.
        DataObject dobj = new WritableDataObject();
        Row row = new Row("Notification");
        row.set("RECIPIENTID", recipientID);
        row.set("SENDERID", senderID);
        row.set("NOTIFICATIONTITLE", title);
        row.set("NOTIFICATIONTYPE", type);
        row.set("NOTIFICATIONDATE", Long.valueOf(System.currentTimeMillis()));
        row.set("MESSAGEID", messageID);
        dobj.addRow(row);
        Row desc = new Row("NotificationToDescription");
        desc.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
        desc.set("NOTIFICATIONDESCRIPTION", content);
        dobj.addRow(desc);
        // Each list is split on commas into one row per trimmed address with its kind: to "a, b"
        // and cc "c" give a/TO, b/TO and c/CC. Blank lists give no rows, and repeated addresses
        // are not merged.
        String[][] recipients = {{to, "TO"}, {cc, "CC"}, {bcc, "BCC"}};
        for (String[] r : recipients) {
            if (r[0] != null && r[0].trim().length() > 0) {
                for (String mail : r[0].split(",")) {
                    Row rec = new Row("Notification_Recipients");
                    rec.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
                    rec.set("RECIPIENT_EMAIL", mail.trim());
                    rec.set("TO_CC_BCC", r[1]);
                    dobj.addRow(rec);
                }
            }
        }
        DataObject added = DataAccess.add(dobj);
        return (Long) added.getFirstValue("Notification", "NOTIFICATIONID");
    }

    /**
     * Records a notification with no BCC rows.
     */
    public Long populateNotificationTable(Long recipientID, Long senderID, String title, String content, String type, String messageID, String to, String cc) throws Exception {
        return populateNotificationTable(recipientID, senderID, title, content, type, messageID, to, cc, null, null);
    }

    /**
     * Records a notification with TO rows only.
     */
    public Long populateNotificationTable(Long recipientID, Long senderID, String title, String content, String type, String messageID, String to) throws Exception {
        return populateNotificationTable(recipientID, senderID, title, content, type, messageID, to, null, null, null);
    }
}
