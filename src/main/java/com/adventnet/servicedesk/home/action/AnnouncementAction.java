/*
 * Handles the announcement admin screen: one Struts action that, depending on request parameters
 * and which form button was pressed, opens an announcement for editing, deletes it, inserts or
 * updates it inside a user transaction, or prepares a blank form, sometimes pre-filled from a
 * problem or change record. Insert and update read the shared AnnouncementForm, convert its date
 * strings to epoch milliseconds, clean the message HTML and write the Announcement row. After a
 * committed insert or update, sendAnnouncementAsMail reloads the row and mails it to the TO/CC/BCC
 * request parameters through the notification templates. Mail failures are only logged, so a saved
 * announcement is never undone by a failed mail.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.home.form.AnnouncementForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AnnouncementAction extends Action {

    /**
     * Shared by every request this action serves; used for FINEST tracing and INFO-level failure
     * logging.
     */
    private static Logger logger = Logger.getLogger(AnnouncementAction.class.getName());

    /**
     * Branches are tested in a fixed order: id plus mode first, then the add button, then the
     * update button, then mode=addnew. Anything that matches none of them, and any add or update
     * that fails or has no department, falls through to the end. There it sets process to "empty",
     * adds a generic failure message and forwards to viewPage1.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) throws Exception {
        String userType = (String) request.getSession().getAttribute("userType");
        // Requester users are turned away before any form or database work is done.
        if ("Requester".equals(userType)) {
            return mapping.findForward("AuthError");
        }
        // The session must hold a Long userID; it becomes the form's user id, which
        // addAnnounceInfo later parses and stores as the creator.
        Long user = (Long) request.getSession().getAttribute("userID");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        AnnouncementForm af = (AnnouncementForm) form;
        af.setUserId(user.toString());
        logger.log(Level.FINEST, "Announcement action called. : {0}", af);
        af.getItemId();
        af.getTitle();
        af.getMessage();
        af.getDate_from();
        af.getDate_to();
        af.getIsPublic();
        String addButton = af.getAddButton();
        String updateButton = af.getUpdateButton();
        // The form's own from and select values win, and request parameters are used only when the
        // form field is null. The resolved values go into request attributes and into the redirect
        // query strings built below.
        String from = af.getFrom();
        String select = af.getSelect();
        String fromsource = null;
        String divToShow = "listView";
        String annID = request.getParameter("id");
        String mode = request.getParameter("mode");
        if (from != null) {
            fromsource = from;
        } else {
            fromsource = request.getParameter("from");
        }
        if (select == null) {
            select = request.getParameter("select");
        }
        logger.log(Level.FINEST, " get the from data in here: {0}", fromsource);
        logger.log(Level.FINEST, "AnnId : {0}, mode : {1}", new Object[]{annID, mode});
        request.setAttribute("from", fromsource);
        request.setAttribute("select", select);

        // When both id and mode are present, this branch takes precedence even if a form button is
        // also set. A mode other than edit or delete does not return here and drops through to the
        // generic failure at the end.
        if (annID != null && mode != null) {
            if (mode.equals("edit")) {
                try {
                    request.setAttribute("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceAction.functionE"));
                    // A non-numeric id or a missing announcement throws here. The catch turns it
                    // into a no-data failure message, but the edit page is still forwarded to.
                    setDetailsInForm(new Long(annID), form, request);
                    String pageset = request.getParameter("page");
                    request.setAttribute("page", pageset);
                    request.setAttribute("announceID", annID);
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceViewAction.noDataErr"), true);
                    logger.log(Level.INFO, "Exception in edit: {0}", e);
                }
                return mapping.findForward("newaddpage");
            } else if (mode.equals("delete")) {
                try {
                    // Deletes every Announcement row whose ANNOUNCEID equals the id parameter,
                    // parsed as an Integer. Success or failure both end on viewPage1, with
                    // "process" set only on success.
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("Announcement", "ANNOUNCEID"), new Integer(annID), QueryConstants.EQUAL));
                    request.setAttribute("process", "delete");
                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.addnew.headTitle")), true);
                    logger.log(Level.INFO, "Exception in Delete: {0}", e);
                }
                return mapping.findForward("viewPage1");
            }
        } else if (addButton != null) {
            DataObject addedLev = null;
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            // Announcements are stored per department, so without a department id nothing is
            // written and only a failure message is added.
            if (departmentID != null) {
                try {
                    // The insert runs in its own user transaction. Any exception, including one
                    // thrown by commit, is handled by the catch below, which rolls back.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    addedLev = addAnnounceInfo(form, departmentID);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    // The generated key is read from the DataObject returned by the add call, not
                    // from the form. It is needed both for the mail and for the redirect.
                    Long announceid = (Long) addedLev.getFirstValue("Announcement", "ANNOUNCEID");
                    // The mail is sent after commit and in its own try, so a mail error is logged
                    // while the insert stays committed and the redirect still happens.
                    try {
                        sendAnnouncementAsMail(announceid, request);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception while sending announcement mail: {0}", ex);
                    }
                    request.setAttribute("process", "add");
                    // Clearing the button and fields keeps the form from re-triggering an add or
                    // showing stale values on the next request that reuses it.
                    af.setAddButton(null);
                    setFormValuesNull(af);
                    ActionForward forward = mapping.findForward("viewPage");
                    String path = forward.getPath();
                    logger.log(Level.FINEST, " Action forward path : {0}", path);
                    // The query string is appended by plain concatenation, so null values appear
                    // literally. For example, path /x.do with id 7, select null and from "problem"
                    // becomes /x.do?id=7&select=null&from=problem.
                    path = path + "?id=" + announceid + "&select=" + select + "&from=" + fromsource;
                    forward = new ActionForward(path);
                    path = forward.getPath();
                    logger.log(Level.INFO, " Action forward path : {0}", path);
                    return forward;
                } catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Announcement.");
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.addnew.headTitle")), true);
                    logger.log(Level.INFO, "Exception in add to db: {0}", e);
                }
            } else {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.announcement.failure.department.empty"), false);
                logger.log(Level.SEVERE, "Department was not set for the user hence the announcement was not saved.");
            }
        } else if (updateButton != null) {
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // The id to update comes from the form's hidden item id, not the id parameter; a
                // non-numeric value throws inside the transaction and is rolled back.
                String id = af.getItemId();
                saveAnnounceInfo(request, new Long(id), form);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                Long annoid = new Long(id);
                try {
                    sendAnnouncementAsMail(annoid, request);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while sending announcement mail: {0}", ex);
                }
                request.setAttribute("process", "edit");
                af.setUpdateButton(null);
                setFormValuesNull(af);
                logger.log(Level.FINEST, "Values before returning from update button : {0}", af);
                ActionForward forward = mapping.findForward("viewPage");
                String path = forward.getPath();
                logger.log(Level.FINEST, "Action forward path : {0}", path);
                path = path + "?id=" + annoid + "&select=" + select + "&from=" + fromsource;
                forward = new ActionForward(path);
                path = forward.getPath();
                logger.log(Level.INFO, "Action forward path : {0}", path);
                return forward;
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update announcement.");
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.update.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.addnew.headTitle")), true);
                logger.log(Level.INFO, "Exception in update to db: {0}", e);
            }
        } else if (mode != null && mode.equals("addnew")) {
            request.setAttribute("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceAction.functionA"));
            setFormValuesNull(af);
            java.util.Date today = new java.util.Date();
            Long settoday = today.getTime();
            af.setDate_from(DateTime.longdateToString(settoday, "dd MMM yyyy HH:mm:ss"));
            // This test uses the form's from value only, not the request-parameter fallback held
            // in fromsource.
            if ("problem".equals(from)) {
                String probId = request.getParameter("PROBLEMID");
                if (probId != null) {
                    Criteria cr1 = new Criteria(new Column("Problem", "PROBLEMID"), new Integer(probId), QueryConstants.EQUAL);
                    DataObject probObj = ResourcesUtil.getInstance().getPersistenceRemote().get("Problem", cr1);
                    Row probRow = probObj.getRow("Problem");
                    // Title and description come from the Problem row. The resolution section is
                    // added only when a ProblemResolution row exists, giving an HTML message of
                    // the form Description heading, text, then Resolution heading, workaround.
                    af.setTitle(probRow.get("TITLE").toString());
                    Criteria cr2 = new Criteria(new Column("ProblemResolution", "PROBLEMID"), new Integer(probId), QueryConstants.EQUAL);
                    DataObject probResolObj = ResourcesUtil.getInstance().getPersistenceRemote().get("ProblemResolution", cr2);
                    Row probResolRow = probResolObj.getRow("ProblemResolution");
                    if (probResolRow != null) {
                        af.setMessage("<h4>Description :</h4><br>" + probRow.get("DESCRIPTION").toString() + "<br><br><h4>Resolution:</h4><br>" + probResolRow.get("WORKAROUND"));
                    } else {
                        af.setMessage("<h4>Description :</h4><br>" + probRow.get("DESCRIPTION").toString());
                    }
                }
            } else if ("change".equals(from)) {
                String chnId = request.getParameter("CHANGEID");
                if (chnId != null) {
                    // Same pre-fill as for problems, but from ChangeDetails, with the ChangeImpact
                    // description used as the resolution section when that row exists.
                    Criteria cr1 = new Criteria(new Column("ChangeDetails", "CHANGEID"), new Integer(chnId), QueryConstants.EQUAL);
                    DataObject chnObj = ResourcesUtil.getInstance().getPersistenceRemote().get("ChangeDetails", cr1);
                    Row chnRow = chnObj.getRow("ChangeDetails");
                    af.setTitle(chnRow.get("TITLE").toString());
                    Criteria cr2 = new Criteria(new Column("ChangeImpact", "CHANGEID"), new Integer(chnId), QueryConstants.EQUAL);
                    DataObject chnImpObj = ResourcesUtil.getInstance().getPersistenceRemote().get("ChangeImpact", cr2);
                    Row chnImpRow = chnImpObj.getRow("ChangeImpact");
                    if (chnImpRow != null) {
                        af.setMessage("<h4>Description :</h4><br>" + chnRow.get("DESCRIPTION").toString() + "<br><br><h4>Resolution :</h4><br>" + chnImpRow.get("DESCRIPTION"));
                    } else {
                        af.setMessage("<h4>Description :</h4><br>" + chnRow.get("DESCRIPTION").toString());
                    }
                }
            }
            return mapping.findForward("newaddpage");
        }
        request.setAttribute("process", "empty");
        ServiceDeskUtil.addFailureMessage(request, "Your Broweser not in update.", true);
        return mapping.findForward("viewPage1");
    }

    /**
     * Fills the form from the stored row so the edit page can show it. Dates are rendered for the
     * logged-in user through getTimeAsString, and the stored values are turned back into the
     * form's conventions for end date and visibility.
     */
    private void setDetailsInForm(Long annID, ActionForm form, HttpServletRequest request) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        AnnouncementForm af = (AnnouncementForm) form;
        String format = "dd MMM yyyy HH:mm:ss";
        DataObject annDO = getAnnounceInfo(annID);
        if (annDO.containsTable("Announcement")) {
            af.setItemId(annID.toString());
            // The stored dates are epoch milliseconds; the same pattern is used when
            // saveAnnounceInfo parses the edited strings back.
            Long datefrom = (Long) annDO.getFirstValue("Announcement", "DATE_FROM");
            af.setDate_from(ServiceDeskUtil.getTimeAsString(userID, datefrom, format, ""));
            Long dt = (Long) annDO.getFirstValue("Announcement", "DATE_TO");
            Long zero = new Long(0);
            // A stored end date of 0 means the announcement has no end date
            if (dt.equals(zero)) {
                // The localized placeholder shown here is the exact string saveAnnounceInfo
                // compares against to store 0 again, so the two must use the same resource key.
                af.setDate_to(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceAction.dateToReplace"));
            } else {
                af.setDate_to(ServiceDeskUtil.getTimeAsString(userID, dt, format, ""));
            }
            af.setUserId(((Long) annDO.getFirstValue("Announcement", "USERID")).toString());
            // The form flag is the inverse of ISPUBLIC: a public announcement leaves the field
            // null, while a non-public one sets it to "on". saveAnnounceInfo and addAnnounceInfo
            // apply the same inversion when writing.
            Boolean view = (Boolean) annDO.getFirstValue("Announcement", "ISPUBLIC");
            if (view) {
                af.setIsPublic(null);
            } else {
                af.setIsPublic("on");
            }
            af.setMessage((String) annDO.getFirstValue("Announcement", "MESSAGE"));
            af.setTitle((String) annDO.getFirstValue("Announcement", "TITLE"));
        }
        logger.log(Level.FINEST, "Values in set parameters : {0}", annDO);
    }

    /**
     * Loads the Announcement row by key. An empty result becomes a ServiceDeskException carrying
     * the no-data error code, so callers never receive an empty DataObject from here.
     */
    private DataObject getAnnounceInfo(Long annID) throws Exception {

        Criteria criteria = new Criteria(new Column("Announcement", "ANNOUNCEID"), annID, QueryConstants.EQUAL);
        DataObject annDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Announcement", criteria);
        if (annDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Announcement does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        logger.exiting("Announcement", "getAnnounceInfo", annDO);
        return annDO;
    }

    /**
     * Must run inside the transaction started by execute. It loads the current row, overwrites the
     * editable columns from the form and persists them through ResourcesUtil.update. USERID,
     * CREATEDDATE and DEPARTMENTID keep their stored values.
     */
    private DataObject saveAnnounceInfo(HttpServletRequest request, Long annID, ActionForm form) throws Exception {

        AnnouncementForm af = (AnnouncementForm) form;
        String format = "dd MMM yyyy HH:mm:ss";
        af.getItemId();
        String datefrom = af.getDate_from();
        long date_from = ServiceDeskUtil.dateInLong(datefrom, format);
        String dateto = af.getDate_to();
        // An end date equal to the localized no-end-date placeholder is stored as 0, matching how
        // setDetailsInForm displays 0. Any other value must parse with the pattern or the update
        // fails.
        long date_to = 0;
        if (!dateto.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceAction.dateToReplace"))) {
            date_to = ServiceDeskUtil.dateInLong(dateto, format);
        }
        String message = af.getMessage();
        String title = af.getTitle();
        String viewto = af.getIsPublic();
        // Visibility defaults to public. Only the form value "on" makes it non-public, and any
        // other value, including null, keeps it public.
        Boolean ispublic = true;
        if (viewto != null) {
            if (viewto.equals("on")) {
                ispublic = false;
            }
        }

        DataObject annDO_before = getAnnounceInfo(annID);
        logger.log(Level.FINEST, "in update  {0}", annDO_before);
        if (annDO_before.containsTable("Announcement")) {
            // Only the message goes through getCleanHTML before being stored; title and dates are
            // stored as the form supplied them.
            message = StringUtil.getInstance().getCleanHTML(message);
            annDO_before.set("Announcement", "DATE_FROM", date_from);
            annDO_before.set("Announcement", "DATE_TO", date_to);
            annDO_before.set("Announcement", "MESSAGE", message);
            annDO_before.set("Announcement", "TITLE", title);
            annDO_before.set("Announcement", "ISPUBLIC", ispublic);
        }
        logger.log(Level.FINEST, "in update on the do {0}", annDO_before);

        DataObject annDO_after = ResourcesUtil.getInstance().update(annDO_before);
        logger.log(Level.FINEST, "in update after {0}", annDO_after);
        logger.exiting("AnnouncementForm", "saveAnnounceInfo", annDO_after);
        return annDO_after;

    }

    /**
     * Builds a new Announcement row from the form and inserts it through ResourcesUtil.add. The
     * returned DataObject carries the generated ANNOUNCEID that execute reads afterwards.
     */
    private DataObject addAnnounceInfo(ActionForm form, Long departmentID) throws Exception {
        String format = "dd MMM yyyy HH:mm:ss";
        AnnouncementForm af = (AnnouncementForm) form;
        String datefrom = af.getDate_from();
        long date_from = ServiceDeskUtil.dateInLong(datefrom, format);
        String dateto = af.getDate_to();
        long date_to;
        // On insert, an empty end-date string means no end date and is stored as 0. The update
        // path instead recognizes the localized placeholder text.
        if (dateto.equals("")) {
            date_to = 0;
        } else {
            date_to = ServiceDeskUtil.dateInLong(dateto, format);
        }
        String message = af.getMessage();
        String title = af.getTitle();
        String viewto = af.getIsPublic();
        String use = af.getUserId();
        // The user id was copied into the form from the session by execute, so it is expected to
        // be numeric here.
        Long userid = new Long(use);
        Boolean ispublic = true;
        if (viewto != null) {
            if (viewto.equals("on")) {
                ispublic = false;
            }
        }
        // The creation time is taken when the row is built, in epoch milliseconds like the other
        // date columns.
        java.util.Date create = new java.util.Date();
        long createddate = create.getTime();
        DataObject addLevDO = null;
        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        message = StringUtil.getInstance().getCleanHTML(message);
        Row r_announce = new Row("Announcement");
        r_announce.set("DATE_FROM", date_from);
        r_announce.set("DATE_TO", date_to);
        r_announce.set("MESSAGE", message);
        r_announce.set("TITLE", title);
        r_announce.set("ISPUBLIC", ispublic);
        r_announce.set("CREATEDDATE", createddate);
        r_announce.set("USERID", userid);
        r_announce.set("DEPARTMENTID", departmentID);
        dobj1.addRow(r_announce);
        addLevDO = ResourcesUtil.getInstance().add(dobj1);
        logger.exiting("Announcement", "addannounceInfo", addLevDO);
        return addLevDO;
    }

    /**
     * Clears only the six data fields; callers clear the add or update button separately.
     */
    private void setFormValuesNull(AnnouncementForm af) {
        af.setDate_from(null);
        af.setItemId(null);
        af.setDate_to(null);
        af.setMessage(null);
        af.setTitle(null);
        af.setIsPublic(null);
    }

    /**
     * Collects the recipient emails linked to an announcement through its notification records and
     * joins them with commas. For recipients a and b the result is "a,b"; with no recipient rows
     * it returns null rather than an empty string.
     */
    public String getmailIds(Long announceid) throws Exception {
        SelectQueryImpl announceQuery = new SelectQueryImpl(new Table("Notify_Announcement"));
        announceQuery.addSelectColumn(new Column("Notify_Announcement", "*"));
        announceQuery.addSelectColumn(new Column("Notification_Recipients", "*"));
        // A left join keeps Notify_Announcement rows even when they have no recipients, but only
        // Notification_Recipients rows are read below.
        Join announcementnotifyToRecipients = new Join("Notify_Announcement", "Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
        announceQuery.addJoin(announcementnotifyToRecipients);
        Criteria cr = new Criteria(new Column("Notify_Announcement", "ANNOUNCEID"), announceid, QueryConstants.EQUAL);
        announceQuery.setCriteria(cr);
        DataObject daob = DataAccess.get(announceQuery);
        Iterator itr = daob.getRows("Notification_Recipients");
        String emailIds = null;
        while (itr.hasNext()) {
            Row announceRow = (Row) itr.next();
            String email = announceRow.get("RECIPIENT_EMAIL").toString();
            emailIds = (emailIds == null) ? email : emailIds + "," + email;
            System.out.println("----------" + emailIds);
        }
        return emailIds;
    }

    /**
     * Sends the announcement through the notification templates configured for the department. The
     * list holds the single type Announcement_Notify, so the loop body runs once.
     */
    public static void sendMailNotification(String toAddress, DataObject daob, Row announceRow, String ccAddress, String bccAddress, Long departmentID, String editorType) throws Exception {
        System.out.println("iam inside in method.===");
        NotificationUtil nUtil = NotificationUtil.getInstance();
        ArrayList notTypes = new ArrayList();
        notTypes.add("Announcement_Notify");
        for (int count = 0; count < notTypes.size(); count++) {
            String notType = (String) notTypes.get(count);
            String type = "E-Mail";
            // The subject template is held in titleM and the content template in the variable
            // named subject. Both have their placeholders filled from the announcement DataObject
            // with the announcement replace list.
            String titleM = NotificationStringParser.getInstance().getSubjectConfiguration(notType, departmentID);
            String subject = NotificationStringParser.getInstance().getContentConfiguration(notType, departmentID);
            System.out.println("**********titleM**********" + titleM);
            System.out.println("**********subject**********" + subject);
            titleM = nUtil.getReplacedString(titleM, daob, NotificationUtil.getReplaceListForAnnouncement());
            System.out.println("********taskid*******" + announceRow.get("ANNOUNCEID"));
            System.out.println("$$$$$Title$$$$$$" + titleM);
            subject = nUtil.getReplacedString(subject, daob, NotificationUtil.getReplaceListForAnnouncement());
            System.out.println("$$$$$subject$$$$$$" + subject);
            // Only the richtext editor type passes "text/html" as the content type; any other
            // value, or null, passes null. All other arguments are the same in both calls.
            if ((editorType != null) && ("richtext".equals(editorType))) {
                NotificationFactory.getInstance().sendMailNotification(toAddress, titleM, subject, ccAddress, "text/html", null, null, departmentID, null,
                        bccAddress, null, null, null, true, new String[0]);
            } else {
                NotificationFactory.getInstance().sendMailNotification(toAddress, titleM, subject, ccAddress, null, null, null, departmentID, null,
                        bccAddress, null, null, null, true, new String[0]);
            }
        }
    }

    /**
     * Reloads the saved announcement so the mail reflects what was actually stored. It sends only
     * when at least one of the TO, CC or BCC request parameters is non-empty, and a null id does
     * nothing at all.
     */
    public static void sendAnnouncementAsMail(Long announceid, HttpServletRequest request) throws Exception {
        System.out.println("+++iam inside the send Announcement.");
        String announceMessage = null;
        String announceTitle = null;
        if (announceid != null) {
            SelectQueryImpl announceQuery = new SelectQueryImpl(new Table("Announcement"));
            announceQuery.addSelectColumn(new Column("Announcement", "*"));
            Criteria cr = new Criteria(new Column("Announcement", "ANNOUNCEID"), announceid, QueryConstants.EQUAL);
            announceQuery.setCriteria(cr);
            DataObject daob = DataAccess.get(announceQuery);
            Row announceRow = daob.getRow("Announcement");
            announceTitle = "Announcement made=" + (String) announceRow.get("TITLE");
            // The department comes from the current request, not from the stored row, and is used
            // to choose the notification templates.
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            String editorType = request.getParameter("editorType");
            if (announceRow.get("MESSAGE") != null) {
                announceMessage = (String) announceRow.get("MESSAGE");
                String toAddress = null;
                String ccAddress = null;
                String bccAddress = null;
                String check = request.getParameter("TO");
                String ccCheck = request.getParameter("CC");
                String bccCheck = request.getParameter("BCC");
                // Each of the three address parameters is passed on as given, so an empty or null
                // TO is still sent when CC or BCC carries an address.
                if ((check != null && !check.equals("")) || (ccCheck != null && !ccCheck.equals("")) || (bccCheck != null && !bccCheck.equals(""))) {
                    toAddress = check;
                    ccAddress = ccCheck;
                    bccAddress = bccCheck;
                    request.getSession().getAttribute("userID").toString();
                    sendMailNotification(toAddress, daob, announceRow, ccAddress, bccAddress, departmentID, editorType);
                }
                logger.log(Level.INFO, "Announcement message: " + announceMessage + ">> To:" + toAddress + ",CC:" + ccAddress);
            } else {
                announceMessage = null;
                String toAddress = null;
                String ccAddress = null;
                String bccAddress = null;
                String check = request.getParameter("TO");
                String ccCheck = request.getParameter("CC");
                String bccCheck = request.getParameter("BCC");
                if ((check != null && !check.equals("")) || (ccCheck != null && !ccCheck.equals("")) || (bccCheck != null && !bccCheck.equals(""))) {
                    toAddress = check;
                    ccAddress = ccCheck;
                    bccAddress = bccCheck;
                    request.getSession().getAttribute("userID").toString();
                    sendMailNotification(toAddress, daob, announceRow, ccAddress, bccAddress, departmentID, editorType);
                }
                logger.log(Level.INFO, "Announcement message: ==null >> To:" + toAddress + ",CC:" + ccAddress);
            }
        }
    }
}
