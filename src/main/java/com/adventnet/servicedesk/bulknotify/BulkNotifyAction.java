/*
 * Runs a Struts dispatch flow that emails follow-ups to the requesters of parent requests chosen
 * by queue, status and follow-up dates. When the duplicate check stops a submitted form, the form
 * is cached per queue and status in uiInfoInMem for recalculate. Otherwise the recipient list is
 * built and cached per queue and status in mailInfoInMem. notify reads that cached list, so a list
 * must already exist for the same queue and status; it records one BulkNotification row per mail,
 * queues the mails and schedules a task. statInfoInMem holds per-queue, per-status stop flags that
 * notify clears, stop sets and the result pages show.
 */
package com.adventnet.servicedesk.bulknotify;

import com.adventnet.cis.service.SegmentationParameters;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.service.WorkEngineService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

public class BulkNotifyAction extends DispatchAction {

    /**
     * Helpers obtained once in the constructor. dbUtil runs table reads and queries, sdUtil
     * resolves user-defined fields and the logged-in user, and persistenceRemote does adds,
     * updates, deletes and table creation.
     */
    private ServiceDeskUtil sdUtil = null;
    private DBUtilities dbUtil = null;
    private PersistenceRemote persistenceRemote = null;
    private Logger logger = Logger.getLogger(BulkNotifyAction.class.getName());
    /**
     * Source class label passed to every logp call, so log records carry a fixed class name
     * whatever the method.
     */
    private static String sourceClass = "BulkNotifyAction";
    /**
     * Static cache shared by every instance of this action. A queue ID (Long) maps to a Hashtable
     * that holds, for each status ID as a String, the List of recipient Hashtables built by the
     * private getContacts. The same Hashtable holds the mail text under the status ID followed by
     * "_MSG". notify reads it, so getContacts must have run for the same queue and status first.
     */
    private static Hashtable mailInfoInMem = new Hashtable();
    /**
     * Monitor object for the blocks in notify and at the end of the private getContacts that read
     * or store a queue's entry of mailInfoInMem.
     */
    private Integer mailInfoInMemInAccess = new Integer(1);
    /**
     * Mail dispatcher used by notify. It is null until the first notify on this instance, is then
     * reused while isActive reports true, and is otherwise replaced by
     * BulkNotification.getInstance().
     */
    private BulkNotification bulkNotify = null;
    /**
     * Value put in the tabName request attribute by the actions that forward to a page.
     */
    private static final String TAB_NAME = "Requests";
    /**
     * Status INTERNALNAME prefix. init and getStatusValues append "*" and match it with LIKE to
     * choose which statuses the page offers, together with the status named Closed.
     */
    private static final String STATUS_NAME_SUBSTR = "DC-";
    /**
     * Alias of the queue's user-defined request field that holds follow-up times as long values;
     * getColumnName turns it into the physical WorkOrder_Fields column before any query uses it.
     */
    private static final String NEXT_FOLLOW_UP_DATE = "Next Follow-up Date";
    /**
     * Alias of the user-defined field whose value, when equal to customer ignoring case, sends a
     * request to the customer list of the duplicate check instead of grouping it by address.
     */
    private static final String LICENSE_STATUS = "License Status";
    /**
     * Static per-queue stop flags: a queue ID (Long) maps to a Hashtable from status ID String to
     * Boolean, false once notify starts mailing that status and true after stop.
     * setResultInRequest lists its keys per queue and exposes the whole map as IS_IN_PROGRESS.
     */
    static Hashtable statInfoInMem = new Hashtable();
    /**
     * Monitor held around the get and put calls on statInfoInMem in notify and setResultInRequest,
     * and around the put in stop.
     */
    static Integer statInfoInMemInAccess = new Integer(1);
    /**
     * Static cache of submitted forms that the duplicate check stopped. A queue ID as a String
     * maps to a Hashtable from status ID String to the Properties built from the form. recalculate
     * reads it back with the raw request parameters as keys.
     */
    private static Hashtable uiInfoInMem = new Hashtable();
    /**
     * Monitor held around each get and put on uiInfoInMem.
     */
    private Integer uiInfoInMemInAccess = new Integer(1);

    /**
     * Looks up the three helpers; a failed lookup propagates as Exception, so the action instance
     * is not created at all.
     */
    public BulkNotifyAction() throws Exception {
        dbUtil = DBUtilities.getInstance();
        sdUtil = ServiceDeskUtil.getInstance();
        persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
    }

    /**
     * Prepares the bulk notification page. It lists the departments matching four fixed names as
     * QUEUE_VECTOR, takes the first as the default queue, lists that queue's statuses as
     * STATUS_VECTOR, and sets the default CC, the stored reject lists and the follow-up times of
     * the default status. Every failure is logged and bulkNotifyPage is still shown with whatever
     * attributes were set before the failure.
     */
    public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "init";
        request.setAttribute("tabName", TAB_NAME);
        try {
            // Each name is matched with LIKE and no wildcard, and the four conditions are joined
            // by OR, so a department is offered when its DEPARTMENTNAME matches any one of them.
            Criteria criteria = new Criteria(new Column("Department", "DEPARTMENTNAME"), "Desktop Central", QueryConstants.LIKE);
            criteria = criteria.or(new Criteria(new Column("Department", "DEPARTMENTNAME"), "OpUtils Queue", QueryConstants.LIKE));
            criteria = criteria.or(new Criteria(new Column("Department", "DEPARTMENTNAME"), "osdeployer-support", QueryConstants.LIKE));
            criteria = criteria.or(new Criteria(new Column("Department", "DEPARTMENTNAME"), "calvodex-itconsultants", QueryConstants.LIKE));
            Vector queueVector = dbUtil.getResultAsVectorOfHashtable("Department", criteria, "DEPARTMENTNAME", true, -1);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "queueVector :" + queueVector);
            request.setAttribute("QUEUE_VECTOR", queueVector);
            // The first matching department becomes the default queue. With no match, get(0)
            // throws, the catch logs it and the page opens with an empty queue list and without
            // statuses, CC or follow-up times.
            Hashtable queueHash = (Hashtable) queueVector.get(0);
            Long queueID = (Long) queueHash.get("DEPARTMENTID");
            String deptName = (String) queueHash.get("DEPARTMENTNAME");

            // Offers the statuses whose INTERNALNAME begins with the prefix, plus Closed. The
            // queue's DEPARTMENTID condition is ANDed onto that OR, so statuses that belong to
            // other queues are left out.
            Criteria statCriteria = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), STATUS_NAME_SUBSTR + "*", QueryConstants.LIKE, false);
            statCriteria = statCriteria.or(new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.LIKE));
            statCriteria = statCriteria.and(new Criteria(new Column("StatusDefinition", "DEPARTMENTID"), new Long(queueID.longValue()), QueryConstants.EQUAL));
            Vector statusVector = dbUtil.getResultAsVectorOfHashtable("StatusDefinition", statCriteria, "STATUSID", true, -1);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "statusVector :" + statusVector);
            request.setAttribute("STATUS_VECTOR", statusVector);
            // The CC default depends only on the default queue's name: the first address for that
            // one department, the second for any other queue. getStatusValues repeats the same
            // choice when the page switches queues.
            if (deptName.equalsIgnoreCase("Desktop Central")) {
                request.setAttribute("CC_EMAIL", "primary-support@helpdesk.example");
            } else {
                request.setAttribute("CC_EMAIL", "secondary-support@helpdesk.example");
            }
            // BulkEmailParams is created lazily by storeEmailInfo on the first form submission, so
            // before then the reject fields get no stored values.
            if (isTableAvailable("BulkEmailParams")) {
                String rejectEmail = getEmailParam("REJECT_EMAIL");
                String rejectEmailDomain = getEmailParam("REJECT_EMAIL_DOMAIN");
                logger.logp(Level.INFO, sourceClass, sourceMethod, "rejectEmail from DB :" + rejectEmail);
                logger.logp(Level.INFO, sourceClass, sourceMethod, "rejectEmailDomain from DB :" + rejectEmailDomain);
                request.setAttribute("REJECT_EMAIL", rejectEmail);
                request.setAttribute("REJECT_EMAIL_DOMAIN", rejectEmailDomain);
            }

            // The follow-up times are computed for the first status that is not Closed. If the
            // first row is Closed the second row is used; if Closed is the only row, get(1) throws
            // and the catch ends the preparation with NEXT_FOLLOW_UP_TIME_STR unset.
            Hashtable statHash = (Hashtable) statusVector.get(0);
            String statusName = (String) statHash.get("INTERNALNAME");
            Integer statusID = null;
            if (statusName.equalsIgnoreCase("Closed")) {
                statHash = (Hashtable) statusVector.get(1);
            }
            statusID = (Integer) statHash.get("STATUSID");
            // Returns formatted times and their long values joined by "#", or null when the lookup
            // fails; null leaves the attribute unset.
            String nextFollowUpTimeStr = getNextFollowUpTime(queueID, statusID);
            if (nextFollowUpTimeStr != null) {
                request.setAttribute("NEXT_FOLLOW_UP_TIME_STR", nextFollowUpTimeStr);
            }
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception in init :", ex);
        }
        return mapping.findForward("bulkNotifyPage");
    }

    /**
     * Entry point of the form submission. It reads the form, blanks the $Description placeholder,
     * stores the reject lists, packs the fields into Properties and runs the private duplicate
     * check. When duplicates or customer requests are found, it caches the Properties in
     * uiInfoInMem so recalculate can repeat the check, and shows duplicatePage. Otherwise it hands
     * the same form to the public getContacts, which shows confirmPage.
     */
    public ActionForward checkForDuplicates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "checkForDuplicates";
        logger.logp(Level.INFO, sourceClass, sourceMethod, "Start of checkForDuplicates");
        request.setAttribute("tabName", TAB_NAME);
        DynaActionForm dynForm = (DynaActionForm) form;
        Long queueID = (Long) dynForm.get("QUEUE_ID");
        Integer statusID = (Integer) dynForm.get("CURRENT_STATUS_ID");
        String rejectEmail = (String) dynForm.get("REJECT_EMAIL_ID");
        String rejectEmailDomain = (String) dynForm.get("REJECT_EMAIL_DOMAIN");
        Integer nextStatusID = (Integer) dynForm.get("NEXT_STATUS_ID");
        String nextFollowUpDate = (String) dynForm.get("NEXT_FOLLOW_UP_DATE");
        String message = (String) dynForm.get("MESSAGE");
        String[] followupDateStr = (String[]) dynForm.get("FOLLOW_UP_DATE");
        String ccAdd = (String) dynForm.get("CC_ADDRESS");
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>> D A T A  F R O M  U I >>>>>>>>");
        logger.logp(Level.INFO, sourceClass, sourceMethod, "E-Mail Message :" + message);
        // String.replace substitutes the literal text, not a pattern: "Dear $Description," becomes
        // "Dear  ," with one space in place of the placeholder, so no description text reaches the
        // mail.
        message = message.replace("$Description", " ");
        logger.logp(Level.INFO, sourceClass, sourceMethod, "Message after replacing :" + message);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "queueID :" + queueID);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "statusID :" + statusID);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "nextStatusID :" + nextStatusID);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "nextFollowUpDate :" + nextFollowUpDate);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "followupDateStr.size() :" + followupDateStr.length);
        // Every FOLLOW_UP_DATE entry must be a long number. Long.parseLong throws for any other
        // text, and this loop runs before any try block, so such an exception leaves this method.
        for (int i = 0; i < followupDateStr.length; i++) {
            logger.logp(Level.INFO, sourceClass, sourceMethod, "followupDateStr[" + i + "] :" + followupDateStr[i]);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "followupDateStr[" + i + "] String:" + DateTime.longdateToString(Long.parseLong(followupDateStr[i]), "dd MMM yyyy, HH:mm:ss"));
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, "CC Address :" + ccAdd);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "rejectEmail :" + rejectEmail);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "rejectEmailDomain :" + rejectEmailDomain);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>> D A T A  F R O M  U I >>>>>>>>");
        try {
            // A failure while storing the reject lists is only logged; the check still runs with
            // the values taken from the form.
            storeEmailInfo(rejectEmail, rejectEmailDomain);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception while storing email info of BulkNotifyAction :", ex);
        }
        // Properties extends Hashtable, whose put throws NullPointerException for a null value, so
        // every form field packed here must be non-null. recalculate and the private getContacts
        // read back the same keys.
        Properties props = new Properties();
        props.put("QUEUE_ID", queueID);
        props.put("CURRENT_STATUS_ID", statusID);
        props.put("NEXT_STATUS_ID", nextStatusID);
        props.put("NEXT_FOLLOW_UP_DATE", nextFollowUpDate);
        props.put("MESSAGE", message);
        props.put("FOLLOW_UP_DATE", followupDateStr);
        props.put("CC_ADDRESS", ccAdd);
        props.put("REJECT_EMAIL_ID", rejectEmail);
        props.put("REJECT_EMAIL_DOMAIN", rejectEmailDomain);
        // Returns true when any address is judged duplicate or any request is flagged customer. It
        // also sets the request attributes that duplicatePage shows.
        boolean isDuplicated = checkForDuplicates(queueID, statusID, followupDateStr, rejectEmail, rejectEmailDomain, request);
        if (isDuplicated) {
            Hashtable hash = null;
            logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>B E F O R E uiInfoInMem in checkForDuplicates>>>>>>>" + uiInfoInMem);
            // The queue's status table is fetched under the lock, changed outside it and stored
            // back under it. A later duplicate submission for the same queue and status replaces
            // the earlier Properties.
            synchronized (uiInfoInMemInAccess) {
                hash = (Hashtable) uiInfoInMem.get(queueID.toString());
            }
            logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>hash in uiInfoInMem in checkForDuplicates>>>>>>>" + hash);
            if (hash == null) {
                logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>hash is null now>>>>>>>");
                hash = new Hashtable();
            }
            logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>hash now>>>>>>>" + hash);
            hash.put(statusID.toString(), props);
            logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>hash after putting the props>>>>>>>" + hash);
            synchronized (uiInfoInMemInAccess) {
                uiInfoInMem.put(queueID.toString(), hash);
            }
            logger.logp(Level.FINEST, sourceClass, sourceMethod, "End of checkForDuplicates");
            return mapping.findForward("duplicatePage");
        }

        logger.logp(Level.INFO, sourceClass, sourceMethod, "End of checkForDuplicates");
        // No duplicates: the public getContacts reads the same form again, stores the reject lists
        // a second time and forwards to confirmPage.
        return getContacts(mapping, form, request, response);
    }

    /**
     * Loads the requests selected by queue, status and follow-up dates and sorts them. A request
     * whose License Status field is customer goes to CUSTOMER_REQUESTS. Every other request is
     * grouped by the address it would be mailed to. An address is judged duplicate when looking it
     * up finds two or more requests of the queue outside the excluded states, when a second
     * request of the batch differs from its group, or when it is still a reject address. Only
     * duplicate groups reach DUPLICATE_REQUESTS. Exceptions are logged, and the lists gathered so
     * far decide the result.
     */
    private boolean checkForDuplicates(Long queueID, Integer statusID, String[] followupDateStr, String rejectEmail, String rejectEmailDomain, HttpServletRequest request) {
        String sourceMethod = "checkForDuplicates";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Start of private checkForDuplicates>>>>>>>");
        boolean isDuplicated = false;
        List dupList = new ArrayList();
        List noDupList = new ArrayList();
        List customerList = new ArrayList();
        try {
            logger.logp(Level.INFO, sourceClass, sourceMethod, "queueID :" + queueID);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "statusID :" + statusID);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "followupDateStr.size() :" + followupDateStr.length);
            // Physical column of the queue's License Status field, read below from each request's
            // WorkOrder_Fields row; it is null when the queue defines no field with that alias.
            String licenseStatusColumn = getColumnName("WorkOrder_Fields", LICENSE_STATUS, queueID);
            // Every column of the joined tables is selected, so the returned DataObject carries
            // the AaaUser, contact, WorkOrderStates and WorkOrder_Fields rows that the loop looks
            // up in memory without further queries.
            DataObject dataObject = getWorkOrderDO(queueID, statusID, followupDateStr);
            logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>dataObject in checkForDuplicates>>>>>>>" + dataObject);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>No. of WorkOrders>>>>>>>" + dataObject.size("WorkOrder"));
            Iterator it = dataObject.getRows("WorkOrder");
            Row woRow = null;
            Row aaaUsContRow = null;
            Row aaaContRow = null;
            Long workOrderId = null;
            Long requesterId = null;
            String toAdd = null;
            // Maps an address to the List of Properties of its requests, one per request.
            // Addresses that end the loop not duplicated are removed from it afterwards.
            Hashtable woHash = new Hashtable();
            List list = null;
            DataObject woDO = null;
            while (it.hasNext()) {
                woRow = (Row) it.next();
                workOrderId = (Long) woRow.get("WORKORDERID");
                requesterId = (Long) woRow.get("REQUESTERID");
                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> workOrderId " + workOrderId);
                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> REQUESTERID " + requesterId);
                Join join1 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
                Criteria reqIdCrit1 = new Criteria(new Column("AaaUser", "USER_ID"), requesterId, QueryConstants.EQUAL);
                // Finds the requester's contact link among the rows already loaded. The INNER
                // joins of the selecting query mean each loaded request has such rows. If none is
                // found, the null row throws, the catch ends the loop, and the lists gathered so
                // far decide the result.
                aaaUsContRow = dataObject.getRow("AaaUserContactInfo", reqIdCrit1, join1);
                Long contactInfoId = (Long) aaaUsContRow.get("CONTACTINFO_ID");
                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> aaaUsContRow " + aaaUsContRow);

                Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
                Criteria reqIdCrit2 = new Criteria(new Column("AaaUserContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL);
                aaaContRow = dataObject.getRow("AaaContactInfo", reqIdCrit2, join2);
                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> aaaContRow " + aaaContRow);
                toAdd = (String) aaaContRow.get("EMAILID");
                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>toAdd>>>>>>>" + toAdd);
                Properties woProps = null;
                Properties props = null;
                String contactName = null;
                // Only a non-empty address goes through filterDefaultEmailAddress, which returns a
                // replacement address, user and first name only when the address is on a reject
                // list and a usable replacement is found.
                if (toAdd != null && !toAdd.equals("")) {
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>toAdd != null && !toAdd.equals('')>>>>>>>");
                    Criteria aaaUsCrit = new Criteria(new Column("AaaUser", "USER_ID"), requesterId, QueryConstants.EQUAL);
                    // The requester's first name is the default contact name; it is replaced below
                    // when the filter returns a replacement user.
                    contactName = (String) dataObject.getValue("AaaUser", "FIRST_NAME", aaaUsCrit);
                    props = filterDefaultEmailAddress(toAdd, workOrderId, rejectEmail, rejectEmailDomain, true);
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>props result of filterDefaultEmailAddress>>>>>>>" + props);
                } else {
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>toAdd == null || toAdd.equals('')>>>>>>>");
                }
                // props is non-null whenever an address was present, because
                // filterDefaultEmailAddress returns a Properties on every normal return; missing
                // keys leave the name, address and requester unchanged.
                if (props != null) {
                    Long userid = (Long) props.get("USER_ID");
                    String emailid = (String) props.get("EMAIL_ID");
                    String contact = (String) props.get("CONTACT_NAME");
                    if (contact != null) {
                        contactName = contact;
                    }
                    if (emailid != null) {
                        toAdd = emailid;
                    }
                    // A replacement address that belongs to another user makes that user the
                    // requester. The WorkOrder row is re-read and its REQUESTERID is written to
                    // the database at once, during the check and before the operator confirms
                    // anything.
                    if ((userid != null) && !userid.equals(requesterId)) {
                        requesterId = userid;
                        woDO = dbUtil.getRows("WorkOrder", new Criteria(new Column("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
                        Row woRow1 = woDO.getFirstRow("WorkOrder");
                        woRow1.set("REQUESTERID", requesterId);
                        woDO.updateRow(woRow1);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
                        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Updated the REQUESTERID :" + requesterId + "in WorkOrder table for the work order :" + workOrderId + " >>>>>>>");
                    }
                }
                // A request with no address at all is skipped and appears in neither list.
                if (toAdd != null && !toAdd.equals("")) {
                    Criteria statusCrit = new Criteria(new Column("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
                    Integer status = (Integer) dataObject.getValue("WorkOrderStates", "STATUSID", statusCrit);
                    String statusName = getStatusName(status);
                    String subject = (String) woRow.get("TITLE");
                    woProps = new Properties();
                    woProps.put("TITLE", subject);
                    woProps.put("STATUS", statusName);
                    woProps.put("WORKORDERID", workOrderId);
                    if (contactName != null) {
                        woProps.put("CONTACT_NAME", contactName);
                    }
                    Criteria woFieldCrit = new Criteria(new Column("WorkOrder_Fields", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
                    String customerField = (String) dataObject.getValue("WorkOrder_Fields", licenseStatusColumn, woFieldCrit);
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>customerField for workOrderId " + workOrderId + " is >>>>>>>" + customerField);
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>toAdd now :" + toAdd);
                    // calculateDuplicate ends false when the address still ends with a reject
                    // domain or equals a reject address ignoring case, which happens when no
                    // replacement was found. Such an address is not looked up, and for a
                    // non-customer request it is reported as duplicate on its first appearance.
                    // The domain test is a plain case-sensitive suffix match, so a longer host
                    // name that merely ends with the same letters also matches.
                    boolean calculateDuplicate = true;
                    // Entries are split on commas without trimming, so a space after a comma
                    // becomes part of the next entry and stops it matching. The length check keeps
                    // an empty entry, such as one left by a doubled comma, from matching every
                    // address.
                    String[] emailDomArr = rejectEmailDomain.split(",");
                    for (int i = 0; i < emailDomArr.length; i++) {
                        if (emailDomArr[i].length() > 0 && toAdd.endsWith(emailDomArr[i])) {
                            calculateDuplicate = false;
                            break;
                        }
                    }
                    if (calculateDuplicate) {
                        String[] emailArr = rejectEmail.split(",");
                        for (int i = 0; i < emailArr.length; i++) {
                            if (toAdd.equalsIgnoreCase(emailArr[i])) {
                                calculateDuplicate = false;
                                break;
                            }
                        }
                    }
                    boolean doNext = false;
                    // The request is listed on its own instead of being grouped by address; a
                    // non-empty customerList alone is enough to make the check return true.
                    if ((customerField != null) && !customerField.equals("") && customerField.equalsIgnoreCase("customer")) {
                        customerList.add(woProps);
                    } else {
                        doNext = true;
                    }
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>customerList : " + customerList);
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>doNext : " + doNext);
                    list = null;
                    // First time this address is seen in the batch: it is provisionally marked not
                    // duplicated. Unless it is still a reject address, every request of the queue
                    // from users whose primary contact email matches is fetched. When no user has
                    // it as primary email, users whose SDUser second email matches are used
                    // instead.
                    if (doNext) {
                        list = (List) woHash.get(toAdd);
                        if (list == null) {
                            list = new ArrayList();
                            noDupList.add(toAdd);
                            DataObject dupChkDO = null;
                            if (calculateDuplicate) {
                                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>before calculating dupChkDO for toAdd : " + toAdd);
                                List userIDs = getPrimaryContactUserIDs(toAdd);
                                if (!userIDs.isEmpty()) {
                                    dupChkDO = getWorkOrderDO(queueID, userIDs.toArray());
                                } else {
                                    Vector vec = getSecondaryContactUserIDs(toAdd);
                                    if ((vec != null) && !vec.isEmpty()) {
                                        dupChkDO = getWorkOrderDO(queueID, vec.toArray());
                                    }
                                }
                                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>after calculating dupChkDO for toAdd : " + toAdd);
                            }
                            // Each fetched request is added to the address group, with woProps
                            // rebuilt from that request's own title and status. Example: an
                            // address with open requests 101 and 102 gives the list [101] after
                            // the first row; the second row finds one entry already, moves the
                            // address from noDupList to dupList, and the list becomes [101, 102].
                            // A single fetched request leaves the address in noDupList.
                            if ((dupChkDO != null) && !dupChkDO.isEmpty()) {
                                Iterator woIt = dupChkDO.getRows("WorkOrder");

                                Row row = null;
                                Long woId = null;
                                while (woIt.hasNext()) {
                                    row = (Row) woIt.next();
                                    woId = (Long) row.get("WORKORDERID");
                                    statusCrit = new Criteria(new Column("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
                                    dupChkDO.getRow("WorkOrderStates", statusCrit);
                                    status = (Integer) dupChkDO.getValue("WorkOrderStates", "STATUSID", statusCrit);
                                    statusName = getStatusName(status);
                                    subject = (String) row.get("TITLE");
                                    woProps = new Properties();
                                    woProps.put("TITLE", subject);
                                    woProps.put("STATUS", statusName);
                                    woProps.put("WORKORDERID", woId);
                                    if (contactName != null) {
                                        woProps.put("CONTACT_NAME", contactName);
                                    }
                                    if (list.size() > 0) {
                                        if (noDupList.contains(toAdd)) {
                                            noDupList.remove(toAdd);
                                        }
                                        if (!dupList.contains(toAdd)) {
                                            dupList.add(toAdd);
                                        }
                                    }
                                    list.add(woProps);
                                    woHash.put(toAdd, list);
                                }
                            } else {
                                // Nothing was fetched. A still-rejected address is marked
                                // duplicate at once; for any other address the current request
                                // starts the group and the address stays provisionally not
                                // duplicated.
                                if (!calculateDuplicate) {
                                    if (noDupList.contains(toAdd)) {
                                        noDupList.remove(toAdd);
                                    }
                                    if (!dupList.contains(toAdd)) {
                                        dupList.add(toAdd);
                                    }
                                }
                                list.add(woProps);
                                woHash.put(toAdd, list);
                            }
                        } else if (!list.contains(woProps)) {
                            if (noDupList.contains(toAdd)) {
                                noDupList.remove(toAdd);
                            }
                            if (!dupList.contains(toAdd)) {
                                dupList.add(toAdd);
                            }
                            list.add(woProps);
                            woHash.put(toAdd, list);
                        }
                        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>end of doNext : ");
                    }
                } else {
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>toAdd is null, so rejecting this request : " + workOrderId);
                }

            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, "woHash :" + woHash);
            // Drops the groups of addresses still marked not duplicated, so DUPLICATE_REQUESTS
            // holds only the addresses in dupList.
            for (int i = 0; i < noDupList.size(); i++) {
                String mailid = (String) noDupList.get(i);
                woHash.remove(mailid);
            }
            request.setAttribute("CUSTOMER_REQUESTS", customerList);
            request.setAttribute("DUPLICATE_REQUESTS", woHash);
            request.setAttribute("QUEUE_ID", queueID);
            request.setAttribute("STATUS_ID", statusID);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> For Queue ID :" + queueID + " and Status ID :" + statusID + ">>>>>>");
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> Customer requests :" + customerList + ">>>>>>");
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> Duplicate requests :" + woHash + ">>>>>>");
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception in checkForDuplicates of BulkNotifyAction :", ex);
        }
        // Evaluated outside the try, so after an exception the result still reflects the lists
        // gathered up to that point, even though the request attributes may then be unset.
        if ((dupList.size() > 0) || (customerList.size() > 0)) {
            isDuplicated = true;
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of private checkForDuplicates>>>>>>>");
        return isDuplicated;
    }

    /**
     * Repeats the duplicate check for the queue and status named in the request parameters, using
     * the form Properties that checkForDuplicates cached in uiInfoInMem; without a cached entry it
     * goes back to init. The earlier check may already have changed requesters, and requests may
     * have changed state, so the repeat can come out differently. When it finds nothing, it builds
     * the contact list from the cached form and shows confirmPage.
     */
    public ActionForward recalculate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "recalculate";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Start of recalculate>>>>>>>");
        request.setAttribute("tabName", TAB_NAME);
        String queueID = request.getParameter("QUEUE_ID");
        String statusID = request.getParameter("STATUS_ID");
        Hashtable hash = null;
        synchronized (uiInfoInMemInAccess) {
            // The raw parameter strings serve as keys, matching the toString forms used when the
            // entry was cached.
            hash = (Hashtable) uiInfoInMem.get(queueID);
        }
        if (hash == null) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "No information present in memory to recalculate for the queue :" + queueID + " !!! ");
            return new ActionForward("/bulkNotify.do?action=init");
        }
        Properties props = (Properties) hash.get(statusID);
        if (props == null) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "No information present in memory to recalculate for the status :" + statusID + " !!!");
            return new ActionForward("/bulkNotify.do?action=init");
        }
        String[] followupDateStr = (String[]) props.get("FOLLOW_UP_DATE");
        String rejectEmail = (String) props.get("REJECT_EMAIL_ID");
        String rejectEmailDomain = (String) props.get("REJECT_EMAIL_DOMAIN");
        // QUEUE_ID and STATUS_ID must be numeric; these conversions run outside any try block.
        boolean isDuplicated = checkForDuplicates(new Long(queueID), new Integer(statusID), followupDateStr, rejectEmail, rejectEmailDomain, request);
        if (isDuplicated) {
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of recalculate>>>>>>>");
            return mapping.findForward("duplicatePage");
        }
        // Building the list also replaces this status's entry in mailInfoInMem, so a following
        // notify sends from this recalculated list.
        getContacts(new Long(queueID), new Integer(statusID), props, request);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of recalculate>>>>>>>");
        return mapping.findForward("confirmPage");
    }

    /**
     * Builds the confirmation list and caches it for notify. For each request selected by queue,
     * status and follow-up dates, it finds the requester's email and first name, lets
     * filterDefaultEmailAddress replace a rejected address, writes any requester change to
     * WorkOrder, marks whether the final address is still a reject one, and builds the subject.
     * The list and message go into mailInfoInMem under the queue and status. With no follow-up
     * dates nothing is selected, the list stays empty and mailInfoInMem keeps its earlier
     * contents.
     */
    private void getContacts(Long queueID, Integer statusID, Properties props, HttpServletRequest request) {
        String sourceMethod = "getContacts";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Start of private getContacts>>>>>>>");
        try {
            Integer nextStatusID = (Integer) props.get("NEXT_STATUS_ID");
            String nextFollowUpDate = (String) props.get("NEXT_FOLLOW_UP_DATE");
            String message = (String) props.get("MESSAGE");
            String[] followupDateStr = (String[]) props.get("FOLLOW_UP_DATE");
            String ccAdd = (String) props.get("CC_ADDRESS");
            String rejectEmail = (String) props.get("REJECT_EMAIL_ID");
            String rejectEmailDomain = (String) props.get("REJECT_EMAIL_DOMAIN");
            List list = new ArrayList();
            List tmpList = new ArrayList();
            // Without follow-up dates no requests are read, and the confirm page then shows an
            // empty list.
            if ((followupDateStr != null) && (followupDateStr.length != 0)) {
                DataObject dataObject = getWorkOrderDO(queueID, statusID, followupDateStr);
                Vector workOrders = dbUtil.createRowHash(dataObject, "WorkOrder");
                int len = workOrders.size();
                Hashtable queueHash = null;
                // Creates the queue's entry on first use. This status's list is stored into the
                // same Hashtable below, so the lists of the queue's other statuses are kept.
                synchronized (mailInfoInMem) {
                    queueHash = (Hashtable) mailInfoInMem.get(queueID);
                    if (queueHash == null) {
                        queueHash = new Hashtable();
                        mailInfoInMem.put(queueID, queueHash);
                    }
                }
                ccAdd.split(",");
                Hashtable hash = null;
                Long workOrderId = null;
                Long requesterId = null;
                DataObject reqDO = null;
                String toAdd = null;
                Properties userProps = null;
                String[] emailDomArr = null;
                String[] emailArr = null;
                String contactName = null;
                String subject = null;
                for (int i = 0; i < len; i++) {
                    hash = (Hashtable) workOrders.get(i);
                    workOrderId = (Long) hash.get("WORKORDERID");
                    requesterId = (Long) hash.get("REQUESTERID");
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> workOrderId " + workOrderId);
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> REQUESTERID " + requesterId);
                    // Reads the requester's user and contact rows. When the result holds no
                    // AaaContactInfo table, toAdd stays null and the request is left out of the
                    // list.
                    reqDO = getRequesterContactDO(requesterId);
                    toAdd = null;
                    if (reqDO.containsTable("AaaContactInfo")) {
                        toAdd = (String) reqDO.getFirstValue("AaaContactInfo", "EMAILID");
                    }
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> toAdd " + toAdd);
                    contactName = null;
                    if (reqDO.containsTable("AaaUser")) {
                        contactName = (String) reqDO.getFirstValue("AaaUser", "FIRST_NAME");
                    }
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> contactName " + contactName);
                    subject = (String) hash.get("TITLE");
                    logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>> subject " + subject);
                    userProps = null;
                    if (toAdd != null && !toAdd.equals("")) {
                        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>toAdd != null && !toAdd.equals('')>>>>>>>");
                        // Returns an empty Properties unless the address is on a reject list; in
                        // that case it may carry a replacement address, user ID and first name.
                        userProps = filterDefaultEmailAddress(toAdd, workOrderId, rejectEmail, rejectEmailDomain, true);
                        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>> userProps result of filterDefaultEmailAddress >>>>" + userProps);
                    } else {
                        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>toAdd == null || toAdd.equals('')>>>>>>>");
                    }
                    Long userid = null;
                    String emailid = null;
                    String contact = null;
                    if (userProps != null) {
                        userid = (Long) userProps.get("USER_ID");
                        emailid = (String) userProps.get("EMAIL_ID");
                        contact = (String) userProps.get("CONTACT_NAME");
                        if (contact != null) {
                            contactName = contact;
                        }
                        if (emailid != null) {
                            toAdd = emailid;
                        }
                        // Switching to another user's address makes that user the requester. The
                        // change is written to WorkOrder immediately, so it remains even if the
                        // mails are never sent.
                        if (userid != null && !userid.equals(requesterId)) {
                            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Previous REQUESTERID for workOrderId" + workOrderId + " in WorkOrder table is >>>>>>>" + requesterId);
                            requesterId = userid;
                            DataObject woDO = dbUtil.getRows("WorkOrder", new Criteria(new Column("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
                            Row woRow = woDO.getFirstRow("WorkOrder");
                            woRow.set("REQUESTERID", requesterId);
                            woDO.updateRow(woRow);
                            ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
                            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Updated the REQUESTERID " + requesterId + "in WorkOrder table for WorkOrder>>>>>>>" + workOrderId);
                        }
                    }
                    if (toAdd != null && !toAdd.equals("")) {
                        // isDefault is true when the final address still ends with a reject domain
                        // or equals a reject address ignoring case. The request is listed anyway,
                        // and IS_DEFAULT_EMAIL records the outcome for it.
                        boolean isDefault = false;
                        emailDomArr = rejectEmailDomain.split(",");
                        for (int j = 0; j < emailDomArr.length; j++) {
                            if (emailDomArr[j].length() > 0 && toAdd.endsWith(emailDomArr[j])) {
                                isDefault = true;
                                break;
                            }
                        }
                        if (!isDefault) {
                            emailArr = rejectEmail.split(",");
                            for (int j = 0; j < emailArr.length; j++) {
                                if (toAdd.equalsIgnoreCase(emailArr[j])) {
                                    isDefault = true;
                                    break;
                                }
                            }
                        }
                        String ccAddress = ccAdd;
                        // Add the request ID tag and the reply prefix unless the subject already carries them
                        String tempStr = subject.toLowerCase();
                        String finalSubj = subject;
                        String repStr = "Re:".toLowerCase() + " [" + "Request ID".toLowerCase();
                        String reqStr = "Request ID".toLowerCase();
                        // Example for request 55 titled Printer down: the title has no request ID
                        // text, so it becomes [Request ID :##55##] : Printer down, and Re: is then
                        // prefixed. A title that already holds re: [request id in any case is left
                        // alone, and one holding only request id gets just the Re: prefix.
                        if (tempStr.indexOf(reqStr) == -1) {
                            finalSubj = "[Request ID :##" + workOrderId + "##] : " + subject;
                        }
                        if (tempStr.indexOf(repStr) == -1) {
                            finalSubj = "Re: " + finalSubj;
                        }
                        // One entry per mail. MAIL_STATUS starts as "--", which the result page
                        // counts as not completed once notify has copied the entry into
                        // BulkNotification.
                        Hashtable resultHash = new Hashtable();
                        resultHash.put("WORKORDERID", workOrderId);
                        resultHash.put("REQUESTERID", requesterId);
                        resultHash.put("QUEUEID", queueID);
                        resultHash.put("CURRENT_STATUS", statusID);
                        resultHash.put("NEXT_STATUS", nextStatusID);
                        resultHash.put("TO_ADDRESS", toAdd);
                        resultHash.put("CC_ADDRESS", ccAddress);
                        resultHash.put("SUBJECT", finalSubj);

                        resultHash.put("NEXT_FOLLOW_UP_DATE", nextFollowUpDate);
                        resultHash.put("MAIL_STATUS", "--");
                        if (contactName != null) {
                            resultHash.put("CONTACT_NAME", contactName);
                        }
                        resultHash.put("IS_DEFAULT_EMAIL", new Boolean(isDefault));
                        list.add(resultHash);
                    } else {
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "toAdd for workOrderId :" + workOrderId + " is null; so resultHash is not added in the list!");
                    }
                }

                // Stores the list under the status ID as a String and the message under the same
                // text followed by _MSG; for status 3 the keys are "3" and "3_MSG". A later run
                // for the same status replaces both.
                queueHash.put(statusID.toString(), list);
                queueHash.put(statusID + "_MSG", message);
                synchronized (mailInfoInMemInAccess) {
                    mailInfoInMem.put(queueID, queueHash);
                }
            }
            // Joins the follow-up times for display with commas. The date pattern itself contains
            // a comma, so two times give four comma-separated pieces.
            StringBuffer followupdate = null;
            if ((followupDateStr != null) && (followupDateStr.length != 0)) {
                followupdate = new StringBuffer();
                logger.logp(Level.INFO, sourceClass, sourceMethod, "followupdate StringBuffer length :" + followupdate.length());
                int noOfFollowUpDate = followupDateStr.length;
                String temp = null;
                for (int i = 0; i < noOfFollowUpDate; i++) {
                    temp = DateTime.longdateToString(Long.parseLong(followupDateStr[i]), "dd MMM yyyy, HH:mm:ss");
                    if (followupdate.length() == 0) {
                        followupdate.append(temp);
                    } else {
                        followupdate.append("," + temp);
                    }
                }
                logger.logp(Level.INFO, sourceClass, sourceMethod, "followupdate StringBuffer length :" + followupdate.length());
                if (followupdate.length() > 0) {
                    request.setAttribute("FOLLOW_UP_DATE", followupdate);
                }
            }
            // Names come from DEPARTMENTNAME and STATUSNAME, so the page shows display names
            // rather than the internal names used for filtering.
            request.setAttribute("QUEUE_NAME", getQueueName(queueID));
            request.setAttribute("CURRENT_STATUS_NAME", getStatusName(statusID));
            request.setAttribute("NEXT_STATUS_NAME", getStatusName(nextStatusID));
            request.setAttribute("MESSAGE", message);
            request.setAttribute("NEXT_FOLLOW_UP_DATE", nextFollowUpDate);
            request.setAttribute("CC_ADDRESS", ccAdd);
            request.setAttribute("CONTACTS_LIST", list);
            request.setAttribute("CONTACTS_LIST_SIZE", list.size());
            request.setAttribute("statusidHidden", statusID);
            request.setAttribute("queueidHidden", queueID);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Contacts list -> queue >>>>>>>>>" + getQueueName(queueID));
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Contacts list -> status>>>>>>>>>" + getStatusName(statusID));
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Contacts list -> next status>>>>" + getStatusName(nextStatusID));
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Contacts list -> message>>>>>>>>" + message);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Contacts list -> next followup>>" + nextFollowUpDate);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Contacts list -> cc Address>>>>>" + ccAdd);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Contacts list -> L I S T>>>>>>>>" + list);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception in getContacts of BulkNotifyAction :", ex);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of private getContacts>>>>>>>");
    }

    /**
     * Builds the confirm page straight from the form, without any duplicate check, by packing the
     * fields into Properties and calling the private getContacts. confirmPage is shown in every
     * case, with an empty or partial list after a failure.
     */
    public ActionForward getContacts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "getContacts";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Start of getContacts>>>>>>>");
        request.setAttribute("tabName", TAB_NAME);
        try {
            DynaActionForm dynForm = (DynaActionForm) form;
            Long queueID = (Long) dynForm.get("QUEUE_ID");
            Integer statusID = (Integer) dynForm.get("CURRENT_STATUS_ID");
            Integer nextStatusID = (Integer) dynForm.get("NEXT_STATUS_ID");
            String nextFollowUpDate = (String) dynForm.get("NEXT_FOLLOW_UP_DATE");
            String message = (String) dynForm.get("MESSAGE");
            String[] followupDateStr = (String[]) dynForm.get("FOLLOW_UP_DATE");
            String ccAdd = (String) dynForm.get("CC_ADDRESS");
            String rejectEmail = (String) dynForm.get("REJECT_EMAIL_ID");
            String rejectEmailDomain = (String) dynForm.get("REJECT_EMAIL_DOMAIN");
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< D A T A  F R O M  U I >>");
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< E-Mail Message >>>>>>>>>" + message);
            message = message.replace("$Description", " ");
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< Message after replacing>" + message);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< queueID >>>>>>>>>>>>>>>>" + queueID);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< statusID >>>>>>>>>>>>>>>" + statusID);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< nextStatusID >>>>>>>>>>>" + nextStatusID);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< nextFollowUpDate >>>>>>>" + nextFollowUpDate);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< followupDateStr size >>>" + followupDateStr.length);
            for (int i = 0; i < followupDateStr.length; i++) {
                logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< followupDateStr[" + i + "] >" + followupDateStr[i]);
                logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< followupDateStr[" + i + "] >" + DateTime.longdateToString(Long.parseLong(followupDateStr[i]), "dd MMM yyyy, HH:mm:ss"));
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< CC Address >>>>>>>>>>>>>" + ccAdd);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< rejectEmail >>>>>>>>>>>>" + rejectEmail);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< rejectEmailDomain >>>>>>" + rejectEmailDomain);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "<<<<<<<<<<< D A T A  F R O M  U I>>>");
            // Unlike in checkForDuplicates, a failure here throws into the catch, so the private
            // getContacts is not called and the page gets no contact list.
            storeEmailInfo(rejectEmail, rejectEmailDomain);
            Properties props = new Properties();
            props.put("QUEUE_ID", queueID);
            props.put("CURRENT_STATUS_ID", statusID);
            props.put("NEXT_STATUS_ID", nextStatusID);
            props.put("NEXT_FOLLOW_UP_DATE", nextFollowUpDate);
            props.put("MESSAGE", message);
            props.put("FOLLOW_UP_DATE", followupDateStr);
            props.put("CC_ADDRESS", ccAdd);
            props.put("REJECT_EMAIL_ID", rejectEmail);
            props.put("REJECT_EMAIL_DOMAIN", rejectEmailDomain);
            getContacts(queueID, statusID, props, request);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception in getContacts of BulkNotifyAction :", ex);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of getContacts>>>>>>>");
        return mapping.findForward("confirmPage");
    }

    /**
     * Marks mailing of one status as stopped by setting its flag in statInfoInMem to true. Nothing
     * changes unless notify has already created the queue's entry. The status key is the raw
     * parameter, the same text notify used as key. The method returns null, so Struts forwards to
     * no page.
     */
    public ActionForward stop(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "stop";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Start of stop>>>>>>>");
        String status = request.getParameter("STATUS_ID");
        String queue = request.getParameter("QUEUE_ID");

        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>status >>>>>>>>>>>>>" + status);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>queue >>>>>>>>>>>>>>" + queue);
        try {
            // Both parameters must be present and non-empty, and the queue must be numeric;
            // otherwise the catch logs the conversion error.
            if (queue != null && !queue.equals("") && status != null && !status.equals("")) {
                Long queueID = new Long(queue);
                Hashtable statQHash = (Hashtable) statInfoInMem.get(queueID);
                if (statQHash != null) {
                    statQHash.put(status, new Boolean(true));
                    synchronized (statInfoInMemInAccess) {
                        statInfoInMem.put(queueID, statQHash);
                    }
                }
                request.setAttribute("STOP_STATUS_ID", status);
                request.setAttribute("STOP_QUEUE_ID", queue);
            }
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception while stopping mail sending thread for the status :" + status, ex);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of stop>>>>>>>");
        return null;
    }

    /**
     * Starts sending the mails that getContacts prepared for the queue and status in the
     * parameters. It ensures the BulkNotification table exists and replaces this queue and
     * status's result rows with one row per listed mail. It then hands a MailComponent to the
     * running BulkNotification, or starts one with a new schedule, and clears the stop flag.
     * Finally it redirects to showCurrentlyInitiatesResult and returns null, because the redirect
     * has already committed the response.
     */
    public ActionForward notify(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "notify";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Start of notify>>>>>>>");
        try {
            String status = request.getParameter("STATUS_ID");
            String queue = request.getParameter("QUEUE_ID");

            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>status >>>>>>>>>>>" + status);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>queue >>>>>>>>>>>>" + queue);
            // Without both parameters nothing is sent, but the redirect below still runs.
            if (queue != null && !queue.equals("") && status != null && !status.equals("")) {
                Long queueID = new Long(queue);
                Hashtable queueHash = null;
                synchronized (mailInfoInMemInAccess) {
                    queueHash = (Hashtable) mailInfoInMem.get(queueID);
                }
                // Without a cached entry for the queue nothing is sent, but the redirect still
                // happens.
                if (queueHash != null) {
                    Long userID = sdUtil.getLoggedInUserID(request);
                    String protocol = request.getScheme();
                    if (queueHash != null) {
                        String msg = (String) queueHash.get(status + "_MSG");
                        // If no list was prepared for this status, the loop below throws after the
                        // old rows of this queue and status have already been deleted, and the
                        // catch logs it without sending the redirect.
                        List list = (List) queueHash.get(status);
                        Row row = null;
                        DataObject dataObj = persistenceRemote.constructDataObject();
                        try {
                            // A failure while creating the table is only logged; the delete and
                            // add below then fail as well and end in the outer catch.
                            DataDictionary dd = MetaDataUtil.getDataDictionary("Helpdesk");
                            TableDefinition tblDfn = dd.getTableDefinitionByName("BulkNotification");
                            if (tblDfn == null) {
                                createBulkNotificationTable();
                                logger.logp(Level.INFO, sourceClass, sourceMethod, "BulkNotification table created successfully!!!");
                            }

                        } catch (Exception ex) {
                            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception while creating the 'BulkNotification' table definition!!!");
                        }
                        Criteria criteria = new Criteria(new Column("BulkNotification", "STATUSID"),
                                new Integer(status), QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(new Column("BulkNotification", "QUEUEID"),
                                queueID, QueryConstants.EQUAL));
                        // Clears rows left by an earlier run for the same queue and status, so the
                        // counts on the result page cover only this run.
                        persistenceRemote.delete(criteria);
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "Deleted from BulkNotification table successfully!!!-->for statusID criteria");
                        for (int i = 0; i < list.size(); i++) {
                            Hashtable resultHash = (Hashtable) list.get(i);
                            // Every value is copied from the entry built by getContacts; its
                            // QUEUEID and CURRENT_STATUS equal the queue and status of this call,
                            // because the list was stored under them.
                            Long workOrderId = (Long) resultHash.get("WORKORDERID");
                            Long requesterId = (Long) resultHash.get("REQUESTERID");

                            Long qID = (Long) resultHash.get("QUEUEID");
                            Integer statusID = (Integer) resultHash.get("CURRENT_STATUS");
                            Integer nextStatusID = (Integer) resultHash.get("NEXT_STATUS");
                            String toAdd = (String) resultHash.get("TO_ADDRESS");
                            String ccAdd = (String) resultHash.get("CC_ADDRESS");
                            String subject = (String) resultHash.get("SUBJECT");

                            String nextFollowUpDate = (String) resultHash.get("NEXT_FOLLOW_UP_DATE");
                            String mailStatus = (String) resultHash.get("MAIL_STATUS");
                            String contactName = (String) resultHash.get("CONTACT_NAME");
                            // WORKORDERID is the table's primary key, so a request can have one
                            // row only; this removes its row from any other queue or status before
                            // the new row is added.
                            criteria = new Criteria(new Column("BulkNotification", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
                            persistenceRemote.delete(criteria);
                            logger.logp(Level.INFO, sourceClass, sourceMethod, "Deleted from BulkNotification table successfully!!! --> for workOrderId criteria");
                            row = new Row("BulkNotification");
                            row.set("WORKORDERID", workOrderId);
                            row.set("REQUESTERID", requesterId);
                            row.set("QUEUEID", qID);
                            row.set("STATUSID", statusID);
                            row.set("NEXT_STATUSID", nextStatusID);
                            row.set("TO_ADDRESS", toAdd);
                            row.set("CC_ADDRESS", ccAdd);
                            row.set("SUBJECT", subject);
                            row.set("NEXT_FOLLOW_UP_DATE", nextFollowUpDate);
                            row.set("MAIL_STATUS", mailStatus);
                            // "--" marks a field not yet filled. Every column of the table is
                            // declared not nullable, which is also why a missing contact name is
                            // stored as "--".
                            row.set("MAIL_SENT_TIME", "--");
                            if (contactName == null) {
                                contactName = "--";
                            }
                            row.set("CONTACT_NAME", contactName);
                            dataObj.addRow(row);
                        }
                        if (!dataObj.isEmpty()) {
                            // All rows are written in one add. An empty list writes nothing, but
                            // the mail component is still queued.
                            persistenceRemote.add(dataObj);
                        }
                        MailComponent mailComp = new MailComponent(queueID, Integer.parseInt(status), list, msg);
                        boolean isActive = false;
                        if (bulkNotify != null) {
                            isActive = bulkNotify.isActive();
                        }
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "In BulkNotifyAction isActive --> " + isActive);
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "In BulkNotifyAction bulkNotify --> " + bulkNotify);
                        // A running dispatcher just receives the component. Otherwise the
                        // singleton is fetched, given the component, the logged-in user and the
                        // request scheme, and a new schedule is created, replacing any existing
                        // schedule with the same name.
                        if (isActive) {
                            bulkNotify.addToQueue(mailComp);
                        } else {
                            bulkNotify = BulkNotification.getInstance();
                            bulkNotify.addToQueue(mailComp);
                            bulkNotify.setParams(userID, protocol);
                            createScheduleAndStartTask();
                        }

                        logger.logp(Level.INFO, sourceClass, sourceMethod, "statInfoInMem before populating :" + statInfoInMem);
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "queueID now :" + queueID);
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "status now :" + status);
                        Hashtable statQHash = null;
                        synchronized (statInfoInMemInAccess) {
                            statQHash = (Hashtable) statInfoInMem.get(queueID);
                        }

                        logger.logp(Level.INFO, sourceClass, sourceMethod, "statQHash :" + statQHash);

                        if (statQHash == null) {
                            statQHash = new Hashtable();
                        }
                        // false means the status is being mailed and not stopped; it replaces a
                        // true left by an earlier stop.
                        statQHash.put(status, new Boolean(false));
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "statQHash :" + statQHash);
                        synchronized (statInfoInMemInAccess) {
                            statInfoInMem.put(queueID, statQHash);
                        }
                        logger.logp(Level.INFO, sourceClass, sourceMethod, "statInfoInMem after populating" + statInfoInMem);
                    }
                }
            }
            String forwardToURL = "/bulkNotify.do?action=showCurrentlyInitiatesResult&QUEUE_ID=" + queue + "&STATUS_ID=" + status;
            response.sendRedirect(forwardToURL);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception in sendMail of BulkNotifyAction :", ex);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of notify>>>>>>>");
        return null;
    }

    /**
     * Shows the result page for the one queue and status in the parameters. Both are converted
     * before the emptiness check, so a missing or non-numeric value ends in the catch, and
     * resultPage opens without results.
     */
    public ActionForward showCurrentlyInitiatesResult(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "showCurrentlyInitiatesResult";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>Start of showCurrentlyInitiatesResult>>>>");
        request.setAttribute("tabName", TAB_NAME);
        try {
            String queue = request.getParameter("QUEUE_ID");
            String status = request.getParameter("STATUS_ID");
            Long queueID = new Long(queue);
            Integer statusID = new Integer(status);

            if (queue != null && !queue.equals("") && status != null && !status.equals("")) {
                List queueIDList = new ArrayList();
                queueIDList.add(queueID);
                List statusIDList = new ArrayList();
                statusIDList.add(statusID);
                setResultInRequest(request, queueIDList, statusIDList);
                request.setAttribute("QUEUE_ID", queue);
                request.setAttribute("STATUS_ID", status);
            }
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception in showCurrentlyInitiatesResult :", ex);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>Start of showCurrentlyInitiatesResult>>>>");
        return mapping.findForward("resultPage");
    }

    /**
     * Builds BULK_MAIL_RESULT from the BulkNotification table. A null or empty queue list means
     * every queue in the table, and a null or empty status list means every status stored for each
     * queue. For each status it gives the rows, the status names, the next follow-up date and CC,
     * and the counts of all, completed, successful and failed mails. Each queue entry also lists
     * the statuses known to statInfoInMem and all the statuses stored for the queue.
     */
    private void setResultInRequest(HttpServletRequest request, List queueIDList, List statusIDList) throws Exception {
        String sourceMethod = "setResultInRequest";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>Start of setResultInRequest>>>>");
        if ((queueIDList == null) || (queueIDList.size() == 0)) {
            queueIDList = getDistinctList("BulkNotification", "QUEUEID", null);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, "queueIDList :" + queueIDList);
        int len = queueIDList.size();
        logger.logp(Level.INFO, sourceClass, sourceMethod, "queueIDList size:" + len);
        List qList = new ArrayList();
        Long qID = null;
        for (int i = 0; i < len; i++) {
            qID = (Long) queueIDList.get(i);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "qID :" + qID);
            Criteria qCrit = new Criteria(new Column("BulkNotification", "QUEUEID"), qID, QueryConstants.EQUAL);
            if ((statusIDList == null) || (statusIDList.size() == 0)) {
                // A given status list applies to the first queue only. It is reset to null at the
                // end of each queue, so later queues use their own stored statuses.
                statusIDList = getDistinctList("BulkNotification", "STATUSID", qCrit);
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, "statusIDList :" + statusIDList);
            List statusList = new ArrayList();
            Integer statID = null;
            Criteria statCrit = null;
            Vector resultVect = null;
            Hashtable hashFromVect = null;
            Integer nextStatusID = null;
            Hashtable statusHash = null;
            for (int j = 0; j < statusIDList.size(); j++) {
                statID = (Integer) statusIDList.get(j);
                logger.logp(Level.INFO, sourceClass, sourceMethod, "statID :" + statID);
                statCrit = new Criteria(new Column("BulkNotification", "STATUSID"), statID, QueryConstants.EQUAL);
                statCrit = statCrit.and(qCrit);
                resultVect = DBUtilities.getInstance().getResultAsVectorOfHashtable("BulkNotification", statCrit, "WORKORDERID", true, -1);
                logger.logp(Level.INFO, sourceClass, sourceMethod, "resultVect :" + resultVect);
                // All rows of one queue and status come from a single notify run built from one
                // form, so the first row's next status, follow-up date and CC stand for all of
                // them. With no rows for a requested status, get(0) throws to the caller.
                hashFromVect = (Hashtable) resultVect.get(0);
                nextStatusID = (Integer) hashFromVect.get("NEXT_STATUSID");
                statusHash = new Hashtable();
                statusHash.put("MAIL_LIST", resultVect);
                statusHash.put("STATUSID", statID);
                statusHash.put("STATUS_NAME", getStatusName(statID));
                statusHash.put("NEXT_STATUS_NAME", getStatusName(nextStatusID));
                statusHash.put("NEXT_FOLLOW_UP_DATE", (String) hashFromVect.get("NEXT_FOLLOW_UP_DATE"));
                statusHash.put("CC_ADDRESS", (String) hashFromVect.get("CC_ADDRESS"));
                statusList.add(statusHash);

                statusHash.put("TOTAL_COUNT", resultVect.size());
                // Example: rows whose MAIL_STATUS values are success, success, failed, --, -- give
                // TOTAL_COUNT 5, COMPLETED_COUNT 3, SUCCESS_COUNT 2 and FAILED_COUNT 1. Any value
                // other than "--" counts as completed.
                Criteria crit = new Criteria(new Column("BulkNotification", "MAIL_STATUS"), "--", QueryConstants.NOT_LIKE);
                statusHash.put("COMPLETED_COUNT", getRequestCount(qID, statID, crit));
                crit = new Criteria(new Column("BulkNotification", "MAIL_STATUS"), "success", QueryConstants.LIKE, false);
                statusHash.put("SUCCESS_COUNT", getRequestCount(qID, statID, crit));
                crit = new Criteria(new Column("BulkNotification", "MAIL_STATUS"), "failed", QueryConstants.LIKE, false);
                statusHash.put("FAILED_COUNT", getRequestCount(qID, statID, crit));
            }
            Hashtable qHash = new Hashtable();
            qHash.put("QUEUE_NAME", getQueueName(qID));
            qHash.put("QUEUEID", qID);
            qHash.put("STATUS_LIST", statusList);
            Hashtable statQHash = null;
            synchronized (statInfoInMemInAccess) {
                statQHash = (Hashtable) statInfoInMem.get(qID);
            }

            // STOP_STATUS_HASH maps every status that notify has flagged for this queue since the
            // class was loaded, stopped or not, to its name; IS_IN_PROGRESS carries the flags
            // themselves.
            if (statQHash != null) {
                Set set = statQHash.keySet();
                Iterator itr = set.iterator();
                Hashtable statusToShow = new Hashtable();
                String statusID = null;
                while (itr.hasNext()) {
                    statusID = (String) itr.next();
                    statusToShow.put(statusID, getStatusName(new Integer(statusID)));
                }
                qHash.put("STOP_STATUS_HASH", statusToShow);
            }
            qHash.put("STATUS_HASH", getInitiatedStatusIDHash(qID));
            qList.add(qHash);
            statusIDList = null;
        }

        logger.logp(Level.INFO, sourceClass, sourceMethod, "qList :" + qList);

        request.setAttribute("BULK_MAIL_RESULT", qList);
        // The live static map is placed in the request, not a copy.
        request.setAttribute("IS_IN_PROGRESS", statInfoInMem);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>End of setResultInRequest>>>>");
    }

    /**
     * Shows the results of every queue and status stored in BulkNotification; failures are logged
     * and completeResultPage is still shown.
     */
    public ActionForward result(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "result";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>Start of result>>>>");
        request.setAttribute("tabName", TAB_NAME);
        try {
            setResultInRequest(request, null, null);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception in result :", ex);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>End of result>>>>");
        return mapping.findForward("completeResultPage");
    }

    /**
     * Maps each status ID stored for the queue in BulkNotification to its display name, whether or
     * not that status is still being mailed.
     */
    private Hashtable getInitiatedStatusIDHash(Long qID) throws Exception {
        Hashtable statusHash = new Hashtable();
        Criteria qCrit = new Criteria(new Column("BulkNotification", "QUEUEID"), qID, QueryConstants.EQUAL);
        List statusList = getDistinctList("BulkNotification", "STATUSID", qCrit);
        int len = statusList.size();
        Integer statusID = null;
        for (int i = 0; i < len; i++) {
            statusID = (Integer) statusList.get(i);
            statusHash.put(statusID, getStatusName(statusID));
        }
        return statusHash;

    }

    /**
     * Runs SELECT DISTINCT on one column, with an optional criteria, and returns the non-null
     * values. Errors are logged and the values read so far are returned, so a failure looks like
     * fewer values or none; the connection is closed in every case.
     */
    private List getDistinctList(String tableName, String selColName, Criteria queryCriteria) {
        String sourceMethod = "getDistinctList";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>Start of getDistinctList>>>>>>>");
        logger.logp(Level.INFO, sourceClass, sourceMethod, "tableName :" + tableName);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "selColName :" + selColName);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "queryCriteria :" + queryCriteria);
        List list = new ArrayList();
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        Column selCol = new Column(tableName, selColName);
        selCol = selCol.distinct();
        query.addSelectColumn(selCol);
        if (queryCriteria != null) {
            query.setCriteria(queryCriteria);
        }
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            Object value = null;
            while (ds.next()) {
                value = ds.getValue(1);
                if (value != null) {
                    list.add(value);
                }
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, "unique ID list :" + list);
            ds.close();
        } catch (QueryConstructionException ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while retrieving distinct " + selColName + "s from " + tableName + " table :", ex);
        } catch (SQLException ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while retrieving distinct " + selColName + "s from " + tableName + " table :", ex);
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while retrieving distinct " + selColName + "s from " + tableName + " table :", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while retrieving distinct " + selColName + "s from " + tableName + " table :", ex);
            }
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>End of getDistinctList>>>>>>>");
        return list;
    }

    /**
     * Answers a queue change from the page with one text line: current-status names and IDs, then
     * next-status names and IDs, then the follow-up times, then the CC default. The parts are
     * separated by $, and names by # from IDs. Closed is left out of the current statuses but
     * offered as a next status. Example: statuses 4 DC-New, 7 Closed and 9 DC-Hold, in that order,
     * give DC-New;DC-Hold#4;9$DC-New;Closed;DC-Hold#4;7;9$ followed by the follow-up part and the
     * CC.
     */
    public ActionForward getStatusValues(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "getStatusValues";
        logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>>>> Start of getStatusValues >>>>>>>>>");
        String queueID = request.getParameter("QUEUE_ID");
        try {
            Criteria criteria = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), STATUS_NAME_SUBSTR + "*", QueryConstants.LIKE, false);
            criteria = criteria.or(new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.LIKE));
            criteria = criteria.and(new Criteria(new Column("StatusDefinition", "DEPARTMENTID"), new Long(queueID), QueryConstants.EQUAL));
            Vector statusVector = dbUtil.getResultAsVectorOfHashtable("StatusDefinition", criteria, "STATUSID", true, -1);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "statusVector :" + statusVector);
            int statNo = statusVector.size();
            StringBuffer statusIDStr = new StringBuffer();
            StringBuffer statusNameStr = new StringBuffer();
            StringBuffer nextStatusIDStr = new StringBuffer();
            StringBuffer nextStatusNameStr = new StringBuffer();
            Hashtable statHash = null;
            Integer statusID = null;
            String statusName = null;
            Integer statID = null;
            for (int i = 0; i < statNo; i++) {
                statHash = (Hashtable) statusVector.get(i);
                statusID = (Integer) statHash.get("STATUSID");
                statusName = (String) statHash.get("INTERNALNAME");
                if (!statusName.equalsIgnoreCase("Closed")) {
                    // statID keeps the first status that is not Closed; the follow-up times
                    // returned are that status's.
                    if (statID == null) {
                        statID = statusID;
                    }
                    if (statusIDStr.length() == 0) {
                        statusIDStr.append(statusID + "");
                    } else {
                        statusIDStr.append(";" + statusID);
                    }
                    if (statusNameStr.length() == 0) {
                        statusNameStr.append(statusName);
                    } else {
                        statusNameStr.append(";" + statusName);
                    }
                }

                int len = nextStatusIDStr.length();
                if (len == 0) {
                    nextStatusIDStr.append(statusID + "");
                } else {
                    nextStatusIDStr.append(";" + statusID);
                }
                int len1 = nextStatusNameStr.length();
                if (len1 == 0) {
                    nextStatusNameStr.append(statusName);
                } else {
                    nextStatusNameStr.append(";" + statusName);
                }
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, "statusIDStr :" + statusIDStr);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "statusNameStr :" + statusNameStr);
            // The follow-up part is itself formatted times and long values joined by #, and reads
            // null when the lookup fails.
            String nextFollowUpStr = getNextFollowUpTime(new Long(queueID), statID);
            String deptName = getQueueName(new Long(queueID));
            String ccEmail = "primary-support@helpdesk.example";
            if (deptName.equalsIgnoreCase("Desktop Central")) {
                ccEmail = "primary-support@helpdesk.example";
            } else {
                ccEmail = "secondary-support@helpdesk.example";
            }
            response.getWriter().write(statusNameStr + "#" + statusIDStr + "$" + nextStatusNameStr + "#" + nextStatusIDStr + "$" + nextFollowUpStr + "$" + ccEmail);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception while getting Status values for queue :" + queueID, ex);
        }
        logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>>>> End of getStatusValues >>>>>>>>>");
        return null;
    }

    /**
     * Returns, as plain text, the follow-up times of one queue and status, so the page can refresh
     * its choices. A failed lookup yields null; writing null throws, and the catch logs it.
     */
    public ActionForward getNextFollowUpTime(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String sourceMethod = "getNextFollowUpTime";
        logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>>>> Start of getNextFollowUpTime >>>>>>>>>");
        String statusID = request.getParameter("CURRENT_STATUS_ID");
        String queueID = request.getParameter("QUEUE_ID");
        try {
            String nextFollowUpStr = getNextFollowUpTime(new Long(queueID), new Integer(statusID));
            response.getWriter().write(nextFollowUpStr);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception while getting Next Follow Up Time for status :" + statusID + " and in queue :" + queueID, ex);
        }
        logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>>>> End of getNextFollowUpTime >>>>>>>>>");
        return null;
    }

    /**
     * Collects the distinct values of the queue's Next Follow-up Date field over parent requests
     * in the given status. It keeps values no later than two days from now, past ones included. It
     * returns the formatted times and the raw long values, each list joined by ;, with # between
     * the two lists. The result is "#" alone when nothing qualifies, and null when the column
     * lookup or query setup fails.
     */
    private String getNextFollowUpTime(Long queueID, Integer statusID) {
        String sourceMethod = "getNextFollowUpTime";
        try {
            String tableName = "WorkOrder_Fields";
            String columnName = getNextFollowUpColumnName(tableName, queueID);
            StringBuffer nextFollowUpTimeStr = new StringBuffer();
            StringBuffer nextFollowUpTimeLongStr = new StringBuffer();
            Long currentTime = System.currentTimeMillis();
            long timeVal = currentTime.longValue();
            // Two days in milliseconds is 172,800,000, which fits in int arithmetic. Example: with
            // now at 1,000,000,000 the limit is 1,172,800,000, so a value of 1,100,000,000 is kept
            // and 1,200,000,000 is dropped.
            long timeValAfter2Days = (timeVal + (24 * 60 * 60 * 1000) * 2);
            SelectQuery query = getWorkOrderSelectQuery(queueID, statusID, null);
            Column selCol = new Column(tableName, columnName);
            selCol = selCol.distinct();
            query.addSelectColumn(selCol);
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            try {
                conn = relapi.getConnection();
                DataSet ds = relapi.executeQuery(query, conn);
                Object value = null;
                while (ds.next()) {
                    value = ds.getValue(1);
                    if (value != null) {
                        // The field's values are read as Long; a value of another type throws, and
                        // the outer catch returns null.
                        Long nextFollowUpTime = (Long) value;
                        logger.logp(Level.FINEST, sourceClass, sourceMethod, "nextFollowUpTime Long value :" + nextFollowUpTime);
                        long nextFollowUpTimelong = nextFollowUpTime.longValue();
                        logger.logp(Level.FINEST, sourceClass, sourceMethod, "nextFollowUpTimelong long val:" + nextFollowUpTimelong);
                        if (nextFollowUpTimelong <= timeValAfter2Days) {
                            String temp = DateTime.longdateToString(nextFollowUpTimelong, "dd MMM yyyy, HH:mm:ss");
                            int len = nextFollowUpTimeStr.length();
                            if (len == 0) {
                                nextFollowUpTimeStr.append(temp);
                            } else {
                                nextFollowUpTimeStr.append(";" + temp);
                            }
                            int len1 = nextFollowUpTimeLongStr.length();
                            if (len1 == 0) {
                                nextFollowUpTimeLongStr.append(nextFollowUpTimelong + "");
                            } else {
                                nextFollowUpTimeLongStr.append(";" + nextFollowUpTimelong);
                            }
                        }
                    }
                }
                ds.close();
            } catch (QueryConstructionException ex) {
                logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while retrieving next follow up time for status: " + statusID + " queue :" + queueID, ex);
            } catch (SQLException ex) {
                logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while retrieving next follow up time for status: " + statusID + " queue :" + queueID, ex);
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while retrieving next follow up time for status: " + statusID + " queue :" + queueID, ex);
                }
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, "nextFollowUpTimeStr :" + nextFollowUpTimeStr);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "nextFollowUpTimeLongStr :" + nextFollowUpTimeLongStr);
            return nextFollowUpTimeStr + "#" + nextFollowUpTimeLongStr;
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception while getting Next Follow Up Time for status :" + statusID + " and in queue :" + queueID, ex);
        }
        return null;
    }

    /**
     * Finds the physical column of a user-defined field from its display alias for the queue.
     * getUserDefinedFields returns parallel vectors: index 1 holds aliases and index 3 column
     * names. The alias is matched ignoring case, and the column at the same position is returned.
     * Example: aliases [Region, License Status] with columns [colA, colB] give colB for license
     * status. Returns null when no alias matches.
     */
    private String getColumnName(String tableName, String columnAlias, Long queueID) throws Exception {
        String sourceMethod = "getColumnName";
        String columnName = null;
        Vector udfVector = sdUtil.getUserDefinedFields(tableName, queueID);
        Vector typeVec = (Vector) udfVector.get(0);
        Vector aliasNameVec = (Vector) udfVector.get(1);
        Vector columnVec = (Vector) udfVector.get(3);
        logger.logp(Level.INFO, sourceClass, sourceMethod, " columnVec " + columnVec);
        logger.logp(Level.INFO, sourceClass, sourceMethod, " typeVec " + typeVec);
        logger.logp(Level.INFO, sourceClass, sourceMethod, " aliasNameVec " + aliasNameVec);
        String aliasName = null;
        for (int i = 1; i <= aliasNameVec.size(); i++) {
            aliasName = (String) aliasNameVec.get(i - 1);
            if (aliasName.equalsIgnoreCase(columnAlias)) {
                columnName = (String) columnVec.get(i - 1);
                break;
            }
        }
        return columnName;
    }

    private String getNextFollowUpColumnName(String tableName, Long queueID) throws Exception {
        return getColumnName(tableName, NEXT_FOLLOW_UP_DATE, queueID);
    }

    /**
     * Loads the requester's AaaUser row with its contact link and contact info. The INNER joins
     * mean a user without contact info returns none of these rows.
     */
    private DataObject getRequesterContactDO(Long requesterID) throws Exception {
        String sourceMethod = "getRequesterContactDO";
        SelectQuery reqQuery = new SelectQueryImpl(new Table("AaaUser"));
        reqQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        reqQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        reqQuery.addSelectColumn(new Column(null, "*"));
        Criteria reqCriteria = new Criteria(new Column("AaaUser", "USER_ID"), requesterID, QueryConstants.EQUAL);
        reqQuery.setCriteria(reqCriteria);
        DataObject reqDO = dbUtil.getRows(reqQuery);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** Requester DO **************" + reqDO);
        return reqDO;
    }

    /**
     * Builds the query behind the bulk selection: parent requests of the queue in the given
     * status, joined to their status, fields and requester contact. The INNER joins drop requests
     * whose requester has no contact info. The WorkOrder_Threaded join and its matching criteria
     * together keep only the threaded entry whose WORKORDERID and THD_WOID both equal the
     * request's own ID. WorkOrder_Fields is LEFT joined, so a request without a fields row
     * survives unless a follow-up date is given.
     */
    private SelectQuery getRequestsSelectQuery(Long queueID, Integer statusID, String[] followupDateStr) throws Exception {
        String sourceMethod = "getRequestsSelectQuery";
        SelectQuery query = new SelectQueryImpl(new Table("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Threaded", new String[]{"WORKORDERID"}, new String[]{"THD_WOID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("WorkOrder", "DEPARTMENTID"), queueID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), statusID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "WORKORDERID"), new Column("WorkOrder_Threaded", "WORKORDERID"), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
        // The follow-up values are ORed and then ANDed onto the rest: the values 100 and 200 add
        // (field = 100 OR field = 200), so a request matches when its field equals any of them.
        if (followupDateStr != null && followupDateStr.length != 0) {
            Criteria nextFollowUpCrit = null;
            String columnName = getNextFollowUpColumnName("WorkOrder_Fields", queueID);
            for (int i = 0; i < followupDateStr.length; i++) {
                logger.logp(Level.INFO, sourceClass, sourceMethod, "followupDateStr[i] :" + followupDateStr[i]);
                // A non-numeric follow-up value throws NumberFormatException here, which the
                // callers' catches log.
                Criteria crit = new Criteria(new Column("WorkOrder_Fields", columnName), new Long(followupDateStr[i]), QueryConstants.EQUAL);
                if (nextFollowUpCrit == null) {
                    nextFollowUpCrit = crit;
                } else {
                    nextFollowUpCrit = nextFollowUpCrit.or(crit);
                }
            }
            if (nextFollowUpCrit != null) {
                criteria = criteria.and(nextFollowUpCrit);
            }
        }
        query.setCriteria(criteria);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "SelectQuery in getRequestsSelectQuery:" + query);
        return query;
    }

    /**
     * Same selection as getRequestsSelectQuery without the status-definition and requester joins,
     * so requests whose requester has no contact info still count. getNextFollowUpTime calls it
     * with no follow-up values to read every distinct follow-up time of the queue and status.
     */
    private SelectQuery getWorkOrderSelectQuery(Long queueID, Integer statusID, String[] followupDateStr) throws Exception {
        String sourceMethod = "getWorkOrderSelectQuery";
        SelectQuery query = new SelectQueryImpl(new Table("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Threaded", new String[]{"WORKORDERID"}, new String[]{"THD_WOID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(new Column("WorkOrder", "DEPARTMENTID"), queueID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), statusID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "WORKORDERID"), new Column("WorkOrder_Threaded", "WORKORDERID"), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
        if (followupDateStr != null && followupDateStr.length != 0) {
            Criteria nextFollowUpCrit = null;
            String columnName = getNextFollowUpColumnName("WorkOrder_Fields", queueID);
            for (int i = 0; i < followupDateStr.length; i++) {
                Criteria crit = new Criteria(new Column("WorkOrder_Fields", columnName), new Long(followupDateStr[i]), QueryConstants.EQUAL);
                if (nextFollowUpCrit == null) {
                    nextFollowUpCrit = crit;
                } else {
                    nextFollowUpCrit = nextFollowUpCrit.or(crit);
                }
            }
            if (nextFollowUpCrit != null) {
                criteria = criteria.and(nextFollowUpCrit);
            }
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Returns the IDs of users whose contact info has this email, one entry per matching link row;
     * the list is empty when there is no match.
     */
    private List getPrimaryContactUserIDs(String toAdd) throws Exception {
        List list = new ArrayList();
        String sourceMethod = "getPrimaryContactUserIDs";
        SelectQuery query = new SelectQueryImpl(new Table("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("AaaContactInfo", "EMAILID"), toAdd, QueryConstants.EQUAL, false);
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** getPrimaryContactUserIDs selectquery **************" + query);
        DataObject dataObject = dbUtil.getRows(query);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** getPrimaryContactUserIDs dataObject **************{0}", dataObject);
        Vector userVec = dbUtil.createRowHash(dataObject, "AaaUserContactInfo");
        int len = userVec.size();
        Hashtable hash = null;
        Long userId = null;
        for (int i = 0; i < len; i++) {
            hash = (Hashtable) userVec.get(i);
            userId = (Long) hash.get("USER_ID");
            list.add(userId);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>> getPrimaryContactUserIDs for toAdd " + toAdd + " is " + list + " is got!!!!");
        return list;
    }

    /**
     * Returns the USERID values of the SDUser rows whose SECONDEMAILID equals the address; the
     * caller also handles a null result.
     */
    private Vector getSecondaryContactUserIDs(String toAdd) throws Exception {
        String sourceMethod = "getSecondaryContactUserIDs";
        String tableName = "SDUser";
        String colName = "USERID";
        Criteria criteria = new Criteria(new Column(tableName, "SECONDEMAILID"), toAdd, QueryConstants.EQUAL);
        Vector vector = dbUtil.getResultVector(tableName, criteria, colName);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "User IDs list : " + vector);
        return vector;
    }

    /**
     * Fetches the parent requests of the queue whose requester is one of the given users and whose
     * status is outside the fixed list. There is no status or follow-up date filter, so the
     * results can include the request being checked.
     */
    private DataObject getWorkOrderDO(Long queueID, Object[] userIDs) throws Exception {
        String sourceMethod = "getWorkOrderDO";
        // Requests in these states are left out of the duplicate check
        Integer[] states = {12299, 12095, 16583, 17195, 17256, 16644, 12156, 12360, 12306, 12102, 17202, 16590};
        SelectQuery query = new SelectQueryImpl(new Table("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("WorkOrder", "DEPARTMENTID"), queueID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
        // userIDs comes as an array from either the primary-contact list or the SDUser vector, and
        // is used as the IN list.
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "REQUESTERID"), userIDs, QueryConstants.IN));
        criteria = criteria.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), states, QueryConstants.NOT_IN));
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** getWorkOrderDO selectquery **************" + query);
        DataObject dataObject = dbUtil.getRows(query);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** Requests dataObject **************{0}", dataObject);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>> getWorkOrderDO for toAdd {0}", userIDs + " is got!!!!");
        return dataObject;
    }

    /**
     * Selects, with every joined column, the parent requests of the queue whose requester's email
     * equals the address and whose License Status field equals customer.
     */
    private DataObject getCustomerDO(Long queueID, String toAdd) throws Exception {
        String sourceMethod = "getCustomerDO";
        SelectQuery query = new SelectQueryImpl(new Table("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Threaded", new String[]{"WORKORDERID"}, new String[]{"THD_WOID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        String licenseStatusColumn = getColumnName("WorkOrder_Fields", "License Status", queueID);
        Criteria criteria = new Criteria(new Column("WorkOrder", "DEPARTMENTID"), queueID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "WORKORDERID"), new Column("WorkOrder_Threaded", "WORKORDERID"), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("AaaContactInfo", "EMAILID"), toAdd, QueryConstants.EQUAL, false));
        criteria = criteria.and(new Criteria(new Column("WorkOrder_Fields", licenseStatusColumn), "customer", QueryConstants.EQUAL, false));
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** getWorkOrderDO selectquery **************" + query);
        DataObject dataObject = dbUtil.getRows(query);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** Requests dataObject **************{0}", dataObject);
        return dataObject;
    }

    /**
     * Both the duplicate check and the private getContacts load their requests here, so both work
     * on the same selection of queue, status and follow-up dates.
     */
    private DataObject getWorkOrderDO(Long queueID, Integer statusID, String[] followupDateStr) throws Exception {
        String sourceMethod = "getWorkOrderDO";
        SelectQuery query = getRequestsSelectQuery(queueID, statusID, followupDateStr);
        query.addSelectColumn(new Column(null, "*"));
        DataObject dataObject = dbUtil.getRows(query);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** Requests dataObject **************{0}", dataObject);
        return dataObject;
    }

    /**
     * Defines and creates the BulkNotification table that notify fills and the result pages read:
     * one row per request, WORKORDERID as primary key, every column not nullable, and MAIL_STATUS
     * defaulting to "--".
     */
    private void createBulkNotificationTable() throws MetaDataException, DataAccessException, Exception {
        String tableName = "BulkNotification";
        TableDefinition tableDefinition = new TableDefinition();
        tableDefinition.setTableName(tableName);
        tableDefinition.setDisplayName(tableName);
        tableDefinition.setDescription("The details of bulk notification and the result is stored in this table");
        // The arguments after the type are default value, description, maximum length, nullable
        // and unique, in the order of createColumnDefinition's parameters.
        ColumnDefinition colDefinition1 = createColumnDefinition("WORKORDERID", "BIGINT", null, null, 20, false, true);
        if (colDefinition1 != null) {
            tableDefinition.addColumnDefinition(colDefinition1);
        }
        ColumnDefinition colDefinition2 = createColumnDefinition("REQUESTERID", "BIGINT", null, null, 19, false, false);
        if (colDefinition2 != null) {
            tableDefinition.addColumnDefinition(colDefinition2);
        }
        ColumnDefinition colDefinition3 = createColumnDefinition("QUEUEID", "BIGINT", null, null, 19, false, false);
        if (colDefinition3 != null) {
            tableDefinition.addColumnDefinition(colDefinition3);
        }
        ColumnDefinition colDefinition4 = createColumnDefinition("STATUSID", "INTEGER", null, null, 10, false, false);
        if (colDefinition4 != null) {
            tableDefinition.addColumnDefinition(colDefinition4);
        }
        ColumnDefinition colDefinition5 = createColumnDefinition("NEXT_STATUSID", "INTEGER", null, null, 10, false, false);
        if (colDefinition5 != null) {
            tableDefinition.addColumnDefinition(colDefinition5);
        }
        ColumnDefinition colDefinition6 = createColumnDefinition("TO_ADDRESS", "CHAR", null, null, 250, false, false);
        if (colDefinition6 != null) {
            tableDefinition.addColumnDefinition(colDefinition6);
        }
        ColumnDefinition colDefinition7 = createColumnDefinition("CC_ADDRESS", "CHAR", null, null, 250, false, false);
        if (colDefinition7 != null) {
            tableDefinition.addColumnDefinition(colDefinition7);
        }
        ColumnDefinition colDefinition8 = createColumnDefinition("SUBJECT", "CHAR", null, null, 250, false, false);
        if (colDefinition8 != null) {
            tableDefinition.addColumnDefinition(colDefinition8);
        }
        ColumnDefinition colDefinition9 = createColumnDefinition("NEXT_FOLLOW_UP_DATE", "CHAR", null, null, 250, false, false);
        if (colDefinition9 != null) {
            tableDefinition.addColumnDefinition(colDefinition9);
        }
        ColumnDefinition colDefinition10 = createColumnDefinition("MAIL_STATUS", "CHAR", "--", null, 100, false, false);
        if (colDefinition10 != null) {
            tableDefinition.addColumnDefinition(colDefinition10);
        }
        ColumnDefinition colDefinition11 = createColumnDefinition("MAIL_SENT_TIME", "CHAR", null, null, 250, false, false);
        if (colDefinition11 != null) {
            tableDefinition.addColumnDefinition(colDefinition11);
        }
        ColumnDefinition colDefinition12 = createColumnDefinition("CONTACT_NAME", "CHAR", null, null, 250, false, false);
        if (colDefinition12 != null) {
            tableDefinition.addColumnDefinition(colDefinition12);
        }
        PrimaryKeyDefinition pkDefinition = new PrimaryKeyDefinition();
        pkDefinition.addColumnName("WORKORDERID");
        pkDefinition.setName("BulkNotification_PK");
        tableDefinition.setPrimaryKey(pkDefinition);

        persistenceRemote.createTable("Helpdesk", tableDefinition);

    }

    /**
     * Returns null instead of a definition when the name or type is missing, which is why the
     * callers test each result before adding it.
     */
    private ColumnDefinition createColumnDefinition(String columnName, String dataType,
            Object defaultValue, String description, int maxLength, boolean nullable,
            boolean unique) throws MetaDataException, Exception {
        String sourceMethod = "createColumnDefinition";
        if (columnName != null && dataType != null) {
            ColumnDefinition colDefinition = new ColumnDefinition();
            colDefinition.setColumnName(columnName);
            colDefinition.setDataType(dataType);
            if (defaultValue != null) {
                colDefinition.setDefaultValue(defaultValue);
            }
            if (description != null) {
                colDefinition.setDescription(description);
            }
            colDefinition.setMaxLength(maxLength);
            colDefinition.setNullable(nullable);
            colDefinition.setUnique(unique);
            return colDefinition;
        } else {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Cannot create column definition ; columnName or dataType is null");
        }
        return null;
    }

    /**
     * Returns the department's DEPARTMENTNAME as text for the given ID.
     */
    private String getQueueName(Long queueID) throws Exception {
        Criteria crit = new Criteria(new Column("Department", "DEPARTMENTID"), queueID, QueryConstants.EQUAL);
        Object queue = dbUtil.getResultObject("Department", crit, "DEPARTMENTNAME");
        return queue.toString();
    }

    /**
     * Uses STATUSNAME, the display name, while the status selection filters on INTERNALNAME.
     */
    private String getStatusName(Integer statusID) throws Exception {
        Criteria crit = new Criteria(new Column("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL);
        Object status = dbUtil.getResultObject("StatusDefinition", crit, "STATUSNAME");
        return status.toString();
    }

    /**
     * Counts BulkNotification rows matching the given criteria, ANDed with the queue and the
     * status when those are non-null. Failures are logged and 0 is returned, the same value as no
     * matching rows.
     */
    private int getRequestCount(Long queueID, Integer statusID, Criteria criteria) {
        String sourceMethod = "getRequestCount";
        int recordCount = 0;
        if (queueID != null) {
            Criteria qCrit = new Criteria(new Column("BulkNotification", "QUEUEID"), queueID, QueryConstants.EQUAL);
            if (criteria != null) {
                criteria = criteria.and(qCrit);
            } else {
                criteria = qCrit;
            }
        }
        if (statusID != null) {
            Criteria statCrit = new Criteria(new Column("BulkNotification", "STATUSID"), statusID, QueryConstants.EQUAL);
            if (criteria != null) {
                criteria = criteria.and(statCrit);
            } else {
                criteria = statCrit;
            }
        }
        SelectQuery query = new SelectQueryImpl(new Table("BulkNotification"));
        Column selCol = new Column("BulkNotification", "WORKORDERID");
        // count() turns the column into COUNT(WORKORDERID), read back below as an Integer from the
        // result row.
        selCol = selCol.count();
        query.addSelectColumn(selCol);
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            Object value = null;
            while (ds.next()) {
                value = ds.getValue(1);
                if (value != null) {
                    recordCount = ((Integer) value).intValue();
                }
            }
            ds.close();
        } catch (QueryConstructionException ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while getting records count from BulkNotification table :", ex);
        } catch (SQLException ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while getting records count from BulkNotification table :", ex);
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while getting records count from BulkNotification table :", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                logger.logp(Level.SEVERE, sourceClass, sourceMethod, "getting records count from BulkNotification table :", ex);
            }
        }
        return recordCount;
    }

    /**
     * Schedules one run of the bulk notification workflow a minute from now. It looks up the work
     * engine and adds the template rows naming the BulkNotificationTask class when no
     * BulkNotificationTemplate exists yet. It then removes any existing BulkNotificationSchedule,
     * creates a new calendar schedule under that name and attaches the template's workflow to it.
     * Any failure propagates to notify, whose catch logs it.
     */
    private void createScheduleAndStartTask() throws Exception {
        String sourceMethod = "createScheduleAndStartTask";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>>>>Start of createScheduleAndStartTask >>>>>>>>>>");

        InitialContext ic = new InitialContext();
        WorkEngineService weSC = (WorkEngineService) ic.lookup("WorkEngineService");

        WorkEngine we = weSC.getWorkEngine("Helpdesk");
        logger.logp(Level.INFO, sourceClass, sourceMethod, "----->>>>> Workengine looked up : " + we);

        Scheduler scheduler = we.getScheduler(1);
        SegmentationParameters segParams = new SegmentationParameters();
        segParams.setOwnerModuleName("Helpdesk");

        Criteria criteria = new Criteria(new Column("Templates", "NAME"), "BulkNotificationTemplate", QueryConstants.EQUAL, false);
        DataObject checkDO = persistenceRemote.get("Templates", criteria);
        // Each new row takes its ID from the row it references, so the unit, template, workflow,
        // task and Java API rows link together when they are added in one DataObject.
        if (checkDO.isEmpty()) {
            logger.logp(Level.INFO, sourceClass, sourceMethod, "----->>>>> WorkFlow entries not available!!! Going to add");
            DataObject workFlowDO = persistenceRemote.constructDataObject();
            Row wfUnitRow = new Row("Workflow_Unit");
            workFlowDO.addRow(wfUnitRow);
            Row templateRow = new Row("Templates");
            templateRow.set("TEMPLATE_ID", wfUnitRow.get("WORKFLOW_UNIT_ID"));
            templateRow.set("NAME", "BulkNotificationTemplate");
            workFlowDO.addRow(templateRow);
            Row wfTemplateRow = new Row("Workflow_Templates");
            wfTemplateRow.set("WORKFLOW_TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
            wfTemplateRow.set("HUMAN_IN_THE_LOOP", new Boolean(false));
            workFlowDO.addRow(wfTemplateRow);
            Row wfTypeRow = new Row("WorkFlow_Type");
            wfTypeRow.set("WORKFLOW_TEMPLATE_ID", wfTemplateRow.get("WORKFLOW_TEMPLATE_ID"));
            wfTypeRow.set("TYPE", "BulkNotificationWF");
            workFlowDO.addRow(wfTypeRow);
            Row taskTemplateRow = new Row("Task_Templates");
            taskTemplateRow.set("TASK_TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
            taskTemplateRow.set("WORKFLOW_TEMPLATE_ID", wfTemplateRow.get("WORKFLOW_TEMPLATE_ID"));
            taskTemplateRow.set("HUMAN_TASK", new Boolean(false));
            workFlowDO.addRow(taskTemplateRow);
            Row javaApiRow = new Row("Java_Api");
            javaApiRow.set("TASK_TEMPLATE_ID", taskTemplateRow.get("TASK_TEMPLATE_ID"));
            javaApiRow.set("CLASS_NAME", "com.adventnet.servicedesk.bulknotify.BulkNotificationTask");
            javaApiRow.set("DESCRIPTION", "Bulk Email Notification Task");
            workFlowDO.addRow(javaApiRow);
            persistenceRemote.add(workFlowDO);
            logger.logp(Level.INFO, sourceClass, sourceMethod, "----->>>>> Added WorkFlow entries successfully!!!");
        } else {
            logger.logp(Level.INFO, sourceClass, sourceMethod, "----->>>>> WorkFlow entries available!!!");
        }

        Criteria crit = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "BulkNotificationSchedule", QueryConstants.EQUAL);
        Object scheduleID = dbUtil.getResultObject("Schedule", crit, "SCHEDULE_ID");
        // Removing the old schedule first lets the same name be used for the new run.
        if (scheduleID != null) {
            scheduler.removeSchedule((Long) scheduleID);
        }
        DataObject scheduleDO = persistenceRemote.constructDataObject();
        Row scheduleRow = new Row("Schedule");
        Row calScheduleRow = new Row("Calendar");
        scheduleRow.set("SCHEDULE_NAME", "BulkNotificationSchedule");

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, and that value is stored unchanged in MONTH_OF_YEAR.
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int date = cal.get(Calendar.DATE);
        // Date.toString has the form EEE MMM dd HH:mm:ss zzz yyyy, so characters 11 to 13 are the
        // hour and 14 to 16 the minute. Example: at 14:37 the time of day becomes 14 × 60 + 37 + 1
        // = 878 minutes, one minute ahead; at 23:59 it becomes 1440.
        String dateStr = new Date(System.currentTimeMillis()).toString();
        String hrStr = dateStr.substring(11, 13);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, " hrStr :" + hrStr);
        String minStr = dateStr.substring(14, 16);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, " minStr :" + minStr);
        long time = (Long.parseLong(hrStr) * 60) + Long.parseLong(minStr) + 1;
        logger.logp(Level.FINEST, sourceClass, sourceMethod, " min long :" + time);

        calScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        // No repeat is set, and TIME_OF_DAY is given in minutes to match UNIT_OF_TIME.
        calScheduleRow.set("REPEAT_FREQUENCY", "NONE");
        calScheduleRow.set("TIME_OF_DAY", new Long(time));
        calScheduleRow.set("UNIT_OF_TIME", "minutes");
        calScheduleRow.set("DATE_OF_MONTH", new Integer(date));
        calScheduleRow.set("MONTH_OF_YEAR", new Integer(month));
        calScheduleRow.set("YEAR_OF_DECADE", new Integer(year));
        scheduleDO.addRow(scheduleRow);
        scheduleDO.addRow(calScheduleRow);

        // The workflow is attached below to this schedule by its name, with one Task_Input row
        // that has no values set as its input.
        scheduler.createSchedule(scheduleDO, segParams);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "----->>>>> created the schedule successfully!!!");

        logger.logp(Level.INFO, sourceClass, sourceMethod, "----->>>>> Going to schedule");
        DataObject spTaskInput = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row taskInputRow = new Row("Task_Input");

        spTaskInput.addRow(taskInputRow);
        logger.logp(Level.FINE, sourceClass, sourceMethod, "----->>>>> Task Input added : " + spTaskInput);
        logger.logp(Level.INFO, sourceClass, sourceMethod, "----->>>>> Going to schedule task : ");
        spTaskInput = scheduler.scheduleWorkFlow("BulkNotificationSchedule", "BulkNotificationTemplate", null, spTaskInput, 2, 500, segParams);

        logger.logp(Level.FINE, sourceClass, sourceMethod, "----->>>>> Task added : " + spTaskInput);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>>>>End of createScheduleAndStartTask>>>>>>>>>>");
    }

    /**
     * Returns the first TO recipient of the request's thread that is on neither reject list, or
     * null when there is none or the query fails. Reject addresses are matched ignoring case, and
     * reject domains as case-sensitive suffixes. The query has no ordering, so first means first
     * as returned by the database.
     */
    private String getWORecipients(Long workOrderId, String rejectEmail, String rejectEmailDomain) {
        String sourceMethod = "getWORecipients";
        SelectQuery query = new SelectQueryImpl(new Table("WorkOrder"));
        // The request's WorkOrder_Threaded rows lead through THD_WOID to the recipients stored for
        // the thread.
        query.addJoin(new Join("WorkOrder", "WorkOrder_Threaded", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder_Threaded", "WorkOrder_Recipients", new String[]{"THD_WOID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("WorkOrder_Recipients", "TO_CC_BCC"), "TO", QueryConstants.EQUAL, false));
        Column selCol = new Column("WorkOrder_Recipients", "RECIPIENT_EMAIL");
        selCol = selCol.distinct();
        query.addSelectColumn(selCol);
        query.setCriteria(criteria);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        List list = new ArrayList();
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            Object value = null;
            while (ds.next()) {
                value = ds.getValue(1);
                if (value != null) {
                    list.add(value);
                }
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>WorkOrder recipients list >>>>>>>" + list);
            ds.close();
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while getting recipients for the given workorderid " + workOrderId + " from WorkOrder_Recipients table :", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while getting recipients for the given workorderid " + workOrderId + " from WorkOrder_Recipients table :", ex);
            }
        }
        // The whole recipient list is filtered first, and only then is the first remaining address
        // returned.
        if (list.size() > 0) {
            List tmpList = new ArrayList();
            String[] emailArr = rejectEmail.split(",");
            String[] emailDomArr = rejectEmailDomain.split(",");
            for (int i = 0; i < list.size(); i++) {
                boolean isDefault = false;
                String email = (String) list.get(i);
                for (int j = 0; j < emailArr.length; j++) {
                    if (emailArr[j].equalsIgnoreCase(email)) {
                        isDefault = true;
                        break;
                    }
                }
                if (!isDefault) {
                    for (int k = 0; k < emailDomArr.length; k++) {
                        if (emailDomArr[k].length() > 0 && email.endsWith(emailDomArr[k])) {
                            isDefault = true;
                            break;
                        }
                    }
                }
                if (!isDefault) {
                    tmpList.add(email);
                }
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>tmpList >>>>>>>" + tmpList);
            if (tmpList.size() > 0) {
                return (String) tmpList.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decides the address and user a request should be mailed to. When calculate is false, or the
     * address equals a reject address or ends with a reject domain, it looks for a replacement: a
     * TO recipient of the request's notifications, then a TO recipient of its thread, then the
     * address itself. A replacement still on a reject list is dropped; otherwise its user ID and
     * first name are looked up. The result holds only the non-null keys, and is empty when no
     * replacement was needed or found.
     */
    private Properties filterDefaultEmailAddress(String toAdd, Long workOrderId, String rejectEmail, String rejectEmailDomain, boolean calculate) throws Exception {
        String sourceMethod = "filterDefaultEmailAddress";
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>Start of filterDefaultEmailAddress>>>>>>>>>>>>>>>");
        Properties props = new Properties();
        boolean emailToChange = false;

        String[] emailArr = rejectEmail.split(",");
        String[] emailDomArr = rejectEmailDomain.split(",");
        if (calculate) {
            logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>rejectEmail in filterDefaultEmailAddress>>>>>>>>>>" + rejectEmail);
            for (int i = 0; i < emailArr.length; i++) {
                if (emailArr[i].equalsIgnoreCase(toAdd)) {
                    emailToChange = true;
                    break;
                }
            }
            logger.logp(Level.FINEST, sourceClass, sourceMethod, ">>>>>>>rejectEmailDomain in filterDefaultEmailAddress>>>>" + rejectEmailDomain);
            for (int i = 0; i < emailDomArr.length; i++) {
                if (emailDomArr[i].length() > 0 && toAdd.endsWith(emailDomArr[i])) {
                    emailToChange = true;
                    break;
                }
            }
        } else {
            emailToChange = true;
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>emailToChange>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + emailToChange);
        String contactName = null;
        Long userid = null;
        String emailid = null;
        if (emailToChange) {
            // Example: a rejected address whose notifications went to one reject address and one
            // other address yields the other address; the callers then mail it and make its user
            // the requester.
            emailid = getEmailIDFromNotification(workOrderId, rejectEmail, rejectEmailDomain);
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>emailid from notification>>>>>>>>>>>>>>>>>>>>>>>>>>>" + emailid);
            boolean isDefault = false;

            if (emailid == null) {
                emailid = getWORecipients(workOrderId, rejectEmail, rejectEmailDomain);
                logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>emailid from workorder recipients>>>>>>>>>>>>>>>>>>>>" + emailid);
            }
            // Falling back to the original address keeps it only when calculate is false and it is
            // on neither list; an address that matched a list is dropped by the tests below.
            if (emailid == null) {
                emailid = toAdd;
            }
            if (emailid != null) {
                for (int i = 0; i < emailArr.length; i++) {
                    if (emailArr[i].equalsIgnoreCase(emailid)) {
                        isDefault = true;
                        break;
                    }
                }
                for (int i = 0; i < emailDomArr.length; i++) {
                    if (emailDomArr[i].length() > 0 && emailid.endsWith(emailDomArr[i])) {
                        isDefault = true;
                        break;
                    }
                }
                if (!isDefault) {
                    Properties userProps = getUserInfoForEmail(emailid);
                    contactName = (String) userProps.get("CONTACT_NAME");
                    userid = (Long) userProps.get("USER_ID");

                } else {
                    emailid = null;
                }
            }

        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>>>>> emailid >>>>>>>" + emailid);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>>>>> userid >>>>>>>>" + userid);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>>>>> contactName >>>" + contactName);

        if (emailid != null) {
            props.put("EMAIL_ID", emailid);
        }
        if (userid != null) {
            props.put("USER_ID", userid);
        }
        if (contactName != null) {
            props.put("CONTACT_NAME", contactName);
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>End of filterDefaultEmailAddress>>>>>>>>>>>>>>>");
        return props;
    }

    /**
     * Returns the first TO recipient of the notifications linked to the request that is on neither
     * reject list, or null. It filters exactly as getWORecipients does.
     */
    private String getEmailIDFromNotification(Long workOrderId, String rejectEmail, String rejectEmailDomain) {
        String sourceMethod = "getEmailIDFromNotification";
        SelectQuery query = new SelectQueryImpl(new Table("Notification"));
        query.addJoin(new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Notification", "Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("Notify_WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("Notification_Recipients", "TO_CC_BCC"), "TO", QueryConstants.EQUAL, false));
        Column selCol = new Column("Notification_Recipients", "RECIPIENT_EMAIL");
        selCol = selCol.distinct();
        query.addSelectColumn(selCol);
        query.setCriteria(criteria);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        List list = new ArrayList();
        try {
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(query, conn);
            Object value = null;
            while (ds.next()) {
                value = ds.getValue(1);
                if (value != null) {
                    list.add(value);
                }
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>Notification recipients list >>>>>>>" + list);
            ds.close();
        } catch (Exception ex) {
            logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while getting recipients for the given workorderid " + workOrderId + " from Notification table :", ex);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                logger.logp(Level.SEVERE, sourceClass, sourceMethod, "Caught exception while getting recipients for the given workorderid " + workOrderId + " from Notification table :", ex);
            }
        }
        if (list.size() > 0) {
            List tmpList = new ArrayList();
            String[] emailArr = rejectEmail.split(",");
            String[] emailDomArr = rejectEmailDomain.split(",");
            for (int i = 0; i < list.size(); i++) {
                boolean isDefault = false;
                String email = (String) list.get(i);
                for (int j = 0; j < emailArr.length; j++) {
                    if (emailArr[j].equalsIgnoreCase(email)) {
                        isDefault = true;
                        break;
                    }
                }
                if (!isDefault) {
                    for (int k = 0; k < emailDomArr.length; k++) {
                        if (emailDomArr[k].length() > 0 && email.endsWith(emailDomArr[k])) {
                            isDefault = true;
                            break;
                        }
                    }
                }
                if (!isDefault) {
                    tmpList.add(email);
                }
            }
            logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>tmpList >>>>>>>" + tmpList);
            if (tmpList.size() > 0) {
                return (String) tmpList.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns, as USER_ID and CONTACT_NAME, the user ID and first name of the first user whose
     * contact info has this email, or an empty Properties when none is found.
     */
    private Properties getUserInfoForEmail(String emailid) throws Exception {
        String sourceMethod = "getUserInfoForEmail";
        Properties props = new Properties();
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>> in getUserInfoForEmail the emailid is >>>>>>>>" + emailid);
        SelectQuery reqQuery = new SelectQueryImpl(new Table("AaaContactInfo"));
        reqQuery.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        reqQuery.addJoin(new Join("AaaUserContactInfo", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        reqQuery.addSelectColumn(new Column(null, "*"));
        Criteria reqCriteria = new Criteria(new Column("AaaContactInfo", "EMAILID"), emailid, QueryConstants.EQUAL, false);
        reqQuery.setCriteria(reqCriteria);
        DataObject reqDO = dbUtil.getRows(reqQuery);
        logger.logp(Level.FINEST, sourceClass, sourceMethod, "*********** in getUserInfoForEmail the reqDO is **" + reqDO);
        Long userID = null;
        String contactName = null;
        if (!reqDO.isEmpty()) {
            if (reqDO.containsTable("AaaUser")) {
                userID = (Long) reqDO.getFirstValue("AaaUser", "USER_ID");
                contactName = (String) reqDO.getFirstValue("AaaUser", "FIRST_NAME");
            }
        }
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>>>>>>> userID for the emailid >>" + emailid + ">> is >>>>>" + userID);
        logger.logp(Level.INFO, sourceClass, sourceMethod, ">>>>>>>> contactName for the emailid >>" + emailid + ">> is >>>>>" + contactName);
        if (userID != null) {
            props.put("USER_ID", userID);
        }
        if (contactName != null) {
            props.put("CONTACT_NAME", contactName);
        }
        return props;
    }

    /**
     * Creates BulkEmailParams when missing and saves both reject lists, so init can prefill them
     * next time. The two updates log their own errors instead of throwing.
     */
    private void storeEmailInfo(String rejectEmail, String rejectEmailDomain) throws Exception {
        createBulkEmailParams();
        updateEmailParam("REJECT_EMAIL", rejectEmail);
        updateEmailParam("REJECT_EMAIL_DOMAIN", rejectEmailDomain);
    }

    /**
     * Returns PARAM_VALUE of the first row named paramKey, or null when there is no such row or
     * the read fails.
     */
    private String getEmailParam(String paramKey) {
        try {
            Column col = new Column("BulkEmailParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject sharefolderDO = persistenceRemote.get("BulkEmailParams", criteria);
            if (sharefolderDO.isEmpty()) {
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("BulkEmailParams");
            String paramValue = (String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving BulkEmail Param:" + paramKey + " from DB.", ex);
        }
        return null;
    }

    /**
     * Inserts a row on first use and updates the first matching row afterwards, so each name keeps
     * one value; PARAM_ID is filled by the table's unique value generator.
     */
    private void updateEmailParam(String paramName, String paramValue) {
        try {
            Column col = new Column("BulkEmailParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL, false);
            DataObject symParamDO = persistenceRemote.get("BulkEmailParams", criteria);
            if (symParamDO.isEmpty()) {
                Row symParamRow = new Row("BulkEmailParams");
                symParamRow.set("PARAM_NAME", paramName);
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.addRow(symParamRow);
                persistenceRemote.add(symParamDO);
                logger.log(Level.FINER, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
            } else {
                Row symParamRow = symParamDO.getFirstRow("BulkEmailParams");
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.updateRow(symParamRow);
                persistenceRemote.update(symParamDO);
                logger.log(Level.FINER, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
        }
    }

    /**
     * Checks the data dictionary of the Helpdesk module rather than querying the database.
     */
    private boolean isTableAvailable(String tableName) throws Exception {
        boolean isTableAvailable = false;
        DataDictionary dd = MetaDataUtil.getDataDictionary("Helpdesk");
        TableDefinition tblDfn = dd.getTableDefinitionByName(tableName);
        if (tblDfn != null) {
            isTableAvailable = true;
        }
        return isTableAvailable;
    }

    /**
     * Creates the name-value table for the reject lists, keyed by a generated PARAM_ID, when the
     * data dictionary lacks it. Any failure is logged, not thrown, and the updates that follow
     * then fail on their own.
     */
    private void createBulkEmailParams() throws MetaDataException, DataAccessException, Exception {
        String sourceMethod = "BulkEmailParams";
        try {
            if (!isTableAvailable("BulkEmailParams")) {
                String tableName = "BulkEmailParams";
                TableDefinition tableDefinition = new TableDefinition();
                tableDefinition.setTableName(tableName);
                tableDefinition.setDisplayName(tableName);
                tableDefinition.setDescription("The parameters of bulk notification is stored in this table");
                ColumnDefinition colDefinition1 = createColumnDefinition("PARAM_ID", "BIGINT",
                        null, null, 20, false, true);
                // The generator named after the column supplies PARAM_ID values when
                // updateEmailParam adds rows without one.
                UniqueValueGeneration uniqValGen = new UniqueValueGeneration();
                uniqValGen.setGeneratorName("BulkEmailParams.PARAM_ID");
                colDefinition1.setUniqueValueGeneration(uniqValGen);
                if (colDefinition1 != null) {
                    tableDefinition.addColumnDefinition(colDefinition1);
                }

                ColumnDefinition colDefinition2 = createColumnDefinition("PARAM_NAME", "CHAR",
                        null, null, 100, false, false);
                if (colDefinition2 != null) {
                    tableDefinition.addColumnDefinition(colDefinition2);
                }
                ColumnDefinition colDefinition3 = createColumnDefinition("PARAM_VALUE", "CHAR",
                        null, null, 1000, false, false);
                if (colDefinition3 != null) {
                    tableDefinition.addColumnDefinition(colDefinition3);
                }
                PrimaryKeyDefinition pkDefinition = new PrimaryKeyDefinition();
                pkDefinition.addColumnName("PARAM_ID");
                pkDefinition.setName("BulkEmailParams_PK");
                tableDefinition.setPrimaryKey(pkDefinition);

                persistenceRemote.createTable("Helpdesk", tableDefinition);

                logger.logp(Level.INFO, sourceClass, sourceMethod, "BulkEmailParams table created successfully!!!");
            } else {
                logger.logp(Level.INFO, sourceClass, sourceMethod, "BulkEmailParams table already exists, so not created!!!");
            }
        } catch (Exception ex) {
            logger.logp(Level.WARNING, sourceClass, sourceMethod, "Exception while creating the 'BulkEmailParams' table definition!!!");
        }
    }
}
