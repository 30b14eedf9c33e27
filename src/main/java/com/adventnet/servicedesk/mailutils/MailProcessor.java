/*
 * Turns one fetched mail into help-desk records. processEMail reads the parsed headers and bodies
 * from ProcessMailMessage and runs any email command. It then decides whether the mail threads
 * onto an existing request (by forum topic, In-Reply-To/References headers or an id in the
 * subject) and maps the recipient addresses to departments. For each department it either appends
 * a conversation to the parent request or builds and saves a new one. addRequest,
 * addWorkOrderAndHistory and addConversation fill defaults, save rows, store inline images and
 * attachments, write history and send notifications. Per-mail state lives in fields of the shared
 * instance, so setMessage and initVariables must run before processEMail, and one mail must finish
 * before the next is set.
 */
package com.adventnet.servicedesk.mailutils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.Message;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

// Handles an incoming mail: runs email commands, threads replies onto existing requests,
// and creates requests for the recipient departments.
public class MailProcessor {

    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());

    /**
     * Single shared instance handed out by getInstance; every caller works on the same per-mail
     * fields declared below, which is why one mail's processing has to finish before another is
     * set.
     */
    private static MailProcessor mp = null;

    /**
     * Source class name passed to logp when the record-count query in getPreviousRecordCount
     * fails.
     */
    private static String sourceClass = "MailProcessor";

    /**
     * Mail set by setMessage and read by processEMail, which wraps it in ProcessMailMessage, and
     * by setMailHeaderProperties; it stays in place between mails until replaced.
     */
    Message m = null;

    /**
     * Null until initVariables runs; processEMail and the save helpers call it for attachments,
     * inline images, FCR history and notifications, so initVariables must precede processEMail.
     */
    WorkOrderUtil woUtil = null;

    /**
     * Buffer length in bytes used by copyFile, both for its read array and for the
     * BufferedInputStream it wraps around the source file.
     */
    private static int bl = 1024;

    /**
     * When false, checkContactDetails refuses to create an unknown sender, reports a
     * wrong-initialization error to administrators and returns null, which makes processEMail drop
     * the mail.
     */
    public boolean addUserThroEmail = true;

    /**
     * Set per mail when the subject contains the configured command subject; addRequest reads it
     * to decide whether command fields are applied. processEMail resets it on its normal exit and
     * on the requestid shortcut.
     */
    public boolean isEmailCommand = false;

    
    /**
     * Status chosen by business rules inside addRequest. addRequest restores the status that
     * existed before the rules ran, and processEMail applies this saved value after the request is
     * added, through updateStatusOnBusinessRule.
     */
    public Integer bizRuleStatusId = null;

    /**
     * Paths and names of inline images stored for the first request or conversation of the current
     * mail; later departments copy from its SRC_PATH instead of storing again. Cleared at the
     * start and on the normal end of processEMail.
     */
    private Hashtable inlineHash = null;

    /**
     * Returns the MailProcessor objects.
     *
     * @return
     *
     */
    public static synchronized MailProcessor getInstance() {
        // Created lazily on the first call; the method is synchronized so two threads making the
        // first call cannot each build an instance.
        if(mp == null) {
            mp = new MailProcessor();
        }
        return mp;
    }

    /**
     * Sets the Message object to be processed.
     *
     * @param msg The Message object to be processed
     *
     */
    public void setMessage(Message msg) {
        logger.log(Level.INFO,"FFF Inside the message constructor of MailProcessor");
        // Only keeps the reference; nothing is parsed until processEMail builds ProcessMailMessage
        // from it.
        m=msg;
    }

    /**
     * Initializes the service util variables.
     *
     * @return Success of operation.
     * @throws Exception
     */
    public boolean initVariables() throws Exception {

        //Initialize the variables
        woUtil = WorkOrderUtil.getInstance();

        // The return value is true whenever this line is reached; the useful effect is that woUtil
        // is set for the later save and notification helpers.
        return true;

    }

    /**
     * This method will process the header information and get more information like From, To, Subject, Content and other details. This will store the attachments if any.
     *
     * @exception Exception.
     * @return Success of operation.
     */
    public boolean processEMail() throws Exception {

        // Both processing calls below run before any getter is read, so every value taken from pmm
        // further down comes from this one parse of the mail.
        ProcessMailMessage pmm=new ProcessMailMessage(m);

        pmm.processMailHeaders();

        pmm.processMail();
        

        // Passed to setThreadedRequestEntries, which sets it true when a reply to a closed parent
        // must become a new request rather than a conversation on that parent.
        AtomicBoolean isNew=new AtomicBoolean(false);
        // Reset so images stored for a previous mail are never copied into this mail's requests.
        inlineHash = null;
        
        isEmailCommand = false;
        
        
        // Tracks whether the mail should be appended to an existing parent; the forum, header,
        // subject and per-department checks below switch it on and off in turn.
        boolean isThreadedReq = false;
        boolean isEmailCommandEnded = false;
        
        // Holds the Message-ID used to find the notification this mail answers; subject-based
        // threading further down runs only while it is still null.
        String replyID = null;

	    Long forumTopicId = null;
        
        pmm.getUniqueMailID();
        
        String sendersName = pmm.getSendersName();
        String fromAddress =pmm.getFromAddress();
        String toAddress = pmm.getToAddress();
        String ccAddress = pmm.getCCAddress();
        String bccAddress = pmm.getBCCAddress();
        String subject = pmm.getSubject();
        pmm.getMailDate();
        String mailContent = pmm.getMailContent();
        String htmlMailContent = pmm.getHtmlMailContent();
        String inReplyTo = pmm.getInReplyTo();
        String referencesHeader = pmm.getReferencesHeader();
        pmm.getCharset();
        String hasTxt = pmm.getMsgContainsTxt();
        String hasHtml = pmm.getMsgContainsHtml();

        // Raw X-Priority header value; getPriorityId later maps it onto a department priority when
        // the set_priority setting is "true".
        String priority = pmm.getXPriority();
        //Checking for null value
        if(fromAddress==null || fromAddress.trim().equals("")){
            // Subject and body are passed through htmlEncode because the error log entry and the
            // notification text are HTML.
            String str = "From address is empty in the e-mail. <br> Hence request is not getting generated out of the e-mail. <br>[Email Subject] :  <br>" + htmlEncode(subject) +". <br><br>[Email Content] : " + htmlEncode(mailContent) +"<br><br>";
            ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Issue in email processing",str);
            WorkOrderUtil.getInstance().notifySystemError("WARNING : Mail Processing",str);
            logger.log(Level.SEVERE, "Issue in Mail processing. Notification mail sent",str);
            return true;
        }
        // Trimmed once here so the forum-sender comparison and every contact lookup below see the
        // bare address.
        fromAddress=fromAddress.trim();
        
        
        // Collects command fields keyed by lowercase field name; later code adds mixed-case keys
        // departmentID, templateID and requestID for updateRequestEmailCommand.
        HashMap detailsHash = new HashMap();
        // Copy of the plain-text body used only for command parsing; the request itself is built
        // from htmlMailContent.
        String description = new String(mailContent);
        String isECenable = null;
        String ecSubject = null;
        String ecDelimitter = null;


        
        // An empty map means no command settings exist, leaving isECenable null and command
        // handling off for this mail.
        HashMap emailCommandDetails = ServiceDeskUtil.getInstance().getEmailCommandDetails();
        logger.log(Level.INFO,"emailCommandDetails"+emailCommandDetails);
        if(!emailCommandDetails.isEmpty()){
            isECenable = (String) emailCommandDetails.get("ISEMAILCOMMANDENABLE");
            ecSubject = (String)emailCommandDetails.get("SUBJECT");
            ecDelimitter = (String)emailCommandDetails.get("DELIMITTER");
            
        }

        
        
        // Case-insensitive substring test: with command subject "@Update", the subject "Re:
        // @update on my request" turns command mode on.
        if("on".equals(isECenable) && ecSubject!=null){
            String mailSubject = subject;
          mailSubject = mailSubject.toLowerCase();
          ecSubject = ecSubject.toLowerCase();
          isEmailCommand = mailSubject.contains(ecSubject);
          
        }
        
       logger.log(Level.INFO,"isemail Command"+isEmailCommand);

        if(isEmailCommand){
            // The command text is parsed from getText output, trimmed, instead of the raw body.
            if(description!=null){
            description = ServiceDeskUtil.getInstance().getText(description);
            description = description.trim();
            }

            int index = -1;
            String field1 = null;
            String value = null;
            String equal = "=";
            // The delimiter setting must be present whenever command mode is on; its length is
            // used to step past each delimiter while scanning.
            int parseIdLen = ecDelimitter.length();
            index = description.indexOf(ecDelimitter);

            int nextParseIndex = -1;
            int equalIndex = -1;

            // parses "<delimiter>field=value<delimiter>" pairs from the mail body
            while(index != -1){
                // Worked example with delimiter "##" and body "##priority=High## ##group=L1##":
                // index 0, "=" at 10, next "##" at 15 lies past it, so field "priority" (2..10)
                // and value "High" (11..15) are stored. The search resumes at 17, after the
                // closing "##", finds the next pair at 18 and stores group=L1 the same way.
                equalIndex = description.indexOf(equal,index+parseIdLen);

                // No "=" after the current delimiter means no further pair can follow, so parsing
                // stops.
                if(equalIndex == -1){
                    break;
                }
                nextParseIndex = description.indexOf(ecDelimitter,index+parseIdLen);
                // A delimiter before the "=" means the current one opened no pair, as in "##
                // ##a=b##", so parsing restarts at that later delimiter. With no later delimiter
                // nextParseIndex is -1, which also lands here and ends the loop.
                if(nextParseIndex<equalIndex){
                    index = nextParseIndex;
                    continue;
                }
                int endIndex = -1;
                if(equalIndex>index+parseIdLen){
                    field1 = description.substring(index+parseIdLen,equalIndex);
                    if(field1!=null){
                        field1 = field1.trim();
                    }
                    // A field name that is blank after trimming sets endIndex to the current
                    // delimiter, so the next search starts just past it.
                    if(!(field1.equals(""))){

                        endIndex = description.indexOf(ecDelimitter,equalIndex);
                        // A pair with no closing delimiter ends parsing; whatever follows its "="
                        // is not stored.
                        if(endIndex!=-1){
                            value = description.substring(equalIndex+1,endIndex);
                            if(value!=null){
                                value = value.trim();
                            }
                            // Empty values are dropped: "##level=##" gives field "level" and an
                            // empty value between positions 8 and 8, so nothing is added.
                            if(!(value.equals(""))){
                                // Field names are lowercased, so "Priority" and "priority" share a
                                // key; a field repeated in the body keeps its last value.
                                detailsHash.put(field1.toLowerCase(),value.trim());
                            }
                        }else{
                            break;
                        }
                    }else{
                        endIndex = index;
                    }
                }

                index = description.indexOf(ecDelimitter,endIndex+parseIdLen);
            }
        }

        logger.log(Level.INFO,"email Command details hashmap"+detailsHash);

        // A requestid command edits an existing request instead of creating one. If any check
        // below fails, processing falls through to the normal path with requestid already removed
        // from detailsHash.
        if(isEmailCommand && detailsHash.containsKey("requestid")){
            String woID = (String)detailsHash.remove("requestid");
            // A non-numeric requestid makes the Long constructor throw NumberFormatException,
            // which leaves processEMail through its throws clause.
            Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),new Long(woID),QueryConstants.EQUAL);
            // Only parent requests (ISPARENT true) can be edited this way.
            c = c.and(new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,QueryConstants.EQUAL));
            DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder",c);
            if(!woDO.isEmpty()){
                Row woRow = woDO.getRow("WorkOrder");
                Long departmentID = (Long)woRow.get("DEPARTMENTID");
                Long TemplateID = (Long)woRow.get("TEMPLATEID");
                Hashtable reqTemplateList = WorkOrderUtil.getInstance().templateDefinition(departmentID);
                // The request's template must be among the templates defined for its department.
                if(reqTemplateList.containsKey(TemplateID)){
                    // The "EmailCommand" argument makes checkContactDetails only look the sender
                    // up; it never creates a contact or adds department membership on this path.
                    Long User_ID = checkContactDetails(fromAddress,sendersName,departmentID,"EmailCommand");
                    if(User_ID!=null){
                        // A login name is required, so contacts without a login cannot run
                        // commands.
                        String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(User_ID.toString());
                        if(loginName!=null){
                            Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(User_ID,departmentID);
                            // The sender needs the ModifyRequests role in the request's own
                            // department.
                            if(roleVector.contains("ModifyRequests")){
                                // These keys are mixed case while parsed fields are all lowercase,
                                // so they never collide with command fields in detailsHash.
                                detailsHash.put("departmentID",departmentID);
                                detailsHash.put("templateID",TemplateID);
                                detailsHash.put("requestID",new Long(woID));
                                WorkOrderUtil.getInstance().updateRequestEmailCommand(detailsHash,User_ID);
                                // Reset before returning so the shared instance does not carry
                                // command mode into the next mail.
                                isEmailCommand = false;
                                return true;
                            }
                        }
                    }
                }
            }
        }

        //For those mails that has only text content
        //in the html mail part
        if (htmlMailContent == null){
            // Mails without an HTML body use the plain-text body as their HTML content.
            htmlMailContent = mailContent;
        }



        //covert only if msg has txt and no html part
        if(hasTxt.equals("Yes") && hasHtml.equals("No")) {
            htmlMailContent = StringUtil.getInstance().replaceTxtToHtml(htmlMailContent);
        }

        // The timing around getCleanHTML is only logged; it does not affect processing.
        long s = System.currentTimeMillis();
        // clean up html
        htmlMailContent = StringUtil.getInstance().getCleanHTML(htmlMailContent);

        long e = System.currentTimeMillis();
        long timeTaken = (e-s);
        logger.log(Level.INFO, "Total Time taken to parse html ::: " + timeTaken + " ms");


        // Line breaks are removed so the subject becomes a single-line title and the delimiter and
        // pattern searches below see one line.
        subject = subject.replaceAll("\n", "");
        subject= subject.replaceAll("\r", "");

        // Attachment content and the list of attachment names, handed together to storeAttachments
        // for the first department that stores attachments.
        Hashtable fileHash = pmm.getAttachedFilesHash();
        Vector fileNamesVec = pmm.getAttachedFileNamesVec();

        String hasInLine = pmm.getMsgContainsInline();
        HashMap modifiedMap = new HashMap();
        LinkedHashMap inlineMap = null;
        LinkedHashMap dup_inlineMap = null;
        // Inline images are renamed to their position plus extension: "logo.png" at index 0
        // becomes "0.png", "photo" at index 1 becomes "1.jpg", and "a.b.gif" at index 2 keeps
        // everything from the first dot, giving "2.b.gif". modifiedMap maps original to new name
        // for replaceInlineImages; inlineMap maps new name to content for storeInlineImages.
        if(hasInLine.equals("Yes")) {

            Vector inlineFilesNames = pmm.getInlineAttachedFileNamesVec();
            dup_inlineMap = pmm.getInlineAttachedFilesHash();
            if(dup_inlineMap!=null){
                inlineMap = new LinkedHashMap();
            }
            logger.log(Level.INFO,"Inline hasmap value is "+dup_inlineMap);

            //for replacing the inline attached image file names
            for(int cnt=0;cnt < inlineFilesNames.size(); cnt++){
                String fName = (String) inlineFilesNames.get(cnt);
                logger.log(Level.INFO,"fName :;;  "+fName);
                String ext = "";

                // The test is greater than 0, so a name starting with a dot, such as ".png", gets
                // the default ".jpg".
                if(fName.indexOf(".")>0) {
                    ext = fName.substring(fName.indexOf("."),fName.length());
                }

                ext = (((ext==null) || (ext.trim().equals("")))?".jpg":ext);

                modifiedMap.put(inlineFilesNames.get(cnt),cnt+ext);
                Object val = dup_inlineMap.get(fName);
                inlineMap.put(cnt+ext,val);
            }
            logger.log(Level.INFO,"Inline hasmap value in the second location is "+inlineMap);
        }






        logger.log(Level.INFO,"FFF FFF fileHash : "+fileHash);
        logger.log(Level.INFO,"FFF FFF fileNamesVec : "+fileNamesVec);

        boolean isForumMail = false;

        // Forum mails are recognised by a subject pattern; without a configured start pattern the
        // default "[FORUM : " … "]" is used, so "Re: [FORUM : 4521] Printer" yields topic 4521.
        String startPattern = ServiceDeskUtil.getInstance().getGlobalConfigValue("FORUM_PARSING","START_PATTERN");
        String endPattern = ServiceDeskUtil.getInstance().getGlobalConfigValue("FORUM_PARSING","END_PATTERN");
        if(startPattern == null) {
            startPattern = "[FORUM : ";
            endPattern = "]";
        }
        Long parentReqId = null;
        DataObject dataO = null;
        
	    forumTopicId = checkForForumThread(subject, startPattern, endPattern);
        // A topic id alone is not enough: the sender must also equal the configured forum sender
        // address, or its built-in default, for the mail to be handled as a forum mail.
        String forum_fromAdd = ServiceDeskUtil.getInstance().getGlobalConfigValue("ForumConfiguration","FromAddress");
        forum_fromAdd = forum_fromAdd != null ? forum_fromAdd : "noreply@zohodiscussions.com";
        forum_fromAdd = forum_fromAdd.trim();
        if(forumTopicId != null && fromAddress.equals(forum_fromAdd)) {
            isForumMail = true;
        }

        // Header threading is on unless the MergeOnHeader setting is exactly "false".
        boolean isMergeEnabedOnHeader = checkMergeEnabledOnHeader();
        
        
        if(isForumMail) {
            logger.log(Level.INFO, "This is a forum mail...");
            // A topic seen before maps to the request created for its first mail; a new topic
            // leaves parentReqId null, so a new request is created and the mapping is added
            // further down.
            parentReqId = getForumParentID(forumTopicId);
            if(parentReqId != null) {
                logger.log(Level.INFO,"isThreadedReq is made true");
                isThreadedReq = true;
            }
            dataO = getDataObjectForForumThreads(parentReqId);
        }
        
        else{
            // In-Reply-To wins over References when both are present; the whole References value
            // is used as the id in that case.
            if(inReplyTo != null || referencesHeader != null) {
                isThreadedReq = true;
                if(inReplyTo != null) {
                    replyID = inReplyTo;
                }
                else if( referencesHeader != null ) {
                    replyID = referencesHeader;
                }
            }
            if(!isMergeEnabedOnHeader){ // merging based on email header is disabled on mail fetch configuration .
                isThreadedReq = false;
                replyID = null;
            }

            // The reply id must equal the Message-ID of a notification dated within the last ten
            // days; the result carries that request with its states, queue, fields and
            // Notify_WorkOrder rows.
            if(isThreadedReq) { //replyID is there so checking the corresponding DO
                dataO =  getWODO4ThreadedRequest(replyID);

                // A match must link to a request through Notify_WorkOrder, and replies to a child
                // request (ISPARENT false) are not appended.
                if(!dataO.isEmpty() && dataO.containsTable("Notify_WorkOrder")){

                    if(dataO.containsTable("WorkOrder"))                        
                    {                            
                        Row woRow =dataO.getFirstRow("WorkOrder");                            
                        Boolean isWOParent =(Boolean)woRow.get("ISPARENT");
                        logger.log(Level.SEVERE, "isWOParent:::::::::"+isWOParent);
                        if(!isWOParent)
                        {
                            isThreadedReq = false;
                        }
                    }

                }
                else{
                    // Unmatched ids are cleared so the subject-based threading further down gets
                    // its chance.
                    logger.log(Level.INFO, "Though reply id : {0} is present, no request is there to match the replyid, hence setting the replyid to null", replyID);
                    replyID = null;
                    isThreadedReq = false;
                }
            }
            // With append_on_email_header "true", References ids are compared with stored
            // UNIQUEMAILID values. The split at ">" plus escaping turns "<a@x>\n\t<b@y>" into
            // "&lt;a@x&gt;" and "&lt;b@y&gt;": every id after the first loses its first two
            // characters, here the newline and tab.
            if(!isThreadedReq && referencesHeader != null){
                String isAppendOnHeader = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","append_on_email_header");
                if("true".equals(isAppendOnHeader)){
                    String[] refHeader = referencesHeader.split(">");                    
                    int len = refHeader.length;
                    String[] refHeaderArr = new String[len];
                    for(int i=0;i<len;i++){
                        String refHdr = refHeader[i];
                        String headerItem = refHdr.replace("<","&lt;");//NO I18N
                        headerItem += "&gt;";//NO I18N
                        if(i>0){
                            headerItem = headerItem.substring(2);
                        }
                        refHeaderArr[i] = headerItem;
                    }
                    Criteria crit = new Criteria(Column.getColumn("WorkOrder_EmailHeaders","UNIQUEMAILID"),refHeaderArr,QueryConstants.IN);//NO I18N
                    DataObject dobj = DataAccess.get("WorkOrder_EmailHeaders",crit);
                    // When stored headers match, one row's request becomes the parent; threading
                    // by this parent id continues below.
                    if(dobj.containsTable("WorkOrder_EmailHeaders")){ //NO I18N
                        Row woEmailHeader = dobj.getRow("WorkOrder_EmailHeaders"); //NO I18N
                        Long woId = (Long)woEmailHeader.get("WORKORDERID"); //NO I18N
                        isThreadedReq = true; //NO I18N
                        parentReqId = woId;
                    }
                }
            }
        }
        // The mail's own unique id, used to spot notifications sent from here and mails that were
        // already fetched.
        String messageID = pmm.getUniqueMailID();
        boolean isAddableRequest=true;
        Vector remove_dup_dept_ids = new Vector();
        // Recipients are mapped to departments through their incoming addresses; with no match the
        // default department comes back.
        Vector dept = getDepartmentIdsForEmail(toAddress,ccAddress,bccAddress);
        Long remove_dept_id = null;
        if(messageID != null){
            // When this mail is one of the recorded notifications (within ten days), the
            // department of its request is removed, so the notification does not open a request in
            // the department it came from.
            remove_dept_id = getRemoveDepartmentId_IfNotificationMail(messageID);
            // Departments that already created a request from this same message id are removed, so
            // a re-fetched mail is not added twice.
            remove_dup_dept_ids = getRemoveDepartmentId_IfAlreadyFechedMails(messageID);
        }
        if(remove_dept_id != null)
        {
            if(dept.contains(remove_dept_id)) {
                dept.removeElement(remove_dept_id);
                logger.log(Level.INFO,"This is a notification mail from this server but this mail contains same sender department recepient. So no need to add that as a new request . Notification for "+remove_dept_id);
            }
            else{
                logger.log(Level.INFO,"This is a notification mail from this server but this mail  doesn't contains same sender & Recepient department . Notification for "+remove_dept_id);
            }            
        }
        if(remove_dup_dept_ids != null)
        {
            for(int i=0;i<remove_dup_dept_ids.size();i++)
            {
                Long remove_dup_dept_id = (Long) remove_dup_dept_ids.get(i);
                logger.log(Level.INFO,"DepartmentIds for which Request should not be created "+remove_dup_dept_id);
                if(dept.contains(remove_dup_dept_id))
                {
                    dept.removeElement(remove_dup_dept_id);
                    logger.log(Level.INFO,"This mail is already fetched in this BU so new request is not created. "+remove_dup_dept_id);
                }
            }
        }
        // Once every department has been removed, the mail is not added as a new request.
        if(dept.size() > 0){
            logger.log(Level.INFO,"This mail contains more than one department recepient . Notification for "+remove_dept_id);
            isAddableRequest=true;
        }
        else{
            logger.log(Level.INFO,"This mail doesn't contains department recepient . Notification for "+remove_dept_id);
            isAddableRequest=false;
        }
        HashMap parentInfoMap = new HashMap();
        // Subject threading runs only for non-forum mails without a matched reply id.
        if(!isForumMail && replyID == null) {
            try{
                if(parentReqId == null) {
                    // Subject ids are matched per department; the map carries wo_id, wo_list with
                    // the parents found per department, and failed_dept for departments with no
                    // matching id.
                    parentInfoMap = getParentIdsFromTitle(subject,dept);
                    parentReqId = (Long)parentInfoMap.get("wo_id");

                }
                // An id taken from the subject threads the mail even without a notification match;
                // a child request still turns threading off.
                if(parentReqId != null) {
                    dataO = getWODO4ThreadedRequest(parentReqId);
                    isThreadedReq = true;
                    if(dataO.containsTable("WorkOrder"))                        
                    {                            
                        Row woRow =dataO.getFirstRow("WorkOrder");                            
                        Boolean isWOParent =(Boolean)woRow.get("ISPARENT");
                        logger.log(Level.SEVERE, "isWOParent:::::::::"+isWOParent);
                        if(!isWOParent)
                        {
                            isThreadedReq = false;
                        }
                    }
                }
                else {
                    // Otherwise the subject id is turned into the Message-ID of that request's
                    // recent notification and looked up like a header reply.
                    replyID = getReferenceIdForTitle(subject);
                    if(replyID != null) {
                        dataO = getWODO4ThreadedRequest(replyID);
                        isThreadedReq = true;
                    }
                }
            }
            catch(Exception ee)
            {
                // A subject parsing failure only costs threading; the mail continues as a new
                // request.
                logger.log(Level.SEVERE,"Exception while parsing subject for request threading.",ee);
            }
        }
        // Both stay null when subject parsing did not run; failedDeptList is also null when every
        // department found its id.
        ArrayList failedDeptList =(ArrayList) parentInfoMap.get("failed_dept");        
        ArrayList woList =(ArrayList) parentInfoMap.get("wo_list");
        logger.log(Level.INFO, "FFF FFF isThreadedReq : " + isThreadedReq + " FFF FFF replyID : " + replyID);
        // A further guard against own notifications: if the message id is in
        // Notification_MessageId, no request is added. It runs only when the notification join
        // above found nothing and departments remain.
        if(remove_dept_id == null && messageID != null && dept.size()>0 ){
            logger.log(Level.INFO,"This may be a notification mail from this server and this mail does not contains department recepient .So check for normal notification check ");
            isAddableRequest = isNotificationMail(messageID);
            isAddableRequest =!isAddableRequest;
        }
        if(isAddableRequest)
        {
            pmm.getCharset();
            // Defaulted only for this local; the stored priority comes from getPriorityId later.
            String emailPriority = pmm.getXPriority();
            if(emailPriority == null){
                emailPriority = "Not Provided";
            }
            pmm.getMailSize();
            logger.log(Level.INFO, "FFF sendersName : " + sendersName
                    + " FFF fromAddress : " + fromAddress + " FFF toAddress : " + toAddress
                    + " FFF ccAddress : " + ccAddress + " FFF bccAddress : " + bccAddress);



            // Template request for this mail; each department gets this object or a clone of it.
            DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

            Row woRow = new Row("WorkOrder");
            woRow.set("TITLE", subject);
            // DUEBYTIME starts at 0, and COMPLETEDTIME is set to 0 further down; both stay zero
            // until later steps set them.
            woRow.set("DUEBYTIME", new Long(0));
            Row woDesc = new Row("WorkOrderToDescription");
            // The short DESCRIPTION is the HTML body with markup removed and trimmed with a limit
            // of 245, while the full HTML goes to WorkOrderToDescription.
            String woDescription = new String(htmlMailContent);
            if(woDescription != null) {
                woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 245);
            }
            woRow.set("DESCRIPTION", woDescription);
            boolean addDescAttachment = false;
            int mailLen = 0;
            if(htmlMailContent != null) {
                mailLen = htmlMailContent.length();
            }
            else if(mailContent != null){
                mailLen = mailContent.length();
            }
            // Bodies of 65535 characters or more are still stored in full, but addDescAttachment
            // is set so the body is also saved as RequestDescription.html after the request is
            // added.
            if( mailLen < 65535 ) {    //to find the message size
                woDesc.set("FULLDESCRIPTION", htmlMailContent);
                woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
            }
            else {
                woDesc.set("FULLDESCRIPTION", htmlMailContent);
                woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
                addDescAttachment = true;
            }
            dataObj.addRow(woDesc);
            dataObj.addRow(woRow);

            //Adding Recepients address values..
            addWorkOrder_RecipientsEntries(toAddress,ccAddress, bccAddress, dataObj);        

            //Create deep cloned data object for mail filter check
            DataObject cloneDO = (DataObject)dataObj.clone();
            // The sender's contact row goes only into the clone, so the mail filter can match on
            // the From address without that row reaching the saved request.
            Row contactRow = new Row("AaaContactInfo");
            contactRow.set("EMAILID",fromAddress);
            cloneDO.addRow(contactRow);
            logger.log(Level.FINE, "Cloned object : {0}",cloneDO);
            // A false result means a filter condition matched; the mail is logged as spam and
            // dropped without any request.
            if(!ServiceDeskUtil.getInstance().checkMailFilter(cloneDO)){
                String msg = " Mail Filter condition matched. Hence not creating a new request. \n Sender Name : " + sendersName + "\n From Address : " +fromAddress +"\n Title : "+ subject;
                logger.log(Level.SEVERE,msg);
                ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk","Spam mail filter condition matched",msg);
                return true;
            }

            Long crTimeLong = new Long(System.currentTimeMillis());
            logger.log(Level.INFO, "FFF crTimeLongVV : " + crTimeLong);
            woRow.set("CREATEDTIME", crTimeLong);
            woRow.set("LASTUPDATED", crTimeLong);
            // Requests built from mail are recorded as created by the system user.
            woRow.set("CREATEDBYID", ServiceDeskUtil.getInstance().getSystemUser());
            woRow.set("COMPLETEDTIME", new Long("0"));


            // Adds the states, fields and header rows, including the RecentWO_EmailHeaders row
            // that later lets a re-fetched copy of this mail be recognised.
            dataObj = setMailHeaderProperties(dataObj, m, pmm);

            logger.log(Level.INFO,"Checking if this is a forum mail");
            // The first mail of a new forum topic records the topic-to-request mapping, so later
            // forum mails for that topic thread onto this request.
            if(isForumMail && parentReqId == null){
                logger.log(Level.INFO, "Adding the WorkOrderThread_Forums data into dataObj");
                Row woThreaded_forums = new Row("WorkOrderThread_Forums");
                woThreaded_forums.set("PARENT_WOID",woRow.get("WORKORDERID"));
                woThreaded_forums.set("FORUM_TOPIC_ID",forumTopicId);
                dataObj.addRow(woThreaded_forums);
            }

                logger.log(Level.FINE, "before BR : " + dataObj);                                        

            Long parent_dept_id = null;
            // The parent's department decides which department may append; without one, threading
            // is dropped.
            if(isThreadedReq){
                if(dataO!=null && dataO.containsTable("WorkOrder")){
                    parent_dept_id = (Long)dataO.getFirstValue("WorkOrder","DEPARTMENTID");
                }
                // A null parentReqId means the parent was found through a header match, so its id
                // is read from the fetched rows.
                if(parentReqId == null){
                    parentReqId = (Long)dataO.getFirstValue("WorkOrder","WORKORDERID");
                }
                if(parent_dept_id == null){
                    isThreadedReq = false;
                }
            }
            boolean addReqInParentDept = false;
            // With AddReqInParentDept on and the parent moved to another department, only the
            // parent's department is kept, whatever the recipients. If that department is also the
            // one the notification came from, the mail is dropped.
            if(isThreadedReq && parent_dept_id != null){
                addReqInParentDept = checkForAddInParentDept(dataO);
                logger.log(Level.INFO, "returned addReqInParentDept  "+addReqInParentDept);
                if(addReqInParentDept) {
                    logger.log(Level.INFO,"Clearing all deptids related to mailids and adding dept of parent request id");
                    dept.clear();
                    dept.add(parent_dept_id);
                    if(remove_dept_id != null)
                    {
                        if(dept.contains(remove_dept_id) ){
                            logger.log(Level.INFO,"This is a notification mail from this server but this mail needs to apppend to the request from the same department. So no need to add that as a new request . Notification for "+remove_dept_id);
                            isAddableRequest = false;
                            return true;
                        }
                    }
                }
            }

            logger.log(Level.INFO, "dept arrylist "+dept);
            // Falls back to the default department when no department is left.
            if(dept.size() < 1){
                Long defaultdeptid = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
                dept.addElement(defaultdeptid);
            }

            if( dept.size() > 0 )
            {
                DataObject data_dpt_based = null;
                DataObject newAdd = null;

                // The clone is taken before any department-specific change, so departments after
                // the first start from the untouched template.
                if(dept.size() > 1){
                    newAdd = (DataObject)dataObj.clone();
                }
                Hashtable attachInfoHash = null;

                // A parent outside the target departments is not appended to; each department then
                // gets a new request.
                if(parent_dept_id != null && !dept.contains(parent_dept_id)){
                    isThreadedReq = false;
                }

                String isAppendOnHeader = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","append_on_email_header");
                String appendEmailFromOtherBU = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","append_on_other_bu");
                int deptLen = dept.size();
                // With append_on_other_bu "true" the order is rebuilt: parent's department first,
                // then matched departments, then failed ones. Example: dept [3,5,7], failed [7],
                // parent in 5 gives success [3,5]; 5 differs from the first entry 3, so the result
                // is [5,3,7].
                if("true".equals(appendEmailFromOtherBU)){
                    Long doDeptId = null;
                    if(dataO != null){
                        Row woRow1 = dataO.getRow("WorkOrder"); /*NO I18N*/                
                        if(woRow1 != null){
                            doDeptId = (Long)woRow1.get("DEPARTMENTID");/*NO I18N*/
                        }
                    }
                    if(failedDeptList != null){
                        ArrayList successList = new ArrayList();
                        for(int i = 0;i<deptLen;i++){                        
                            Long deptId = (Long)dept.get(i);
                            if(!failedDeptList.contains(deptId)){
                                successList.add(deptId);
                            }
                        }
                        dept = new Vector();
                        Long firstDeptId = null;
                        if(successList.size()>0){
                            firstDeptId = (Long)successList.get(0);
                        }
                        if(doDeptId != null && !doDeptId.equals(firstDeptId)){
                            dept.add(doDeptId);
                        }
                        Iterator itr = successList.iterator();
                        while(itr.hasNext()){
                            Long localDeptId = (Long)itr.next();
                            if(!dept.contains(localDeptId)){
                                dept.add(localDeptId);
                            }
                        }
                        itr = failedDeptList.iterator();
                        while(itr.hasNext()){
                            Long localDeptId = (Long)itr.next();                                
                            dept.add(localDeptId);
                        }
                        deptLen = dept.size();
                    }
                    else{
                        // Without a failed list, the parent's department is moved to the front and
                        // the others keep their order.
                        Vector dept1 = new Vector();
                        if(doDeptId != null){
                            dept1.add(doDeptId);
                        }
                        Iterator itr = dept.iterator();
                        while(itr.hasNext()){                    
                            Long localDeptId = (Long)itr.next();
                            if(!dept1.contains(localDeptId)){
                                dept1.add(localDeptId);
                            }
                        }
                        dept = dept1;
                    }
                }
                for(int dptloop=0;dptloop<deptLen;dptloop++)
                {
                    // The first department reuses dataObj; later ones clone newAdd, so each
                    // department saves its own rows.
                    Long dpt_based_departmentId = (Long)dept.get(dptloop);
                    logger.log(Level.INFO, "Inside For loop dptloop"+dptloop+"   department id  "+dpt_based_departmentId+"    "+parent_dept_id);

                    Boolean isThreadedReqDept = false;
                    if(dptloop > 0) {
                        data_dpt_based = (DataObject)newAdd.clone();
                    }
                    else {
                        data_dpt_based = dataObj;
                    }
                    // Only the parent's own department appends to it; other departments create new
                    // requests unless the per-department lookup below finds them a parent.
                    if(parent_dept_id != null && parent_dept_id.equals(dpt_based_departmentId)){
                        isThreadedReqDept = isThreadedReq;
                    }
                        Boolean isParentValue = true;

                    logger.log(Level.INFO, "FFF FFF isThreadedReq : " + isThreadedReq+ "    " + woList);
                    logger.log(Level.INFO, "FFF FFF isThreadedReqDept : " + isThreadedReqDept);
                    logger.log(Level.FINE,"data_dpt_based in thread req : " + data_dpt_based);

                    // When dataO holds no WorkOrder, each department looks for its own parent:
                    // failed departments by In-Reply-To matches in that department, the others
                    // from the subject's wo_list.
                    if(dataO != null) {
                        if(failedDeptList != null){
                            if(!dataO.containsTable("WorkOrder")){
                                if(failedDeptList.contains(dpt_based_departmentId)){
                                    // The In-Reply-To ids get the same escaping as References; the
                                    // query keeps requests of this department whose stored
                                    // UNIQUEMAILID or INREPLYTO matches, highest id first.
                                    if("true".equals(isAppendOnHeader) && inReplyTo != null){
                                        String[] replyToHeader = inReplyTo.split(">");                    
                                        int len = replyToHeader.length;
                                        String[] inReplyToHeaderArr = new String[len];
                                        for(int i=0;i<len;i++){
                                            String replyToHdr = replyToHeader[i];
                                            String headerItem = replyToHdr.replace("<","&lt;");//NO I18N                                                
                                            if(i>0){
                                                headerItem = headerItem.substring(2);
                                            }
                                            headerItem += "&gt;";//NO I18N
                                            inReplyToHeaderArr[i] = headerItem;
                                        }
                                        SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder")); // NO I18N
                                        
                                        Join join = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);//NO I18N
                                        sq.addJoin(join);
                                        join = new Join("WorkOrder","WorkOrder_EmailHeaders",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN);//NO I18N
                                        sq.addJoin(join);
                                        sq.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));//NO I18N
                                        sq.addSelectColumn(Column.getColumn("WorkOrder","DEPARTMENTID"));//NO I18N
                                        sq.addSortColumn(new SortColumn(Column.getColumn("WorkOrder","WORKORDERID"),false));// NO I18N
                                        sq.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));//NO I18N
                                        sq.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID"));

                                        Criteria crit = new Criteria(Column.getColumn("WorkOrder","DEPARTMENTID"),dpt_based_departmentId,QueryConstants.EQUAL);
                                        Criteria headerCrit = new Criteria(Column.getColumn("WorkOrder_EmailHeaders","UNIQUEMAILID"),inReplyToHeaderArr,QueryConstants.IN);
                                        headerCrit = headerCrit.or(new Criteria(Column.getColumn("WorkOrder_EmailHeaders","INREPLYTO"),inReplyToHeaderArr,QueryConstants.IN));
                                        crit = crit.and(headerCrit);
                                        sq.setCriteria(crit);
                                        DataObject dobj = DataAccess.get(sq);
                                        if(dobj.containsTable("WorkOrder")){ //NO I18N                        
                                            Row woRow1 = dobj.getRow("WorkOrder"); //NO I18N
                                            Long woId = (Long)woRow1.get("WORKORDERID"); //NO I18N
                                            // These assignments also change isThreadedReq,
                                            // parentReqId and dataO for the departments processed
                                            // after this one.
                                            isThreadedReq = true; //NO I18N
                                            parentReqId = woId;
                                           
                                            
                                            
                                            dataO = getWODO4ThreadedRequest(parentReqId);
                                        
                                            
                                                if(dataO.containsTable("WorkOrder"))
                                                {
                                                    woRow =dataO.getFirstRow("WorkOrder");
                                                    Boolean isWOParent =(Boolean)woRow.get("ISPARENT");
                                                    if(!isWOParent)
                                                    {
                                                        isThreadedReq = false;
                                                    }
                                                }
                                            
                                            isThreadedReqDept = isThreadedReq;
                                        }
                                    }
                                }
                                else{
                                    // Picks this department's request out of the ids parsed from
                                    // the subject; an empty result leaves the current threading
                                    // flag in place.
                                    dataO = getWODobj(woList,dpt_based_departmentId);
                                    if(dataO.containsTable("WorkOrder")){ //NO I18N                                            
                                        woRow = dataO.getFirstRow("WorkOrder");//NO I18N 
                                        Long woId = (Long)woRow.get("WORKORDERID");//NO I18N
                                        Boolean isWOParent = (Boolean)woRow.get("ISPARENT");
                                        parentReqId = woId ;
                                        if(!isWOParent)
                                        {
                                            isThreadedReq = false ;
                                        }
                                    }
                                    isThreadedReqDept = isThreadedReq;
                                }
                            }
                        }
                        else{
                            if(!dataO.containsTable("WorkOrder") && woList != null){ //NO I18N
                                dataO = getWODobj(woList,dpt_based_departmentId);
                                if(dataO.containsTable("WorkOrder")){ //NO I18N                                            
                                    woRow = dataO.getFirstRow("WorkOrder");//NO I18N 
                                    Long woId = (Long)woRow.get("WORKORDERID");//NO I18N
                                    Boolean isWOParent = (Boolean)woRow.get("ISPARENT");
                                    parentReqId = woId ;
                                    if(!isWOParent)
                                    {
                                        isThreadedReq = false ;
                                    }
                                }
                                isThreadedReqDept = isThreadedReq;
                            }
                        }
                    }
                    //** Contact Details Check
                    Long userID = checkContactDetails(fromAddress,sendersName,dpt_based_departmentId);
                    // Zero is the reject signal checkContactDetails returns under the RejectMail
                    // setting; the whole mail stops here, including any departments not yet
                    // processed.
                    if(userID != null && userID.equals(new Long(0))){
                            logger.log(Level.INFO, "Unknown user so do not create request");
                            return true;
                    }
                    // Null means the sender could neither be found nor created; the mail is
                    // reported to administrators and dropped.
                    if (userID == null){
                        logger.log(Level.SEVERE, "FFF User Does not exist. SO RETURNING and dropping the email.");
                        String str = "Error while fetching user info for the <br>[Email Address] : " + htmlEncode(fromAddress) + " <br>[Sender's Name] : " + htmlEncode(sendersName) + " <br>[Email Subject] :  " + htmlEncode(subject) +" <br> Hence request is not getting generated out of the e-mail.  <br><br>[Email Content] : <br>"+htmlEncode(mailContent) +"<br>";
                        ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Unable to fetch contact.",str);
                        WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching",str);
                        logger.log(Level.SEVERE, "Unable to fetch contact. Notification mail sent " + str);
                        return true;
                    }
                    // For a command on an appended mail, the parent's department, template and id
                    // go into detailsHash when the sender has a login and ModifyRequests in this
                    // department; otherwise command mode is switched off.
                    if(isEmailCommand && dataO!=null && !dataO.isEmpty() && dataO.containsTable("WorkOrder")){
                        Row woParentRow = dataO.getFirstRow("WorkOrder");
                        Long workOrderID = (Long)woParentRow.get("WORKORDERID");
                        Long department_ID = dpt_based_departmentId;
                        if(userID!=null){
                            String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userID.toString());
                            if(loginName!=null){                        
                                Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userID,department_ID);
                                if(roleVector.contains("ModifyRequests")){
                                    detailsHash.put("departmentID",(Long)woParentRow.get("DEPARTMENTID"));
                                    detailsHash.put("templateID",(Long)woParentRow.get("TEMPLATEID"));
                                    detailsHash.put("requestID",(Long)woParentRow.get("WORKORDERID"));
                                }else{
                                    isEmailCommand = false;
                                }
                            }else{
                                isEmailCommand = false;
                            }

                        }else{
                            isEmailCommand = false;
                        }
                    }

                    Long moduleID = null;
                    String module = "";
                    logger.log(Level.INFO, "checkinggggggggggggggggg  "+isThreadedReqDept );
                    ArrayList brArray = new ArrayList();
                    // Append path: X-Priority may first set the parent's priority, then
                    // setThreadedRequestEntries updates the parent's status and reply markers.
                    if(isThreadedReqDept) { //Thread req                        
                        DataObject newDO = dataO;
                        Integer priorityId = getPriorityId(priority,dpt_based_departmentId);
                        if(priorityId != null){
                            Row wos = dataO.getRow("WorkOrderStates");
                            wos.set("PRIORITYID",priorityId);
                            dataO.updateRow(wos);
                        }
                        dataO = setThreadedRequestEntries(dataO, data_dpt_based, parentReqId,isNew);
                        logger.log(Level.FINE,"newwwwwwwwwwwwwwwwwwww "+isNew.get()+" ::::::::::::::: "+dataO);
                        // A closed parent that may not be reopened turns this mail into a new
                        // request for this department, handled by the block that follows.
                        if(isNew.get()){
                            isThreadedReq = isThreadedReqDept = false;
                            isParentValue = true;
                        }
                        else{
                            // The conversation carries the mail's subject, body and addresses; the
                            // From address is added to the map separately.
                            HashMap conversationDetails = getConversationDetails(subject, parentReqId, userID, htmlMailContent, toAddress, ccAddress, bccAddress);
                            conversationDetails.put("FROM_ADDRESS",fromAddress); //NO I18N

                            DataObject add_dob = addConversation(conversationDetails, pmm, addDescAttachment, modifiedMap, inlineMap, isEmailCommand, ecDelimitter);
                            Long conversationID = (Long)add_dob.getRow("Conversation").get("CONVERSATIONID");
                            // Saves the parent's states row as changed by
                            // setThreadedRequestEntries.
                            ResourcesUtil.getInstance().getPersistenceRemote().update(dataO);
                            // newDO is the parent as fetched before the update; its
                            // WorkOrderStates row carries the priority change used for the history
                            // diff and the ids used for notifications.
                            addWorkOrderAndConversHistory(add_dob,newDO);
                            ServiceDeskUtil.getInstance().enterIndexDetails("Conversation","Request","Add",conversationID,dpt_based_departmentId);
                            moduleID = conversationID;
                            module = "Conversation";

                        }
                    }
                    // New-request path, also taken after a closed parent refused reopening for
                    // this department.
                    if(!isThreadedReqDept) {  //Add new request
                        
                        
                        // The WorkOrder_Threaded row points THD_WOID at the request's own id.
                        Row woThdRow = new Row("WorkOrder_Threaded");
                        
                        woThdRow.set("THD_WOID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
                        woThdRow.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
                            Row wo_Row = data_dpt_based.getRow("WorkOrder");
                            wo_Row.set("DISPLAYSTATUS",true);
                            data_dpt_based.updateRow(wo_Row);
                        data_dpt_based.addRow(woThdRow);                        

                        Integer priorityId = getPriorityId(priority,dpt_based_departmentId);
                        // An email-command priority wins over the X-Priority header.
                        if(priorityId != null && !detailsHash.containsKey("priority")){
                            Row wos = data_dpt_based.getRow("WorkOrderStates");
                            wos.set("PRIORITYID",priorityId);
                            data_dpt_based.updateRow(wos);
                        }

                        logger.log(Level.INFO, "FFF Before putting the userID : " +userID + " DepartmentID : "+ dpt_based_departmentId);
                        // MODEID is the department's configured email mode.
                        Integer emailDeptModeID = DBUtilities.getInstance().getEmailModeID(dpt_based_departmentId);

                        if(data_dpt_based!=null && data_dpt_based.containsTable("WorkOrder")){
                            Row woRow_dup = data_dpt_based.getRow("WorkOrder");                            
                            woRow_dup.set("REQUESTERID", userID);
                            woRow_dup.set("MODEID",emailDeptModeID);
                            woRow_dup.set("DEPARTMENTID", dpt_based_departmentId);
                            data_dpt_based.updateRow(woRow_dup);
                        }

                        // Set before addRequest, so the end-of-loop command update is skipped once
                        // a new request carries the command fields.
                        isEmailCommandEnded = true;
                        // Recipient addresses are passed so addRequest can map this department's
                        // incoming addresses to a group.
                        String allAddress = toAddress+","+ccAddress;
                        brArray = addRequest(userID,data_dpt_based,dpt_based_departmentId,allAddress,detailsHash,emailCommandDetails);
                        DataObject added_do = addWorkOrderAndHistory(data_dpt_based,isThreadedReqDept, pmm, addDescAttachment, modifiedMap, inlineMap, brArray);
                        // Applies the status chosen by business rules, which addRequest held back
                        // in bizRuleStatusId until the request was saved.
                        WorkOrderUtil.getInstance().updateStatusOnBusinessRule(added_do, bizRuleStatusId);
                        Row dup_row = added_do.getRow("WorkOrder");
                        Long techID = (Long) added_do.getFirstValue("WorkOrderStates", "OWNERID");
                        // An owner set by defaults, rules or a command receives the assignment
                        // notification.
                        if (techID != null) {
                            WorkOrderUtil.getInstance().notifyOnRequest((Long) dup_row.get("WORKORDERID"), (Long) dup_row.get("REQUESTERID"), "RequestOnAssign");
                        }
                        boolean isAutoIntegrated = WorkOrderUtil.getInstance().autoInvocation(added_do,"REQ_CREATE",(Long)dup_row.get("WORKORDERID"),null,null,(Long)dup_row.get("DEPARTMENTID"));
                        logger.log(Level.FINE,"isAutoIntegrated::::"+isAutoIntegrated);
                        ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add",(Long)dup_row.get("WORKORDERID"),dpt_based_departmentId);
                        moduleID = (Long)dup_row.get("WORKORDERID");
                        module = "Request";
                    }

                    // The storm check runs after this department's record was added, so the count
                    // includes it. With INTERVAL "10" and FREQUENCY "5", five or more requests
                    // from this user in this department within 600000 ms stop fetching.
                    String stopMailFecthingstr = checkForMailFetchStop(userID,dpt_based_departmentId);
                    String[] strArray = stopMailFecthingstr.split("&&");
                    String frequency = null;
                    String interVal = null;
                    String stopMailFetching = null;

                    for (int i = 0;i < strArray.length;i++){
                        if(strArray[i].startsWith("stopMailFetching")){
                            stopMailFetching = strArray[i].split("=")[1];
                        }
                        else if(strArray[i].startsWith("frequency")){
                            frequency = strArray[i].split("=")[1];
                        }
                        else if(strArray[i].startsWith("interVal")){
                            interVal = strArray[i].split("=")[1];
                        }
                    }

                    // The only false return of processEMail; it comes after this department's
                    // request or conversation was saved.
                    if("true".equals(stopMailFetching)){
                        logger.log(Level.INFO, "The mail from "+fromAddress+" seems to be repeated user : So Stop mail fetching");
                        String str="Since supportcenter has received more than "+frequency+" emails in a span of "+interVal+" minutes from "+fromAddress+", the mail fetching is stopped based on the configuration available at Mail Server Settings -> Mail Loop & Mail Storm Prevention Settings."+"<br>"+"<br>"+"You can either provide a higher value for the frequency configuration or disable the setting, if your mail server already handles this.";
                        ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Mail from repeated user",str);
                        WorkOrderUtil.getInstance().notifySystemError("WARNING : Mail fetching process stopped",str);
                        return false;
                    }

                    if(!isEmailCommandEnded && isEmailCommand && !data_dpt_based.isEmpty()){
                        // Until a new request has been created for some department, command mode
                        // blanks the delimiter out of this department's full description.
                        Row woToDescp = data_dpt_based.getRow("WorkOrderToDescription");
                        String woDescrip = (String)woToDescp.get("FULLDESCRIPTION");
                        String delimiter = (String)emailCommandDetails.get("DELIMITTER");
                        if(woDescrip.contains(delimiter)){
                            woDescrip = woDescrip.replaceAll(Pattern.quote(delimiter), " ");
                            woToDescp.set("FULLDESCRIPTION",woDescrip);
                            data_dpt_based.updateRow(woToDescp);
                        }
                    }


                        // Attachments are stored from the mail once, for the first department that
                        // reaches here; later departments copy the stored files into their own
                        // folder and register them. Failures are logged and do not undo the
                        // request.
                        if ((fileNamesVec != null) && (fileNamesVec.size() != 0)) {
                            logger.log(Level.INFO, "FFF FFF Attachments found... ");

                            try
                            {
                                if(attachInfoHash == null) {
                                    logger.log(Level.INFO, "attachInfoHash is null... so storing");
                                    //store the attachments retrived from mailServer into respective folders
                                attachInfoHash = woUtil.storeAttachments(fileNamesVec, fileHash, new Long(System.currentTimeMillis()), moduleID, userID,module);
                            }
                                else {
                                    logger.log(Level.INFO, "attachInfoHash is not null... so copying");
                                    String srcPath = (String) attachInfoHash.get("SRC_PATH");
                                    logger.log(Level.INFO, "srcPath : " + srcPath);
                                    String attachments = (String) attachInfoHash.get("ATTACHMENT_NAMES");
                                    logger.log(Level.INFO, "attachments : " + attachments);
                                    String attSize = (String) attachInfoHash.get("ATTACHMENT_SIZES");
                                    logger.log(Level.INFO, "attSize : " + attSize);
                                    long crTime = System.currentTimeMillis();
                                    logger.log(Level.INFO, "crTime : " + crTime);
                                    // The folder and the attachment records below share crTime, so
                                    // the month in the path matches the registration.
                                    String targetPath = getTargetPath(crTime,moduleID,module);
                                    logger.log(Level.INFO, "targetPath : " + targetPath);
                                    //First create a folder with corresponding directories..
                                    logger.log(Level.INFO, "Trying to create directory for the target path...");
                                    File f1 = new File(targetPath);
                                    f1.mkdirs();

                                    //copy the attachments from source to target
                                    logger.log(Level.INFO, "Copying file from " + srcPath + " to " + targetPath);
                                    // ATTACHMENT_NAMES joins names with "##scp##"; the backslash
                                    // in the split pattern escapes the first '#'.
                                    String[] fname = attachments.split("\\##scp##");
                                    int attachmentsLen = fname.length;
                                    //Copy each and every file from source to target in loop
                                    for (int x = 0; x < attachmentsLen; x++) {
                                        logger.log(Level.INFO, "File Name is : " + fname[x]);
                                        String s1 = srcPath + File.separator + fname[x];                                        
                                        logger.log(Level.INFO, "s1 : " + s1);
                                        String t1 = targetPath + File.separator + fname[x];
                                        logger.log(Level.INFO, "t1 : " + t1);
                                        copyFile(s1, t1);
                                    }

                                    //After copying the file from source to target
                                    //We can make an entry for that successfully completed job.
                                    logger.log(Level.INFO, "Making an entry for using AttachmentUtil WORKORDERID/CONVERSATIONID : " + moduleID);
                                    AttachmentUtil.getInstance().addAttachments(attachments, attSize, module, userID, moduleID,new Long(crTime).longValue());

                                } //end else
                            }
                            catch (Exception fileE)
                            {
                                logger.log(Level.SEVERE, "Error in storing attachment in request", fileE);

                            }
                            } else {
                                logger.log(Level.INFO, "FFF FFF No attachments found... ");
                            }

                        // A command on an appended mail is applied to the parent through
                        // updateRequestEmailCommand, using the keys put into detailsHash earlier.
                        if(!isEmailCommandEnded && isEmailCommand && !dataO.isEmpty()){
                    WorkOrderUtil.getInstance().updateRequestEmailCommand(detailsHash,userID);
                }
            }
            }
            else{
                
                logger.log(Level.SEVERE, "Department was null");
            
            }

        }
        else{
            logger.log(Level.INFO, "Since this may be a notification mail or already added as a request, It is not processed as new request.");
        }
        // Resets the shared state so the next mail starts clean.
        this.isEmailCommand = false;
        this.inlineHash = null;
        return true;
    }


    /**
     * Loads a request with its states and optional queue rows by id; used for forum parents.
     */
    private DataObject getDataObjectForForumThreads(Long parentReqId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("WorkOrder"));
        Join j1 = new Join("WorkOrder", "WorkOrderStates",
                new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        sqImpl.addJoin(j1);
        Join j2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);
        sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentReqId, QueryConstants.EQUAL));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        return dataO;
    }

    /**
     * Finds the request a reply answers: the Notification whose MESSAGEID equals replyID and whose
     * date lies within the last ten days, joined to its request with states, queue, fields and
     * Notify_WorkOrder rows. An empty result means no recent notification matched.
     */
    public DataObject getWODO4ThreadedRequest(String replyID) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Notification"));
        Join j1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j1);
        Join j2 = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);
        Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        sqImpl.addJoin(j3);
        Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j4);
        Join j5 = new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j5);

        Criteria crit1 = new Criteria(Column.getColumn("Notification", "MESSAGEID"), replyID, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), new Long(getFromDateForNotif()), QueryConstants.GREATER_THAN);
        Criteria crit = crit2.and(crit1);
        sqImpl.setCriteria(crit);
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));

        // The SQL text is built only for FINE logging.
        String query = RelationalAPI.getInstance().getSelectSQL(sqImpl);
        logger.log(Level.FINE, "workorder query in getWODO4ThreadedRequest is : "+query);
        DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO : "+dataO);
        return dataO;
    }

    /**
     * Loads a request by id with its states and optional queue row; unlike the String overload, no
     * date limit applies.
     */
    public DataObject getWODO4ThreadedRequest(Long woId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j3 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
        sqImpl.addJoin(j3);
        Join j4 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j4);
        sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        DataObject dataO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO for woId : "+dataO);
        return dataO;
    }

    /**
     * Cuts a reply at the first "When replying, type your text above this line" marker and then at
     * the first occurrence of toAddress; "Thanks\nWhen replying…\nold" becomes "Thanks\n". Both
     * arguments must be non-null.
     */
    private String formatDescription(String descForm,String toAddress){
        int index = descForm.indexOf("When replying, type your text above this line");
        if(index != -1){
            descForm = descForm.substring(0,index);
        }
        index = descForm.indexOf(toAddress);
        if(index != -1){
            descForm = descForm.substring(0,index);
        }
        return descForm;
    }

    /**
     * Checks whether messageID appears in Notification_MessageId; query errors are printed and
     * treated as not a notification.
     */
    private boolean isNotificationMail(String messageID) {
        boolean value = false;
        if(messageID == null) {
            logger.log(Level.INFO, "MessageID of the received mail is null.  Hence going to return as false.");
            return false;
        }
        try{
            DataObject notDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Notification_MessageId", new Criteria(Column.getColumn("Notification_MessageId", "MESSAGEID"), messageID, QueryConstants.EQUAL));
            if(!notDO.isEmpty() && notDO.containsTable("Notification_MessageId"))
            {
                value = true;
            }
        }catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, " Exception while trying to check isNotificationMail.");
        }
        return value;
    }

    /**
     * With delimiter "##", "Re: ##1234## Printer" gives 1234; that request's notification id is
     * read, then the notification's Message-ID when dated within the last ten days. Non-numeric
     * text between the delimiters yields null.
     */
    private String getReferenceIdForTitle(String subject) throws Exception {
        String delimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();
        int i = subject.indexOf(delimiter);
        String referenceId = null;
        if(i != -1){
            int j = subject.indexOf(delimiter, i+delimiter.length());
            if(j != -1){
                String woIdStr = subject.substring(i+delimiter.length(), j);
                logger.log(Level.INFO, "Parent woId : {0}", woIdStr);
                try{
                    Long woId = new Long(woIdStr);
                    Long notificationId = (Long)DBUtilities.getInstance().getResultObject("Notify_WorkOrder", new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL), "NOTIFICATIONID") ;
                    logger.log(Level.INFO,"Notificationid : {0}", notificationId);
                    if(notificationId != null) {
                        Criteria crit1 = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL);
                        Criteria crit2 = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), new Long(getFromDateForNotif()), QueryConstants.GREATER_THAN);
                        Criteria crit = crit2.and(crit1);
                        referenceId = (String)DBUtilities.getInstance().getResultObject("Notification", crit, "MESSAGEID");
                    }
                }catch(NumberFormatException e){
                    logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.", subject);
                }
            }
        }
        logger.log(Level.INFO, "Reference Id : {0}",referenceId);
        return referenceId;
    }

    /**
     * Returns wo_id, wo_list and failed_dept. With append_on_other_bu "true" and the delimiter
     * present, the subject is split on the delimiter, which split reads as a regular expression;
     * numeric pieces become candidate ids. Each recipient department takes its matching candidate
     * or is listed in failed_dept. Otherwise only the first delimited id is used, through
     * getParentIdForTitle.
     */
    private HashMap getParentIdsFromTitle(String subject, Vector deptList) throws Exception {
        HashMap map = new HashMap();
        ArrayList failedDeptList = null;
        ArrayList woList = new ArrayList();
			String appendEmailFromOtherBU = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","append_on_other_bu");
        String delimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();
        Long woId = null;
        // With "##", "Re: ##101## ##205## Printer" splits into "Re: ", "101", " ", "205", "
        // Printer"; only "101" and "205" parse, because the Long constructor does not trim.
        String[] subjectArr = subject.split(delimiter);
        int len = subjectArr.length;
        if(len > 1 && "true".equals(appendEmailFromOtherBU)){
            ArrayList woIds = new ArrayList();
            for(int i1 = 0; i1 < len; i1++){
               String id = subjectArr[i1];
               try{
                   Long workorderId = new Long(id);
                   woIds.add(workorderId);
               }catch(NumberFormatException exp){
                   logger.log(Level.INFO,"Exception while converting string id to long");
               }
            }
			   
			  SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
            Join join = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
           Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds.toArray(), QueryConstants.IN);
           sq.setCriteria(crit);
            DataObject dobj = DataAccess.get(sq);
            int deptLen = deptList.size();
            String closedReqReOpenSetting = ServiceDeskUtil.getInstance().getClosedReqReOpenOption();

            String contactRepliesChangeStatus = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "ApplySettings_ClosedToResolved");
            for(int i1 = 0; i1 < deptLen; i1++){
               Long deptId = (Long)deptList.get(i1);
                crit = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
                Row woRow = dobj.getRow("WorkOrder", crit);
                if(woRow != null){
                    Long workorderId = (Long)woRow.get("WORKORDERID");
                    crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
                    Row woStatesRow = dobj.getRow("WorkOrderStates", crit);
                    Integer statusId = (Integer)woStatesRow.get("STATUSID");
                    Integer closedID = ServiceDeskUtil.getInstance().getStatusID("Closed", deptId);
                    Integer resolvedID = ServiceDeskUtil.getInstance().getStatusID("Resolved", deptId);
                    // A closed request under the NewRequest reopen option becomes the parent only
                    // when its status is not the resolved status or replies do not turn closed
                    // into resolved; any other status is taken directly.
                    if(closedID.equals(statusId) && "NewRequest".equals(closedReqReOpenSetting)){
                        if(!resolvedID.equals(statusId) || !("true".equals(contactRepliesChangeStatus))){
                            woId = workorderId;
                        }
                    }
                    else{
                        woId = workorderId;
                    }
                    if(woId != null){
                        woList.add(woId);
                    }
                }
                else{
                    // failed_dept stays null unless some department had no candidate in the
                    // subject.
                    if(failedDeptList == null){
                        failedDeptList = new ArrayList();
                    }
                    failedDeptList.add(deptId);
                }
            }
        }
        else{
            woId = getParentIdForTitle(subject);
        }
        map.put("wo_id",woId);
        map.put("failed_dept",failedDeptList);
        map.put("wo_list",woList);
        logger.log(Level.INFO,"Parent Id : {0}", map);
        return map;
    }

    /**
     * Reads the id between the first two delimiters: with "##", "Re: ##1234## Printer" gives 1234;
     * a non-numeric id returns null. When ConversationMergeInfo records 1234 as an old request,
     * the id of the request that now owns the merged conversation is returned.
     */
    private Long getParentIdForTitle(String subject) throws Exception {
        String delimiter = ServiceDeskUtil.getInstance().getRequestTitleDelimiter();
        int i = subject.indexOf(delimiter);
        Long woId = null;
        if(i != -1){
            int j = subject.indexOf(delimiter, i+delimiter.length());
            if(j != -1){
                String woIdStr = subject.substring(i+delimiter.length(), j);
                logger.log(Level.INFO, "Parent woId in subject : {0}", woIdStr);
                try{
                    woId = new Long(woIdStr);
                    // A merged conversation points the old request id to the request it now belongs to
                    Criteria convCrit = new Criteria(Column.getColumn("ConversationMergeInfo", "OLDWOID"),woId,QueryConstants.EQUAL);
                    Long newConvID = (Long)DBUtilities.getInstance().getResultObject("ConversationMergeInfo",convCrit,"CONVERSATIONID");
                    if(newConvID != null){
                        com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(Column.getColumn("Conversation","CONVERSATIONID"),newConvID,QueryConstants.EQUAL);
                        DataObject tempDo = ResourcesUtil.getInstance().getPersistenceRemote().get("Conversation",c);
                        if(!tempDo.isEmpty()){
                            Row tempRow = tempDo.getFirstRow("Conversation");
                            woId = (Long)tempRow.get("WORKORDERID");
                        }
                    }
                    logger.log(Level.INFO, "Parent woId in subject to be returned : {0}", woIdStr);
                    return woId;
                }catch(NumberFormatException e){
                    logger.log(Level.SEVERE,"The subject : {0} is not properly formed for a thread.", subject);
                }
            }
        }
        logger.log(Level.INFO,"Parent Id : {0}",woId);
        return woId;
    } // To store the inline attachment details
    
    

	/**
	 * Saves one department's prepared request inside a transaction, then handles inline images and
	 * an oversized body. On failure it re-adds a copy with a placeholder description and keeps the
	 * body as an attachment. For new requests it sends group, technician, acknowledgement and
	 * business-rule notifications. It writes CREATE history and any resolution, and returns the
	 * saved object.
	 */
	public DataObject addWorkOrderAndHistory(DataObject dataObj,boolean isThreadedReq,ProcessMailMessage pmm, boolean addDescAttachment,HashMap modifiedMap,LinkedHashMap inlineMap,ArrayList brArray) throws Exception  {
	String sendersName = pmm.getSendersName();
	String subject = pmm.getSubject();
	String fromAddress = pmm.getFromAddress();
	String mailContent = pmm.getMailContent();
	String htmlMailContent = pmm.getHtmlMailContent();
	String hasInLine = pmm.getMsgContainsInline();
	
        Row woRow = dataObj.getRow("WorkOrder");
        Row wosRow = dataObj.getRow("WorkOrderStates");
        Long ownerID = (Long) wosRow.get("OWNERID");
        Long userId = (Long) woRow.get("REQUESTERID");
		boolean isanAutoLoop = false;
		// An auto-reply loop (requests from this requester reaching the AutoReply frequency)
		// suppresses the notifications below but not the save or the history.
		isanAutoLoop = isanAutoReplyLoop(userId);
		if(isanAutoLoop){
			logger.log(Level.INFO,"The mail from "+fromAddress+" seems to be an AutoReply Loop: So Notification will not be sent");
		}
        Long uID =null;
        try{
        uID = ServiceDeskUtil.getInstance().getSystemUser();
        } catch(Exception idEx){
            logger.log(Level.INFO,"FFF Error in getting UserID");
            idEx.printStackTrace();
        }
        String resolution = null;
        // The resolution row is taken out before saving and entered through enterResolution after
        // the history row, once the request id exists.
        if (dataObj.containsTable("RequestResolution")) {
            Row resolutionRow = dataObj.getRow("RequestResolution");
            resolution = (String) resolutionRow.get("RESOLUTION");
            dataObj.deleteRow(resolutionRow);
        }
        Integer status = (Integer) dataObj.getFirstValue("WorkOrderStates", "STATUSID");
        // A status that stops the clock puts the request on hold before it is saved.
        if (status != null && ServiceDeskUtil.getInstance().getStatusStopClock(status)) {
            WorkOrderUtil.getInstance().requestHoldOperation(dataObj, "hold", null, status.toString());
        }
            DataObject addedReqDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		DataObject clonedataObj = null;
		boolean reqCommitted = false;
        try {
            logger.log(Level.INFO, "Adding the data object");
			// The clone keeps the unsaved rows, so the fallback can re-add the request with a
			// placeholder description.
			clonedataObj = (DataObject)dataObj.clone();
			ResourcesUtil.getInstance().getUserTransaction().begin();
            addedReqDO = ResourcesUtil.getInstance().add(dataObj);
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// Marks that the request exists, so a later failure in inline-image or large-body
			// handling does not trigger a second add.
			reqCommitted = true;
			// FOR INLINE IMAGES
			Row updateDesRow = addedReqDO.getRow("WorkOrder");
			Row descRow = addedReqDO.getRow("WorkOrderToDescription");
			// The first department stores the inline images; later ones copy them from the stored
			// path into their own dated folder.
			if(hasInLine.equals("Yes")) {
				if(inlineHash == null) {
					inlineHash = woUtil.storeInlineImages(inlineMap, (Long) updateDesRow.get("WORKORDERID"),"WorkOrder");
				}
				else {
					logger.log(Level.INFO,"inlineHash is not null... so copying");
					String isrcPath = (String) inlineHash.get("SRC_PATH");
					logger.log(Level.INFO,"isrcPath : "+isrcPath);
					String iattachments = (String) inlineHash.get("ATTACHMENT_NAMES");
					String iattSize = (String) inlineHash.get("ATTACHMENT_SIZES");
					long createdTime = (new java.util.Date()).getTime();
					java.util.Date dt = new java.util.Date(createdTime);
					SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
					String date = sd.format(dt);
					// Target folder "../inlineimages/WorkOrder/<MonYYYY>/<id>", with the month
					// abbreviation and year from the MMMyyyy pattern in US locale.
					String itargetPath = ".."+java.io.File.separator+"inlineimages"+File.separator+"WorkOrder"+File.separator+date+java.io.File.separator+updateDesRow.get("WORKORDERID").toString();
					logger.log(Level.INFO,"itargetPath : "+itargetPath);
					File targetDir = new File(itargetPath);
					targetDir.mkdirs();
					// do the copy
					logger.log(Level.INFO,"Copying file from "+isrcPath +" to "+itargetPath);
					StringTokenizer tokenizer = new StringTokenizer(iattachments,",");
					while(tokenizer.hasMoreTokens()){
						String ifName = tokenizer.nextToken();
						logger.log(Level.INFO,"File Name is : "+ifName);
						String srcFile = isrcPath+File.separator+ifName;
						logger.log(Level.INFO,"s1 : "+srcFile);
						String targetFile = itargetPath+java.io.File.separator+ifName;
						logger.log(Level.INFO,"t1 : "+targetFile);
						copyFile(srcFile, targetFile);
					}
					logger.log(Level.INFO,"Making an entry for using AttachmentUtil WORKORDERID : "+updateDesRow.get("WORKORDERID"));
				}
				// update the path of the inline image in html
				// Replace file Name paths with file paths
				try{
					// The URL month comes from the current time, matching the folder built above
					// for copied images.
					long createdTime = (new java.util.Date()).getTime();
					java.util.Date dt = new java.util.Date(createdTime);
					SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
					String date = sd.format(dt);
				
					String messDesc =(String) descRow.get("FULLDESCRIPTION");
					LinkedHashMap inlineId = pmm.getInlineIdNameMapper();
					String replacedDesc = replaceInlineImages(inlineId,messDesc,date,updateDesRow.get("WORKORDERID").toString(),"WorkOrder",modifiedMap);
					descRow.set("FULLDESCRIPTION",replacedDesc);
					addedReqDO.updateRow(descRow);
					ResourcesUtil.getInstance().update(addedReqDO);
				}catch(Exception ee) {
					logger.log(Level.SEVERE,"Exception while trying to change the path of inline image",ee);		
				}
			}
			// END FOR INLINE IMAGES

			logger.log(Level.INFO,"Is adding desc as Attachment ? "+addDescAttachment);
			// Large bodies are also written to RequestDescription.html and registered as a Request
			// attachment, with a warning in the error log.
			if(addDescAttachment){
				logger.log(Level.INFO,"Inside adding desc as Attachment");
		        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
		        String date = sd.format(new java.util.Date(System.currentTimeMillis()));
		        Long workOID = (Long)addedReqDO.getFirstValue("WorkOrder","WORKORDERID");
		        String appHome=".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+workOID.toString();
				logger.log(Level.INFO,"appHome here is : "+appHome);
				java.io.File f1=new java.io.File(appHome);
				f1.mkdirs();
				String fileName="RequestDescription.html";
				FileOutputStream fos=new FileOutputStream(appHome+File.separator+fileName);
				byte[] contentBytes = null;
				int sizeOfAttach = 0;
				contentBytes = htmlMailContent.getBytes();
				fos.write(contentBytes);
				fos.close();
				sizeOfAttach = contentBytes.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",new Integer(sizeOfAttach).toString(),"Request",new Long(1),workOID,new Long(System.currentTimeMillis()).longValue());
				String errorMessage = "Error while adding request  from <br>[Email Address] : "+htmlEncode(fromAddress)+"<br> [Sender's Name] : "+htmlEncode(sendersName)+"<br>[Email Subject] :  "+htmlEncode(subject)+" <br>  Hence the request is added as attachment.  <br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Mail size large warning ", errorMessage);
			}
        } catch (Exception addEx) {
    		logger.log(Level.INFO,"Inside Catch block.  Is this a packet Error ?");
            // Rollback comes first; then the exception and its causes are searched for the "Packet
            // for query is too large" message.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting requestmail");
            if (addEx.getMessage() != null && addEx.getMessage().indexOf("Packet for query is too large") != -1) {
                logger.log(Level.INFO, "in the packet large");
            }
            boolean isPacketErr = false;

            Exception e = addEx;
            logger.log(Level.INFO, "ERROR is" + e.getMessage());
            if (addEx.getMessage() != null && addEx.getMessage().indexOf("Packet for query is too large") != -1) {
                logger.log(Level.INFO,"ERROR inside first error loop" + e.getMessage());
                isPacketErr = true;
            }
            // Walks the cause chain to its root, flagging a packet error found at any level.
            while (e.getCause() != null) {
                e = (Exception) e.getCause();
                logger.log(Level.INFO,"INSIDE Cause ERROR LOOP" + e.getMessage());
                if (e.getMessage() != null && e.getMessage().indexOf("Packet for query is too large") != -1) {
                    logger.log(Level.INFO,"Inside set Packer error");
                    isPacketErr = true;
                }
            }
			logger.log(Level.INFO, "Is it Packer error ??????:::: {0}",isPacketErr);
	        byte[] contentBytes = null;
	        int sizeOfAttach = 0;
            // Both fallbacks run only when nothing was committed. They re-add the cloned request
            // with "As in attachment" as both descriptions and save the full body as an
            // attachment. They differ only in the warning text, where the non-packet one includes
            // the mail content. A failure inside a fallback leaves the method.
            if (isPacketErr && !reqCommitted) {
                dataObj=clonedataObj;
                Row updatedWoRow = dataObj.getRow("WorkOrder");
                updatedWoRow.set("DESCRIPTION", "As in attachment");
                Row descRow = dataObj.getRow("WorkOrderToDescription");
                descRow.set("FULLDESCRIPTION", "As in attachment");
                SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
                String date = sd.format(new java.util.Date(System.currentTimeMillis()));

				dataObj.updateRow(updatedWoRow);
				dataObj.updateRow(descRow);
                addedReqDO = ResourcesUtil.getInstance().add(dataObj);
		        Long workOID = (Long)addedReqDO.getFirstValue("WorkOrder","WORKORDERID");
		        String appHome=".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+workOID.toString();
				java.io.File f1=new java.io.File(appHome);
				f1.mkdirs();
				String fileName="RequestDescription.html";
				FileOutputStream fos=new FileOutputStream(appHome+File.separator+fileName);
				contentBytes = htmlMailContent.getBytes();
				fos.write(contentBytes);
				fos.close();
				sizeOfAttach = contentBytes.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",new Integer(sizeOfAttach).toString(),"Request",new Long(1),workOID,new Long(System.currentTimeMillis()).longValue());
                logger.log(Level.INFO, "Exception occure due to message size" + addEx);
				String errorMessage = "Error while adding request  from <br>[Email Address] : "+htmlEncode(fromAddress)+"<br> [Sender's Name] : "+htmlEncode(sendersName)+"<br>[Email Subject] :  "+htmlEncode(subject)+" <br>  Hence the request is added as attachment.  <br>";
                ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact.", errorMessage);
                WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", errorMessage);
                logger.log(Level.INFO, "Unable to create contact. Notification mail sent : " + errorMessage);

            }
            if (!isPacketErr && !reqCommitted) {
                dataObj=clonedataObj;
                Row updatedWoRow = dataObj.getRow("WorkOrder");
                updatedWoRow.set("DESCRIPTION", "As in attachment");
                Row descRow = dataObj.getRow("WorkOrderToDescription");
                descRow.set("FULLDESCRIPTION", "As in attachment");
                SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",java.util.Locale.US );
                String date = sd.format(new java.util.Date(System.currentTimeMillis()));
				
				dataObj.updateRow(updatedWoRow);
				dataObj.updateRow(descRow);
                addedReqDO = ResourcesUtil.getInstance().add(dataObj);
		        Long workOID = (Long)addedReqDO.getFirstValue("WorkOrder","WORKORDERID");
		        String appHome=".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+workOID.toString();
				java.io.File f1=new java.io.File(appHome);
				f1.mkdirs();
				String fileName="RequestDescription.html";
				FileOutputStream fos=new FileOutputStream(appHome+File.separator+fileName);
				contentBytes = htmlMailContent.getBytes();
				fos.write(contentBytes);
				fos.close();
				sizeOfAttach = contentBytes.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",new Integer(sizeOfAttach).toString(),"Request",new Long(1),workOID,new Long(System.currentTimeMillis()).longValue());

                logger.log(Level.INFO, "Exception occure due to message size" + addEx);
				String errorMessage = "Error while adding request  from <br>[Email Address] : "+htmlEncode(fromAddress)+"<br> [Sender's Name] : "+htmlEncode(sendersName)+"<br>[Email Subject] :  "+htmlEncode(subject)+" <br>  Hence the request is added as attachment.  <br><br>[Email Content] : <br>"+htmlEncode(mailContent)+"<br>";
                ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact.", errorMessage);
                WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", errorMessage);
                logger.log(Level.INFO, "Unable to create contact. Notification mail sent : " + errorMessage);
            }
        }
        // New-request notifications go out only for requests that are not appended, and each is
        // skipped during an auto-reply loop.
        if (!isThreadedReq) {
            if (!isanAutoLoop)
            if (addedReqDO.containsTable("WorkOrder_Queue")) {
                try {
                    QueueUtil.getInstance().checkAndSendQNotification((Long) addedReqDO.getFirstValue("WorkOrder", "WORKORDERID"));
                } catch (Exception ee) {
                    logger.log(Level.SEVERE, "Exception while trying to notify group techs.  Hence not notifying on new request creation.", ee);
                }
            }
            if (!isanAutoLoop)
            WorkOrderUtil.getInstance().notifyOnRequest((Long) woRow.get("WORKORDERID"), null, "TechIntimation");
	    
		//Checking if the user status is UNAPPROVED so to stop sending of acknowledgment	
		boolean ack_Notification = true;
		Long u_id_stat = (Long) woRow.get("REQUESTERID");
		if(u_id_stat!=null){		
			Criteria stat_crit = new Criteria(Column.getColumn("SDUser","USERID"),u_id_stat,QueryConstants.EQUAL);
			String user_status = (String)DBUtilities.getInstance().getResultObject("SDUser",stat_crit,"STATUS");
			if(user_status!=null){				
				// Requesters with status UNAPPROVE receive no acknowledgement mails.
				if(user_status.equals("UNAPPROVE")){
					ack_Notification = false;
				}
			}
		}
		
      
            if (ack_Notification) {
                //notify acknowledgement to requester, account manager and primary contact
				if (!isanAutoLoop) {
                woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "RequesterAck");
                woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "AccManagerAck");
                woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), (Long) woRow.get("REQUESTERID"), "PrimaryContactAck");
				}
            }
            //To notify TECHNICIAN
            if (ownerID != null) {
				if (!isanAutoLoop) {
                logger.log(Level.INFO, "FFF FFF notifying technician...");
                try {
                    woUtil.notifyOnRequest((Long) woRow.get("WORKORDERID"), ownerID, "Technician");
                } catch (Exception techEx) {
                    logger.log(Level.SEVERE, "Unable to notify tech", techEx);
                }
            }
                
            }

            if (!isanAutoLoop)
            woUtil.notifyOnBusinessRule((Long) woRow.get("WORKORDERID"),brArray);
        }
        // History is written even when notifications failed; its own errors are logged and
        // swallowed.
        try {
            logger.log(Level.INFO, "the admin user id for logging history is  : " + uID);
            Row historyRow = new Row("WorkOrderHistory");
            // Reads dataObj, which after a fallback is the clone that was added.
            historyRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID", uID);
            historyRow.set("OPERATION", "CREATE");
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            historyDO.addRow(historyRow);
            if (!isThreadedReq) {
                // Business-rule history is attached only for new requests.
                woUtil.addBusinessRuleHistory(historyDO, brArray);
            }
			ResourcesUtil.getInstance().add(historyDO);
            if (resolution!=null && !resolution.trim().equals("")) {
                WorkOrderUtil.getInstance().enterResolution((Long) dataObj.getFirstRow("WorkOrder").get("WORKORDERID"), resolution, uID, new Long(System.currentTimeMillis()));
            }
        } catch (Exception historyEx) {
            logger.log(Level.SEVERE, "Exception occured when creating history.....", historyEx);
        }
        return addedReqDO;
    }
	
	/**
	 * This escapes the five HTML-special characters so mail-supplied values can go into the HTML
	 * error log. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns
	 * null.
	 */
	private static String htmlEncode(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Same as the overload with a phone number, without one
	public Long checkContactDetails(String fromAddress, String sendersName,Long departmentID, String... varArg) throws Exception {
		// Passes a null phone number to the full overload.
		return checkContactDetails(fromAddress, sendersName,null,departmentID, varArg);
	}

    /**
     * Resolves the sender to a user id: first by primary email through AaaContactInfo, then by
     * SDUser.SECONDEMAILID. With no varArg, an unknown sender is created as the ticket creation
     * setting allows. The user is then added to departmentID when not yet a member. Any varArg
     * limits the method to the lookup. Returns 0 to reject and null on failure.
     */
    public  Long checkContactDetails(String fromAddress, String sendersName, String phoneNo, Long departmentID,String... varArg ) throws Exception
    {
        Long userID=null;
        Long contactId = null;
        Long loginId = null;
        // The address is trimmed and lowercased and the same form is used for creation;
        // fromAddress must be non-null.
        String trimFromAddress=fromAddress.trim().toLowerCase();
        SelectQueryImpl contactSelect = new SelectQueryImpl(new Table("AaaContactInfo"));
        String[] leftJoinColumns = { "CONTACTINFO_ID" };
        String[] rightJoinColumns = { "CONTACTINFO_ID" };
        Join contactJoin = new Join("AaaContactInfo", "AaaUserContactInfo", leftJoinColumns, rightJoinColumns, Join.INNER_JOIN);
        contactSelect.addJoin(contactJoin);
        contactSelect.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        contactSelect.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        contactSelect.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        Column emailColumn = Column.getColumn("AaaContactInfo", "EMAILID");
        Criteria emailCriteria = new Criteria(emailColumn,trimFromAddress,QueryConstants.EQUAL,false);
        contactSelect.setCriteria(emailCriteria);
        DataObject contactDo = ResourcesUtil.getInstance().getPersistenceRemote().get(contactSelect);
        String contactQuery = RelationalAPI.getInstance().getSelectSQL(contactSelect);
        logger.log(Level.INFO, "contact query no.1 on aaacontactinfo is : " + contactQuery);
        logger.log(Level.FINE,"the contactDo after 1 : "+contactDo);
        // When the contact query found rows, USER_ID is taken from the first AaaUserContactInfo
        // row.
        if ((!contactDo.isEmpty()) && ((contactDo.isEmpty()) || (contactDo.containsTable("AaaUserContactInfo"))) ) {
            logger.log(Level.INFO, "contactDo from contact query 1 is not empty. Getting the userID");
            userID = (Long) contactDo.getFirstValue("AaaUserContactInfo", "USER_ID");
        } else {
            logger.log(Level.INFO, "contactDo from contact query 1 is empty. so trying alternate email");
            Column secondEmailColumn = Column.getColumn("SDUser", "SECONDEMAILID");
            Criteria secondEmailCriteria = new Criteria(secondEmailColumn,trimFromAddress,QueryConstants.EQUAL,false);
            userID = (Long) DBUtilities.getInstance().getResultObject("SDUser", secondEmailCriteria, "USERID");
        }
        if(varArg.length==0)
        {
        String mailTicketCreation=null;
        boolean ack_Notification=true;
        try
        {
            mailTicketCreation = ServiceDeskUtil.getInstance().getTicketCreateDetails();
        }
        catch(Exception me)
        {
            me.printStackTrace();
        }
        logger.log(Level.INFO,"Mail detail configuration ONDB"+mailTicketCreation);
        if(userID==null)//If User not present
        {
        if(mailTicketCreation!=null && (mailTicketCreation.equals("RejectMail") || mailTicketCreation.equals("RestrictUserAddition"))){
                ack_Notification=false;
        }
        // Under RejectMail an unknown sender gets the reject signal 0, which makes processEMail
        // drop the whole mail.
        if(mailTicketCreation!=null && mailTicketCreation.equals("RejectMail")){
                logger.log(Level.INFO,"This contact is not a registered on So Reject this mail ");
                return 0L;
            }else{

                if(!addUserThroEmail)
                {
                    logger.log(Level.SEVERE,"SHOULD NOT COME HERE. WRONG INITIALIZATION.  SO RETURNING");
                    ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Wrong initialization","Add user through email is not initialized properly.  SO STOPPING THE THREAD");
                    WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching","Wrong initialization. Add user through email is not initialized properly.<br> Mail fetching process of SupportCenter Plus was stoped.<br> Before restart mail process, please handle your mail.");
                    logger.log(Level.SEVERE,"wrong initialization");
                    return null;
                }
                logger.log(Level.INFO,"User not available in database.  Hence adding the user...");

                    int index = trimFromAddress.indexOf("@");
                    //use the local part of the address as the sender's name
                    if(sendersName !=null && sendersName.equals("Not Provided") && index!=-1 ) {
                    sendersName = trimFromAddress.substring(0,index);
                    }
                    if(loginId != null && mailTicketCreation.equals("EnableLogin"))
                        mailTicketCreation = "RestrictLogin";

                    try{
                         SelectQueryUtil.getInstance().addNewUser(trimFromAddress,sendersName,mailTicketCreation,departmentID,phoneNo);

                    }catch (DataAccessException dae)
                    {
                        // Error code 1001 is handled as a duplicate login: administrators are told
                        // the address is already another user's login name, and the contact is
                        // added again with RestrictLogin. Any other data-access error returns
                        // null.
                        int errorCode = dae.getErrorCode();
                        if(errorCode == 1001)
                        {
                            logger.log(Level.INFO,"DUPLICATE ENTRIES IN AAALOGIN WHILE ADDING A CONTACT.");
                            Hashtable hash = ServiceDeskUtil.getInstance().getUserInfoForLogin(trimFromAddress);
                            WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching","When trying to process the email from : " +sendersName + " during the mail fetching cycle, it was found that the email address of the sender "+trimFromAddress+" is already assigned as the login name for the user : "+hash.get("USERNAME") +" ("+hash.get("EMAILID")+").  Hence, the system was unable to create a login account for the sender.<br><br> Request you to handle this.");
                            ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Unable to add contat details","Unable to add Login details for contact.");
                            SelectQueryUtil.getInstance().addNewUser(trimFromAddress,sendersName,"RestrictLogin",departmentID,phoneNo);
                        }
                        else
                        {
                             return null;
                        }
                    } catch (Exception e)
                    {
                       logger.log(Level.SEVERE,"Exception while adding user details "+e);
                        e.printStackTrace();
                        return null;
                    }

                // The original contact query runs again to pick up the new contact's user id.
                DataObject contactDo1 = ResourcesUtil.getInstance().getPersistenceRemote().get(contactSelect);
                contactQuery = RelationalAPI.getInstance().getSelectSQL(contactSelect);
                logger.log(Level.INFO, "Contact Query after user addition is : "+contactQuery);
                logger.log(Level.INFO,"contactDo after user addition : "+contactDo);
                if(!contactDo1.isEmpty() && (contactDo1.containsTable("AaaUserContactInfo")))
                {
                    logger.log(Level.INFO,"contactDo after user addition is NOT empty.  Getting the contact id");
                    userID = (Long)contactDo1.getFirstValue("AaaUserContactInfo","USER_ID");
                }
                else
                {
                    logger.log(Level.INFO,"contactDo after user addition is STILL empty");
                }

                if(userID != null) //Associate the added requester with an account
                    CustomersUtil.getInstance().associateAccount(userID,trimFromAddress,departmentID);

                    logger.log(Level.INFO,"loginId : "+loginId+" userID : "+userID);
            if(userID == null)
            {
                logger.log(Level.INFO,"CONTACTID IS NULL.  SO RETURNING");
                    return null;
            }
            }
        }//End of userID==null conditions
                // A user not yet in DepartmentUser for this department gets related accounts
                // imported and a contact index entry added; errors here are only logged.
                Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
                Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                Criteria deptCrit = deptCrit1.and(deptCrit2);
                Long deptUserCheck = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
                    if(deptUserCheck==null){
                        try{
                        CustomersUtil.getInstance().importRelatedAccounts(userID,departmentID);
                        ServiceDeskUtil.getInstance().enterIndexDetails("Requester","Contact","Add",userID,departmentID);
                        }catch(Exception deptuser){
                            logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
				deptuser.printStackTrace();
                        }
                    }
        }//End of addition if case
        logger.log(Level.INFO,"FFF userID : "+userID);
        return userID;
    }//End of checkContactDetails

    /**
     * Adds one WorkOrder_Recipients row per comma-separated address, lowercased and tagged TO, CC
     * or BCC, linked to the request row of dataObj. A null or "Not Provided" header is skipped,
     * and an error on one address skips only that address.
     */
    public void addWorkOrder_RecipientsEntries(String toAddress, String ccAddress, String bccAddress, DataObject dataObj) throws Exception
    {
            Row woRow = dataObj.getRow("WorkOrder");

            if( toAddress!=null && !toAddress.equals("Not Provided"))
            {
                logger.log(Level.INFO,"Inside 'To' address parsing... : {0}", toAddress);
                Vector vt = StringUtil.getInstance().makeVector(toAddress, ",");
                for (int i = 0; i < vt.size(); i++)
                {
                    try
                    {
                        String eachAdd = (String) vt.elementAt(i);

                        logger.log(Level.FINE,"eachAdd : "+eachAdd);
                        eachAdd = eachAdd.toLowerCase();
                        logger.log(Level.FINE,"eachAdd lower case: "+eachAdd);

                        Row wo_rec = new Row("WorkOrder_Recipients");
                        wo_rec.set("WORKORDERID" , woRow.get("WORKORDERID"));
                        wo_rec.set("RECIPIENT_EMAIL" , eachAdd);
                        wo_rec.set("TO_CC_BCC", "TO");
                        logger.log(Level.FINE,"Adding address...");
                        dataObj.addRow(wo_rec);
                    }
                    catch(Exception etttn)
                    {
                        etttn.printStackTrace();
                    }
                }//for loop
            }

            if( ccAddress!=null && !ccAddress.equals("Not Provided"))
            {
                logger.log(Level.INFO,"Inside 'CC' address parsing : {0} ...",ccAddress);
                Vector vt = StringUtil.getInstance().makeVector(ccAddress, ",");
                logger.log(Level.FINE,"vt : "+vt);
                for (int i = 0; i < vt.size(); i++)
                {
                    logger.log(Level.FINE,"inside for");
                    try
                    {
                        String eachAdd = (String) vt.elementAt(i);

                        logger.log(Level.FINE,"eachAdd : "+eachAdd);
                        eachAdd = eachAdd.toLowerCase();
                        logger.log(Level.FINE,"eachAdd lower case: "+eachAdd);

                        Row wo_rec = new Row("WorkOrder_Recipients");
                        wo_rec.set("WORKORDERID" , woRow.get("WORKORDERID"));
                        wo_rec.set("RECIPIENT_EMAIL" , eachAdd);
                        wo_rec.set("TO_CC_BCC", "CC");
                        logger.log(Level.FINE,"Adding address...");
                        dataObj.addRow(wo_rec);
                    }
                    catch(Exception etttn)
                    {
                    }
                }
            }

            if( bccAddress!=null && !bccAddress.equals("Not Provided"))
            {
                logger.log(Level.INFO,"Inside 'BCC' parsing .. : {0}", bccAddress);
                Vector vt = StringUtil.getInstance().makeVector(bccAddress, ",");
                logger.log(Level.FINE,"vt : "+vt);
                for (int i = 0; i < vt.size(); i++)
                {
                    logger.log(Level.FINE,"inside for");
                    try
                    {
                        String eachAdd = (String) vt.elementAt(i);

                        logger.log(Level.FINE,"eachAdd : "+eachAdd);
                        eachAdd = eachAdd.toLowerCase();
                        logger.log(Level.FINE,"eachAdd lower case: "+eachAdd);

                        Row wo_rec = new Row("WorkOrder_Recipients");
                        wo_rec.set("WORKORDERID" , woRow.get("WORKORDERID"));
                        wo_rec.set("RECIPIENT_EMAIL" , eachAdd);
                        wo_rec.set("TO_CC_BCC", "BCC");
                        logger.log(Level.FINE,"Adding address...");
                        dataObj.addRow(wo_rec);
                    }
                    catch(Exception etttn)
                    {
                        etttn.printStackTrace();
                    }
                }
            }

    }//End of addWorkOrder_RecipientsEntries

    /**
     * Adds the states, fields, WorkOrder_EmailHeaders and RecentWO_EmailHeaders rows for a new
     * request, each keyed to dataObj's WorkOrder row, and returns the same dataObj.
     */
    public DataObject setMailHeaderProperties(DataObject dataObj, Message message, ProcessMailMessage processMailMessage) throws Exception
    {
            Row woRow = dataObj.getRow("WorkOrder");

            logger.log(Level.INFO,"FFF WorkOrderStates table...");
            Row woStatesRow = new Row("WorkOrderStates");
            woStatesRow.set("WORKORDERID" , woRow.get("WORKORDERID"));

            Properties headerProps = new Properties();
            try
            {
                // A header parse failure is logged and the rows are still built.
                headerProps = MailInterpreter.getProcessedHeaders(message);
            }
            catch(Exception headerEx)
            {
                logger.log(Level.SEVERE,"Exception while parsing the header for the email..  Hence skipping headers.",headerEx);
            }
            woStatesRow.set("ISOVERDUE", new Boolean(false));
            woStatesRow.set("ISESCALATED", new Boolean(false));
            woStatesRow.set("LINKEDWORKORDERID" , null);
            woStatesRow.set("LINKCOMMENT" , null);
            woStatesRow.set("APPR_STATUSID" , null);


            Row wofieldsRow = new Row("WorkOrder_Fields");
            wofieldsRow.set("WORKORDERID" , woRow.get("WORKORDERID"));

            dataObj.addRow(wofieldsRow);
            dataObj.addRow(woStatesRow);

            Row woEmailHeaders = new Row("WorkOrder_EmailHeaders");
            woEmailHeaders.set("WORKORDERID", woRow.get("WORKORDERID"));
            // Stores the mail's own headers; later replies and re-fetches are matched against
            // UNIQUEMAILID and INREPLYTO stored here.
            woEmailHeaders.set("MAILDATE", processMailMessage.getMailDate());
            woEmailHeaders.set("UNIQUEMAILID", processMailMessage.getUniqueMailID());
            woEmailHeaders.set("INREPLYTO", processMailMessage.getInReplyTo());
            woEmailHeaders.set("EMAIL_REFERENCES", processMailMessage.getReferencesHeader());
            woEmailHeaders.set("CHARSET", processMailMessage.getCharset());

            dataObj.addRow(woEmailHeaders);

            //Adding to RECENTWO_EMAILHEADERS
            Row recentWOEmailHeaders = new Row("RecentWO_EmailHeaders");
            recentWOEmailHeaders.set("WORKORDERID" , woRow.get("WORKORDERID"));

            // MAILDATE in this table is the fetch time, not the date in the mail.
            recentWOEmailHeaders.set("MAILDATE" , new Long(System.currentTimeMillis()));
            recentWOEmailHeaders.set("UNIQUEMAILID" , processMailMessage.getUniqueMailID());
            dataObj.addRow(recentWOEmailHeaders);

            return dataObj;
    }//End of setMailHeaderProperties

    /**
     * Sets DISPLAYSTATUS on the new request row: true when the parent requester's primary or
     * second email is among the From, To, Cc and Bcc addresses. Requester "a@x" with "A@x,b@y"
     * matches after lowercasing and gives true. Without a parent id or Notify_WorkOrder row,
     * dataObj comes back unchanged.
     */
    public DataObject setDisplayStatus(DataObject dataO, DataObject dataObj, Long parentReqId, String fromAddress, String toAddress, String ccAddress, String bccAddress) throws Exception
    {
        logger.log(Level.INFO,"Inside fn setDisplayStatus");
        if(parentReqId!=null || (!dataO.isEmpty() && dataO.containsTable("Notify_WorkOrder")))
        {
            logger.log(Level.INFO,"Inside fn setDisplayStatus if if if ");
            Long orgReqID = null;
            if(parentReqId!=null)
                orgReqID = parentReqId;
            else
            {
                Row row = dataO.getFirstRow("Notify_WorkOrder");
                orgReqID = (Long)row.get("WORKORDERID");
            }
            Criteria workOrderCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), orgReqID, QueryConstants.EQUAL);
            Long requesterID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", workOrderCriteria, "REQUESTERID");
            Criteria userContactCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), requesterID, QueryConstants.EQUAL);
            Long contID = (Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo", userContactCriteria, "CONTACTINFO_ID");
            Criteria contactCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contID, QueryConstants.EQUAL);
            String contEmail = (String)DBUtilities.getInstance().getResultObject("AaaContactInfo", contactCriteria, "EMAILID");
            Criteria userCriteria = new Criteria(Column.getColumn("SDUser" , "USERID"), requesterID, QueryConstants.EQUAL);
            String secondEmail = (String) DBUtilities.getInstance().getResultObject("SDUser",userCriteria , "SECONDEMAILID");
            if(contEmail != null)
                contEmail = contEmail.toLowerCase();
            if(secondEmail != null)
                secondEmail = secondEmail.toLowerCase();
            logger.log(Level.INFO,"contact email address is "+contEmail);
            logger.log(Level.INFO,"contact secondEmail address is "+secondEmail);
            boolean ispublic = true;
            String allAddress = null;
            int index = 0;
            allAddress = fromAddress +"," +toAddress +"," +ccAddress +"," +bccAddress;
            if(allAddress != null)
            {allAddress = allAddress.toLowerCase();}
            Vector addVec = StringUtil.getInstance().makeVector(allAddress,",");
            // public only if the requester's primary or second email is among the mail's addresses
            for(int i=0 ; i<addVec.size() ; i++)
            {
                if(contEmail !=null && ((String)addVec.get(i)).equals(contEmail))
                {
                    ispublic = true;
                    break;
                }
                else if(secondEmail !=null && ((String)addVec.get(i)).equals(secondEmail))
                { ispublic = true;
                  break;
                }
                else
                    ispublic = false;
            }
            Row woRow = dataObj.getRow("WorkOrder");
            woRow.set("DISPLAYSTATUS", ispublic);
            dataObj.updateRow(woRow);
        }
        return dataObj;
    }//End of setDisplayStatus
	/**
	 * Updates the parent for an appended reply by applying the reopen settings to its status, and
	 * sets isNew when the reply must become a new request. Otherwise the parent is marked as
	 * replied, its unreplied count and last-updated time change, and dataObj's states row is
	 * overwritten with a copy of the parent's. dataONew is saved here; the returned object carries
	 * the parent's states row and is saved by the caller.
	 */
	public DataObject setThreadedRequestEntries(DataObject dataONew, DataObject dataObj, Long parentReqId, AtomicBoolean isNew) throws Exception {
		logger.log(Level.INFO, "Inside the setThreadedRequestEntries .... ");
		DataObject dataO=dataONew;
		String contactRepliesChangeStatus = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "ApplySettings_ClosedToResolved");
		isNew.set(Boolean.FALSE);
		Row wosRow = null;
		boolean isReOpened = false;
		Long orgReqID = null;
		if ((parentReqId != null) || (!dataO.isEmpty() && dataO.containsTable("Notify_WorkOrder"))) {
			Row woRow = dataONew.getRow("WorkOrder");
			Row woStatesRow = dataONew.getRow("WorkOrderStates");

			if (parentReqId != null) {
				logger.log(Level.INFO, "Inside parentReq not null...");
				Column clp = Column.getColumn("WorkOrderStates", "WORKORDERID");
				Criteria ctp = new Criteria(clp, parentReqId, QueryConstants.EQUAL);
				// With a parent id, the states row is read fresh from the database, so the status
				// decisions use stored values.
				dataO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", ctp);
				wosRow = dataO.getFirstRow("WorkOrderStates");
				orgReqID = parentReqId;
			}
			else {
				Row row = dataO.getFirstRow("Notify_WorkOrder");
				orgReqID = (Long) row.get("WORKORDERID");
				wosRow = (Row) dataO.getRow("WorkOrderStates");
			}
			Long departmentID = (Long) dataONew.getFirstValue("WorkOrder", "DEPARTMENTID");
			Row woParentRow = dataONew.getFirstRow("WorkOrder");

			Integer statusID = (Integer) wosRow.get("STATUSID");
			Integer openID = ServiceDeskUtil.getInstance().getStatusID("Open", departmentID);
			ServiceDeskUtil.getInstance().getStatusID("Closed", departmentID);
			Integer resolvedID = ServiceDeskUtil.getInstance().getStatusID("Resolved", departmentID);
			boolean isPending = ServiceDeskUtil.getInstance().getIsPending(statusID);
			boolean isStopClock = ServiceDeskUtil.getInstance().getStatusStopClock(statusID);
			// An on-hold, stop-clock status moves to Open only when the on-hold-to-open setting is
			// on, and the hold is released.
			if ((statusID != null) && isPending && isStopClock) {
				boolean onHoldToOpenSetting = ServiceDeskUtil.getInstance().getOnHoldToOpenSetting();
				logger.log(Level.INFO, "onHoldToOpenSetting returns :::::::::::" + onHoldToOpenSetting);
				if (onHoldToOpenSetting) {
					isReOpened = false;

					wosRow.set("STATUSID", openID);
					WorkOrderUtil.getInstance().requestHoldOperation(dataONew, "unhold", null, openID.toString());
				}

			}
			else if ((statusID != null) && !isPending && statusID.equals(resolvedID) && "false".equals(contactRepliesChangeStatus)) {
				// A resolved request goes straight to Open when replies do not turn closed into
				// resolved ("false").
				isReOpened = true;
				wosRow.set("STATUSID", openID);

				WorkOrderUtil.getInstance().requestHoldOperation(dataONew, "unhold", null, openID.toString());
			}

			else if ((statusID != null) && !isPending) {
				String closedReqReOpenSetting = ServiceDeskUtil.getInstance().getClosedReqReOpenOption();
				// AlwaysOpen and TimePeriod reopen; TimePeriod adds an age limit. Completed 3.5
				// days ago with aging "3" gives 3.5 > 3, so no reopen and isNew is set.
				// closedReqReOpenSetting must be non-null.
				if("AlwaysOpen".equals(closedReqReOpenSetting) || closedReqReOpenSetting.equals("TimePeriod")) {
					isReOpened = true;

					// For resolved requests the age counts from RESOLVEDTIME instead of
					// COMPLETEDTIME.
					long completedTime = ((Long) woParentRow.get("COMPLETEDTIME")).longValue();
					if (statusID.equals(resolvedID)) {
						completedTime = ((Long) woParentRow.get("RESOLVEDTIME")).longValue();
					}

					if(closedReqReOpenSetting.equals("TimePeriod")) {
						logger.log(Level.INFO, "Inside TimePriod setting");
						long varsysTime = new Long(System.currentTimeMillis()).longValue();
						// Whole seconds converted to days: a gap of 302400 seconds gives 3.5.
						double diffTime = ((varsysTime / 1000L) - (completedTime / 1000L)) / 60.0 / 60.0 / 24.0;
						logger.log(Level.INFO, "Completed Time" + completedTime + ":::::::::" + "Sys Time" + varsysTime + "::::::::::" + "Time Diff" + diffTime);
						String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
						logger.log(Level.INFO, "reOpenDays" + reOpenDays);
						if(diffTime <= new Long(reOpenDays).longValue()) { 
							isReOpened = true;
						} else { 
							isReOpened = false;
							isNew.set(Boolean.TRUE);
						}
					}
					if(isReOpened){

						wosRow.set("STATUSID", openID);
						
						//Unmark FCR
						if((Boolean)wosRow.get("ISFCR")){
							wosRow.set("ISFCR", false);
							Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
							DataObject histDO = woUtil.createHistory(dataO, systemUser, "UNMARKFCR", null);
							ResourcesUtil.getInstance().add(histDO);
						}
						
						logger.log(Level.INFO,"Inside setThreadedRequestEntries MailProcessor.java - WorkOrderStates - ReOpen" );		
						long oldDueByTime = ((Long) woParentRow.get("DUEBYTIME")).longValue();
						logger.log(Level.INFO, "oldDueByTime n4 cal newDueByTime ::: "+oldDueByTime);
						boolean isOverDue = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();
						Integer slaID = (Integer) woParentRow.get("SLAID");
						// Due-by is recalculated from the old due time, completion time and SLA; a
						// result of 0 or less keeps the old value.
						long newDueByTime = WorkOrderUtil.getInstance().getDueByTimeForReopenedRequests(departmentID,completedTime,oldDueByTime,slaID, orgReqID, isOverDue);
						logger.log(Level.INFO,"The newly calculated due by time is - "+newDueByTime);
						if(newDueByTime > 0L) {
							woParentRow.set("DUEBYTIME", newDueByTime);
							dataONew.updateRow(woParentRow);
						}
					}
				}
				else if(closedReqReOpenSetting.equals("NeverOpen")) { 
					logger.log(Level.INFO,"sending mail to tech");			    
					WorkOrderUtil.getInstance().notifyOnRequest((Long) wosRow.get("WORKORDERID"), (Long) wosRow.get("OWNERID"),"emailTechOnThread");
					
				} else if(closedReqReOpenSetting.equals("NewRequest")) { 
					logger.log(Level.INFO,"Creating a new request");
					isNew.set(Boolean.TRUE);
				}
			}

			// The parent is marked as having a requester reply only when the reply is appended.
			if (!isNew.get()) {
				wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");
				wosRow.set("ISREAD", new Boolean(false));
				Long unrepliedCount = (Long) wosRow.get("UNREPLIEDCOUNT");
				wosRow.set("UNREPLIEDCOUNT",ServiceDeskUtil.getInstance().getUnRepliedCountForWorkOrder(unrepliedCount));				
			}			

			dataO.updateRow(wosRow);

			if (!isNew.get()) {
				boolean lastUpdated = WorkOrderUtil.getInstance().updateLastUpdatedTime(orgReqID, new Long(System.currentTimeMillis()));
				if(lastUpdated)
					logger.log(Level.INFO,"The Updation of LASTUPDATED success");

				// The clone gives the thread's states row the parent's values with its own id and
				// reset flags, leaving the parent's row object untouched.
				Row orgWOSRow  = ((DataObject) dataO.clone()).getRow("WorkOrderStates");
				woStatesRow = orgWOSRow;
				woStatesRow.set("WORKORDERID", woRow.get("WORKORDERID"));
				woStatesRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
				woStatesRow.set("ISOVERDUE", new Boolean(false));
				woStatesRow.set("ISESCALATED", new Boolean(false));
				woStatesRow.set("ISREAD", new Boolean(false));
				woStatesRow.set("LINKEDWORKORDERID", null);
				woStatesRow.set("LINKCOMMENT", null);
				woStatesRow.set("APPR_STATUSID", null);
				woStatesRow.set("NOTIFICATIONSTATUS", "NO_REPLY");
				dataObj.updateRow(woStatesRow);
			}

			// A reopened request loses its completion, resolution, time spent and auto-close
			// values, and the requester receives the reopen notice.
			if(isReOpened) { 
				woParentRow.set("COMPLETEDTIME", new Long(0L));
				woParentRow.set("TIMESPENTONREQ", new Long(0L));
				woParentRow.set("COMPLETEDBY", null);
				woParentRow.set("RESOLVEDBY", null);
				woParentRow.set("RESOLVEDTIME", new Long(0L));
				woParentRow.set("AUTOCLOSETIME", null);
				dataONew.updateRow(woParentRow);
				Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), parentReqId, QueryConstants.EQUAL);
				Long requesterID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", woCrit, "REQUESTERID");	
				woUtil.notifyOnRequest(parentReqId, requesterID,"IntimateSUReOpenReq");
			}

			// History of the parent's changes is written just before the parent is saved.
			updateHistoryForParent(dataONew);            
			ResourcesUtil.getInstance().update(dataONew);
		}
		return dataO;
	}
	
	/**
	 * True when forumPattern occurs anywhere in the subject; a null subject gives false.
	 */
	public boolean checkForForumMail(String subject, String forumPattern) throws Exception {

		boolean isForumMail = false;
		if(subject != null) {
			if(subject.indexOf(forumPattern) != -1) {
				logger.log(Level.INFO, "Mail from Forum with subject : " + subject);
				isForumMail = true;
			}
		}
		return isForumMail;
	}

	public Long checkForForumThread(String subject, String startPattern, String endPattern) throws Exception {

		// Example: "Re: [FORUM : 4521] Printer" with "[FORUM : " and "]" gives start 13 (after the
		// pattern), end 17, text "4521". A missing start pattern returns null, an empty end
		// pattern is treated as a space, a null one reads to the end of the subject, and
		// non-numeric text returns null.
		if(subject != null && startPattern != null) {
			int startPatternLen = -1, startIdx = -1, endIdx = -1;

			startPatternLen = startPattern.length();
			int startIdx1 = subject.indexOf(startPattern);
			if(startIdx1 != -1 ) {
				startIdx = startIdx1 + startPatternLen;
			}
			if(endPattern != null) {
				if(endPattern.equals("")) {
					endPattern = " ";
				}
				endIdx = subject.indexOf(endPattern, startIdx);
			} else {
				endIdx = subject.length();
			}
			logger.log(Level.INFO, "SUBJECT : --" + subject + "--");
			logger.log(Level.INFO, "START PATTERN : --" + startPattern + "--");
			logger.log(Level.INFO, "START PATTERN LEN : --" + startPatternLen + "--");
			logger.log(Level.INFO, "END PATTERN : --" + endPattern + "--");
			logger.log(Level.INFO, "START IDX : --" + startIdx + "--");
			logger.log(Level.INFO, "END IDX : --" + endIdx + "--");

			String topicIdStr = null;
			Long topicId = null;
			if(startIdx >= 0 && endIdx >= 0 && startIdx < endIdx) {
				topicIdStr = subject.substring(startIdx, endIdx);
				logger.log(Level.INFO, "topicIdStr : " + topicIdStr);
				if(topicIdStr != null) {
					topicIdStr = topicIdStr.trim();
				}
				try {
					topicId = Long.parseLong(topicIdStr);
				} catch(Exception etn) {
					logger.log(Level.INFO, "CHECKFORUM : Unable to parse forum string");
					logger.log(Level.INFO, "topicId : " + topicId);
					etn.printStackTrace();
					return null;
				}
			}
			logger.log(Level.INFO, "topicId : " + topicId);
			return topicId;
		} else {
			logger.log(Level.INFO, "CHECKFORUM : subject or startPattern null.");
		}
		return null;
	}

	/**
	 * Reads the request created for a forum topic; lookup errors are printed and give null.
	 */
	public Long getForumParentID(Long forumTopicId) throws Exception {
		Long parentReqId = null;
		try {
			Column cl = Column.getColumn("WorkOrderThread_Forums", "FORUM_TOPIC_ID");
			Criteria ct = new Criteria(cl, forumTopicId, QueryConstants.EQUAL);
			parentReqId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderThread_Forums", ct, "PARENT_WOID");
			logger.log(Level.INFO, "parentReqId : " + parentReqId);
		} catch(Exception ett) {
			logger.log(Level.INFO, "Exception while trying to parse the forum title");
			ett.printStackTrace();
		}
		return parentReqId;
	}
	
	/**
	 * Maps recipient addresses to department ids through Department_Email, excluding deleted
	 * departments, with the default department as fallback.
	 */
	private Vector getDepartmentIdsForEmail(String toAddress, String ccAddress, String bccAddress) throws Exception{
        Vector vect = new Vector();
        String string_to[] = toAddress.split(",");
        String string_cc[] = ccAddress.split(",");
        String string_bcc[] = bccAddress.split(",");
        
        Criteria crit1 = new Criteria( Column.getColumn("Department_Email","EMAIL"), string_to, QueryConstants.IN ,false);
        Criteria crit2 = new Criteria( Column.getColumn("Department_Email","EMAIL"), string_cc, QueryConstants.IN ,false);
        Criteria crit3 = new Criteria( Column.getColumn("Department_Email","EMAIL"), string_bcc, QueryConstants.IN ,false);
        
        // A department matches when any To, Cc or Bcc entry equals one of its incoming addresses;
        // entries are split on commas without trimming.
        Criteria criteria = crit3.or(crit2.or(crit1));

        // Grouped by DEPARTMENTID with MAX on each column, giving one row per department however
        // many of its addresses matched.
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Department_Email"));
        Column col1=Column.getColumn("Department_Email", "DEPARTMENTEMAILID");
        col1=col1.maximum();
        col1.setColumnName("DEPARTMENTEMAILID");
        col1.setColumnAlias("DEPARTMENTEMAILID");
        col1.setTableAlias("Department_Email");
        
        Column col2=Column.getColumn("Department_Email", "DEPARTMENTID");
        col2=col2.maximum();
        col2.setColumnName("DEPARTMENTID");
        col2.setColumnAlias("DEPARTMENTID");
        col2.setTableAlias("Department_Email");
        
        Column col3=Column.getColumn("Department_Email", "EMAIL");
        col3=col3.maximum();
        col3.setColumnName("EMAIL");
        col3.setColumnAlias("EMAIL");
        col3.setTableAlias("Department_Email");
        
        sql.addSelectColumn(col1);
        sql.addSelectColumn(col2);
        sql.addSelectColumn(col3);
        sql.setCriteria(criteria);
        sql.addGroupByColumn(Column.getColumn("Department_Email", "DEPARTMENTID"));
        
        DataObject allDeparmentDO = ServiceDeskUtil.getInstance().getDepartmentsCache();
        Vector deletedDeptIDs = new Vector();
        // Deleted departments are read from the departments cache and left out of the result.
        Iterator dept_iter = allDeparmentDO.getRows("Department" , new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.valueOf(true), QueryConstants.EQUAL));
        if(dept_iter != null)
        {
        	while(dept_iter.hasNext())
            {
            	Row dept_row = (Row)dept_iter.next();
            	Long deptID = (Long)dept_row.get("DEPARTMENTID");
            	deletedDeptIDs.addElement(deptID);
            }
        }
        
        DataObject dept_do = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        if(dept_do!=null && dept_do.containsTable("Department_Email"))
        {
	        	Iterator iter = dept_do.getRows("Department_Email");
	        	while(iter.hasNext())
	        	{
	        		Row row = (Row)iter.next();
	        		Long dept_id = (Long)row.get("DEPARTMENTID");
	        		
	        		if(deletedDeptIDs!=null && !deletedDeptIDs.contains(dept_id))
	        		{
	        			vect.addElement(dept_id);
	        		}
	        	}
        	
        }
        
        // The returned vector is never empty: the default department is added when nothing
        // matched.
        if(vect==null || vect.size()<1)
        {
            Long defaultdeptid = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
            vect.addElement(defaultdeptid);
        }      
         logger.log(Level.INFO,"Department vector to be returned is "+vect);
        return vect;
    }
	
	
	/**
	 * Departments of requests whose stored UNIQUEMAILID equals messageID and whose MAILDATE lies
	 * after this time yesterday.
	 */
	private Vector getRemoveDepartmentId_IfAlreadyFechedMail(String messageID) throws Exception{
        Vector dept_id = new Vector();
        
         SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrder_EmailHeaders"));
         Join j1 = new Join("WorkOrder_EmailHeaders", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.INNER_JOIN);
        sql.addJoin(j1);
        Criteria criteria1 = new Criteria(Column.getColumn("WorkOrder_EmailHeaders", "MAILDATE"), new Long(getMailDateForWorkorder()), QueryConstants.GREATER_THAN);
        Criteria criteria2 = new Criteria(Column.getColumn("WorkOrder_EmailHeaders", "UNIQUEMAILID"), messageID, QueryConstants.EQUAL);
        Criteria criteria = criteria1.and(criteria2);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("WorkOrder_EmailHeaders", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_EmailHeaders", "UNIQUEMAILID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
 
        DataObject dob=ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        if(dob!=null && dob.containsTable("WorkOrder"))
        {
        	Iterator it = dob.getRows("WorkOrder");
        	while(it.hasNext())
        	{
        		Row row = (Row)it.next();
        		dept_id.addElement(row.get("DEPARTMENTID"));
        	}
        }
        return dept_id;
    }
		
	/**
	 * Departments of requests already created from this message id, read from
	 * RecentWO_EmailHeaders, which setMailHeaderProperties fills at fetch time; no date limit
	 * applies.
	 */
	private Vector getRemoveDepartmentId_IfAlreadyFechedMails(String messageID) throws Exception{
        Vector dept_id = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("RecentWO_EmailHeaders"));
         Join j1 = new Join("RecentWO_EmailHeaders", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.INNER_JOIN);
        sql.addJoin(j1);
        Criteria criteria = new Criteria(Column.getColumn("RecentWO_EmailHeaders", "UNIQUEMAILID"), messageID, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("RecentWO_EmailHeaders", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
 
        DataObject dob=ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        if(dob!=null && dob.containsTable("WorkOrder"))
        {
        	Iterator it = dob.getRows("WorkOrder");
        	while(it.hasNext())
        	{
        		Row row = (Row)it.next();
        		dept_id.addElement(row.get("DEPARTMENTID"));
        	}
        }
        return dept_id;
    }
	
	/**
	 * Department of the request whose notification carried this Message-ID within the last ten
	 * days, taken from the first row; null when none matched.
	 */
	private Long getRemoveDepartmentId_IfNotificationMail(String messageID) throws Exception{
        Long dept_id = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Notification"));
        Join j1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"},Join.INNER_JOIN);
        sql.addJoin(j1);
        Join j2 = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.INNER_JOIN);
        sql.addJoin(j2);
        Criteria crit1 = new Criteria(Column.getColumn("Notification", "MESSAGEID"), messageID, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), new Long(getFromDateForNotif()), QueryConstants.GREATER_THAN);
        Criteria criteria = crit2.and(crit1);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
        sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));

        String query = RelationalAPI.getInstance().getSelectSQL(sql);
        logger.log(Level.FINE, "workorder query in getRemoveDepartmentId_IfNotificationMail is : " + query);

        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        if(dob!=null && dob.containsTable("WorkOrder"))
        {
        	dept_id = (Long)dob.getFirstValue("WorkOrder", "DEPARTMENTID");
        }
        return dept_id;
    }

    /**
     * Reads each named stream fully into memory and returns a Vector of two Hashtables: name to
     * bytes and name to byte count. Missing streams are skipped; a stream reporting 0 available
     * bytes is closed and skipped. available() sizes the read buffer, and reading continues to end
     * of stream.
     */
    public Vector getNewFileHash( Vector fileNames,Hashtable streams ) throws Exception {
        Vector result = new Vector();
        Hashtable buffers = new Hashtable();
        Hashtable sizes = new Hashtable();

		for(int i=0; i< fileNames.size(); i++) {
		String fileName = (String)fileNames.get(i);
		
            BufferedInputStream bis = (BufferedInputStream)streams.get(fileName);
        	
            int buf_len = 1024;
            int c = 0, br = 0, max_buff = 0;
			if( bis == null) {
				
				logger.log(Level.INFO,"bis is nullll.  So continuing- InlineAttach");
				continue;
			}
				max_buff = bis.available();
				logger.log(Level.INFO,"bis.available is "+max_buff);
				
				int maxNum = Integer.MAX_VALUE;
				logger.log(Level.INFO,"int max value : "+maxNum);
                logger.log(Level.INFO,"Before max_buff check-FileAttach");
				if(max_buff == 0){
					logger.log(Level.INFO,"max buff is 0.  So continuing - File Attach");
					bis.close();
					continue;
				}
				byte bufr[] = new byte[max_buff];
				java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
				while( (c = bis.read(bufr, 0, max_buff)) != -1) {
					bos.write(bufr, 0, c);
					br += c;
				}
				
				buffers.put(fileName, bos.toByteArray());
				sizes.put(fileName, new Integer(br));
                bis.close();
        }
        result.addElement(buffers);
        result.addElement(sizes);
        return result;
    }
	
	/**
	 * Like getNewFileHash for an ordered inline map, with a first element listing the names read,
	 * in map order. Read errors are printed, the bytes read so far are kept, and each stream is
	 * closed in finally.
	 */
	public Vector getInlineImageVector ( LinkedHashMap inlineMap ) throws Exception
	{
		logger.log(Level.INFO,"Inside getInlineImageVector");
		String fileName = "";
		BufferedInputStream bis = null;
		Vector inlineVect = new Vector(),vect_name=new Vector();
		Hashtable buffers = new Hashtable();
        Hashtable sizes = new Hashtable();
        LinkedHashMap inline_map = inlineMap;
		Iterator iter=inline_map.keySet().iterator();
		logger.log(Level.INFO,"Before while loopp... of inline images");
		while(iter.hasNext()) {
			fileName =  (String)iter.next();
		    logger.log(Level.INFO,"fileName is : "+fileName);
			bis = (BufferedInputStream)inline_map.get(fileName);
			int c = 0, br = 0, max_buff = 0;
			if( bis == null) {
				
				logger.log(Level.INFO,"bis is nullll.  So continuing- InlineAttach");
				continue;
			}				
            int buf_len = 1024;
			max_buff = bis.available();
			logger.log(Level.INFO,"bis.available is : "+max_buff);
			logger.log(Level.INFO,"Before max_buff check-InlineAttach");
			if(max_buff == 0){
				logger.log(Level.INFO,"max buff is 0.  So continuing - InlineAttach");
				bis.close();
				continue;
			}
			byte bufr[] = new byte[max_buff];
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			try{
			while( (c = bis.read(bufr, 0, max_buff)) != -1) 
			{
				bos.write(bufr, 0, c);
				br += c;
			}
			}
            catch(Exception e)
            {
                e.printStackTrace();
            }
			finally 
			{
				if(bis!=null)
				{
	        		bis.close();
				}
			}
			logger.log(Level.INFO,"fileSize is : "+br);
			vect_name.addElement(fileName);
			buffers.put(fileName, bos.toByteArray());
			sizes.put(fileName, new Integer(br));
			
		}
		inlineVect.addElement(vect_name);
		inlineVect.addElement(buffers);
		inlineVect.addElement(sizes);
		return inlineVect;
	}

    /**
     * Builds "../fileAttachments/<module>/<MonYYYY>/<id>" from the creation time: module "Request"
     * and id 1234 give "../fileAttachments/Request/<MonYYYY>/1234", the month in US-locale MMMyyyy
     * form.
     */
    public String getTargetPath(Long crTime,Long woID,String module) {
		Date dt           = new Date(crTime.longValue());

		logger.log(Level.INFO,"MPWOUTIL : dt : " + dt);
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
		String date			= sd.format(dt);
		logger.log(Level.INFO,"MPWOUTIL : date : " + date);
		String appHome		= ".."+File.separator+"fileAttachments"+File.separator+module+File.separator+date+File.separator+woID.toString();
		logger.log(Level.INFO,"MPWOUTIL : targetPath : " + appHome);
            
		return appHome;
    }
    
    /**
     * Copies fromloc to toloc in 1024-byte chunks; errors are printed and not rethrown, and the
     * streams are closed again in finally.
     */
    public void copyFile(String fromloc, String toloc) throws Exception {
		logger.log(Level.INFO,"fromloc : "+fromloc);
		logger.log(Level.INFO,"toloc : "+toloc);
		int c = 0, br = 0;
		FileOutputStream fos = null; 
		FileInputStream fis = null;
		BufferedInputStream bis = null;
        	try {
            	fos = new FileOutputStream(toloc);
            	fis	= new FileInputStream(fromloc);
        	    bis = new BufferedInputStream(fis, bl);
        		byte bufr[] = new byte[bl];
            	while( (c = bis.read(bufr, 0, bl)) != -1) {
                	fos.write(bufr, 0, c);
                	br += c;
            	}
            	fos.close(); 
            	bis.close();
            	fis.close();
		logger.log(Level.INFO,"copied file successfully : "+ fromloc);
        }catch(Exception e){
		logger.log(Level.INFO,"error copying file : "+fromloc);
		    e.printStackTrace();
		    return;
        }finally{
      		if(fos!=null) {
        		fos.close(); 
        	}
	   		if(fis!=null) {
        		fis.close();
        	}
        	if(bis!=null) {
                bis.close();
            }
        }
    }
    
    // Returns the stop flag together with the configured frequency and interval as a "key=value&&..." string
    private String checkForMailFetchStop(Long userID , Long departmentID) throws Exception{
    // With MailFetching ENABLED "true", INTERVAL "10" and FREQUENCY "5", checkTime is now minus
    // 600000 ms. Five or more of this user's requests in this department since then give
    // "stopMailFetching=true&&frequency=5&&interVal=10". Unset values appear as "null", and errors
    // leave the flag false.
    boolean value = false;
    	String interVal = null;
    	String frequency = null;
    	try{
    		System.out.println("The UserID For the Email, checkForMailFetchStop ::: "+userID);
    		String stopFetchEnabled = ServiceDeskUtil.getInstance().getMailSettings("MailFetching", "ENABLED");
    		if(stopFetchEnabled != null && "true".equals(stopFetchEnabled)){
    			interVal = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","INTERVAL");				
				frequency = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","FREQUENCY");
				if(interVal != null && frequency != null){
					Long Inter = Integer.parseInt(interVal) * 60 * 1000L;
					Long currentTime = new Long (System.currentTimeMillis());
					long checkTime =  currentTime - Inter; 
					int recordCount = getPreviousRecordCount(userID,checkTime, departmentID);
			
					if (recordCount >= Integer.parseInt(frequency)) {
						value = true;
					}			
				}
    		}
    	}catch(Exception e){
		    e.printStackTrace();
		    logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
    	}
    	String str = "stopMailFetching=" + value +"&&frequency="+ frequency +"&&interVal="+interVal;
    	return str;
    }
    
    /**
     * Same count as the fetch-stop check but with the AutoReply settings and across all
     * departments; true when the count reaches FREQUENCY, false on errors or when disabled.
     */
    private boolean isanAutoReplyLoop (Long userID) throws Exception{
    	boolean value = false;
    	try{
    		logger.log(Level.INFO,"The UserID For the Email, isanAutoReplyLoop ::: "+userID);
    		String isAutoReplyEnabled  = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoReply", "ENABLED");
			if(isAutoReplyEnabled != null && "true".equals(isAutoReplyEnabled)) {
				String interVal = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoReply","INTERVAL");				
				String frequency = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoReply","FREQUENCY");	
				if (interVal != null && frequency != null) {
			      Long Inter = Integer.parseInt(interVal) * 60 * 1000L;
			      Long currentTime = new Long (System.currentTimeMillis());
				  long checkTime =  currentTime - Inter; 
				  int recordCount = getPreviousRecordCount(userID,checkTime,null);
				  if (recordCount >= Integer.parseInt(frequency)) {
				    value = true;
    	      }			
    		  }
    	   }
    	}catch(Exception e){
		    e.printStackTrace();
		    logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
    	}
    	return value;
    }
    
    /**
     * Counts WorkOrder rows created after checkTime, filtered by requester and department when
     * those are non-null; with all three null every request is counted. Query errors give 0.
     */
    private int getPreviousRecordCount (Long userID,Long checkTime,Long departmentID) throws Exception {
    	String sourceMethod = "getPreviousRecordCount";
    	int recordCount = 0;
    	
    	Criteria criteria = null;
    	
    	if (userID != null) {
    		criteria = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),userID, QueryConstants.EQUAL);
    	}
    	if (departmentID != null) {
    		if (criteria != null) {
    			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL));
    		} else {
    			criteria = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
    		}
    	}
    	
    	if (checkTime != null) {
    		Criteria lastCreat = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), checkTime,QueryConstants.GREATER_THAN);
			if (criteria != null) {
				criteria = criteria.and(lastCreat);
			} else {
				criteria = lastCreat;
			}
    	}
    	SelectQuery query = new SelectQueryImpl(new Table("WorkOrder"));
		Column selCol = Column.getColumn("WorkOrder", "WORKORDERID");
	    query.addSelectColumn(selCol.count());
	    if (criteria != null) {
	    	query.setCriteria(criteria);
	    }
	    logger.log(Level.INFO,"The Query Is ::: "+query);
    	try {
			CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(query);
		   	if (model != null) {
		    	// The count comes back in the first cell of the model.
		    	Object obj = model.getValueAt(0, 0);
		        recordCount=(Integer)obj;
	      	}
	    }catch (Exception ex) {
		    logger.logp(Level.SEVERE,sourceClass,sourceMethod,"Caught exception while getting records count from WorkOrder table :",ex);
	    }
    	return recordCount;
    }
    
    private long getFromDateForNotif() {
    	
    	
    	// Ten days before now, time of day kept. Calendar is lenient, so on the 5th the day value
    	// -5 rolls back into the previous month, landing ten days earlier.
    	Calendar cal     = Calendar.getInstance(Locale.US);
        
        logger.log(Level.FINE,"DAY_OF_MONTH "+ cal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.DAY_OF_MONTH,(cal.get(Calendar.DAY_OF_MONTH)-10));
        long dateInLong = cal.getTimeInMillis();
        return dateInLong;
    }

    private long getMailDateForWorkorder() {
    	
    	// One day before now; on the 1st the day value 0 rolls back to the last day of the
    	// previous month.
    	Calendar cal     = Calendar.getInstance(Locale.US);
        
        logger.log(Level.FINE,"DAY_OF_MONTH "+ cal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.DAY_OF_MONTH,(cal.get(Calendar.DAY_OF_MONTH)-1));
        long dateInLong = cal.getTimeInMillis();
        return dateInLong;
    }	  
    
    public ArrayList addRequest(Long userID, DataObject data_dpt_based ,Long dpt_based_departmentId) throws Exception {
    // Version without recipients or command data; with a null detailsHash the command step changes
    // nothing.
    return addRequest(userID, data_dpt_based ,dpt_based_departmentId,null,null,null);
    }
    
    /**
     * Fills a new request before it is saved: command fields when isEmailCommand is set, account
     * rows, request defaults, a template resolution row, business rules, a group from recipient
     * addresses, contract and SLA. Returns the business rules applied, for notifications and
     * history.
     */
    public ArrayList addRequest(Long userID, DataObject data_dpt_based ,Long dpt_based_departmentId,String allAddress,HashMap detailsHash, HashMap emailCommandDetails) throws Exception {
               
        if(isEmailCommand){
            Row workOrdrRow = data_dpt_based.getRow("WorkOrder");
            data_dpt_based = emailCommandDataObject(data_dpt_based, detailsHash, emailCommandDetails);
            logger.log(Level.INFO, "data object after emailCommand:::::"+data_dpt_based);
            }
        
        logger.log(Level.INFO, "Checking if any Account is assosiated to this workorder and updating WorkOrder_Account");
        HashMap accHash =   ServiceDeskUtil.getInstance().getAccNSubAccForContact(userID);
        Long customerID = (Long)accHash.get("accountID");
        Long subcustomerID = (Long)accHash.get("subAccountID");
        DataObject dup_ForDeptbased=null;
        Row row=null; Row row2=null;
        boolean isAccActive=  ServiceDeskUtil.getInstance().checkAccountActive(customerID);
        boolean isSubAccActive=  ServiceDeskUtil.getInstance().checkAccountActive(subcustomerID);
                                
        // WorkOrder_Account and Customer rows are added for an active account so defaults and
        // rules can see it; an inactive sub account is left out. They are replaced at the end.
        if(customerID!=null && isAccActive){
            row = new Row("WorkOrder_Account");
            row.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
            row.set("ACCOUNTID",customerID);
            if(!isSubAccActive)
                row.set("SUBACCOUNTID",null);
            else
                row.set("SUBACCOUNTID",subcustomerID);
            data_dpt_based.addRow(row);
            row2 = new Row("Customer");
            row2.set("CUSTOMER_ID",customerID);
            data_dpt_based.addRow(row2);
        }
                               
        data_dpt_based = WorkOrderUtil.getInstance().applyRequestDefaultValues(data_dpt_based,dpt_based_departmentId);
        Row wosTmpRow  = data_dpt_based.getRow("WorkOrderStates");
        Integer tempStatusId = (Integer)wosTmpRow.get("STATUSID");
        
        // A template resolution row is added only when none exists; addWorkOrderAndHistory removes
        // it again and enters it as a resolution after saving.
        if(!data_dpt_based.containsTable("RequestResolution")){
    		Row dummyResolutionRow = new Row("RequestResolution");
    		dummyResolutionRow.set("REQUESTID", data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
    		dummyResolutionRow.set("RESOLUTION", WorkOrderUtil.getInstance().getRequestTemplateValues(dpt_based_departmentId,"resolution"));
    		data_dpt_based.addRow(dummyResolutionRow);
        }        
        
        // Rules may change the status; the rule status goes to bizRuleStatusId and the status
        // before rules is restored, so the request is saved with its default status and the rule
        // status is applied afterwards.
        ArrayList brArray = WorkOrderUtil.getInstance().applyBusinessRule(data_dpt_based,dpt_based_departmentId);
        Row wosBRuleTmpRow  = data_dpt_based.getRow("WorkOrderStates");
        bizRuleStatusId = (Integer)wosBRuleTmpRow.get("STATUSID");
        wosBRuleTmpRow.set("STATUSID",tempStatusId);
        data_dpt_based.updateRow(wosBRuleTmpRow);
        
        logger.log(Level.FINE,"Inside adding group for request :::::::::::: "+data_dpt_based+" :::::::to address :::::::: "+allAddress);
        // Group from recipients, only when no group is set yet. This department's incoming
        // addresses among the recipients are checked in order, and the first one mapped to a group
        // decides. The group is set only without an owner or when the owner belongs to it, and no
        // later address is tried either way.
        if(allAddress != null && !data_dpt_based.containsTable("WorkOrder_Queue"))
        {
           logger.log(Level.INFO,"allAddress :::::; "+allAddress);
           String[] string_all = allAddress.split(",");
           Criteria depCrit = new Criteria(Column.getColumn("Department_Email", "EMAIL"),string_all,QueryConstants.IN,false);
           depCrit = depCrit.and(new Criteria(Column.getColumn("Department_Email", "DEPARTMENTID"),dpt_based_departmentId,QueryConstants.EQUAL));
           Vector dept_Mail_id_vec = DBUtilities.getInstance().getResultVector("Department_Email",depCrit,"DEPARTMENTEMAILID");
           logger.log(Level.INFO,"dept_Mail_id_vec :::::; "+dept_Mail_id_vec);
           if(dept_Mail_id_vec != null)
           {
                  
                  Criteria criteria1 = new Criteria(new Column("WorkOrderStates", "WORKORDERID"),data_dpt_based.getRow("WorkOrder").get("WORKORDERID"), QueryConstants.EQUAL);
                  Long ownerID = (Long)data_dpt_based.getRow("WorkOrderStates",criteria1).get("OWNERID");       

           		Hashtable grp_deptmail = getGrpDeptmailMap();
                   for(int i=0;i<dept_Mail_id_vec.size();i++)
                   {
                        Long dept_Mail_id = (Long)dept_Mail_id_vec.get(i);
                        Long queueID = grp_deptmail.containsKey(dept_Mail_id)?(Long)grp_deptmail.get(dept_Mail_id):null;
                        if(queueID!=null){
                          boolean isTechInGroup = false;
                          if(ownerID!=null) {
                            isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(queueID,ownerID);
                          }
                          if(ownerID == null || isTechInGroup){
                            Row wo_group_Row = new Row("WorkOrder_Queue");
                            wo_group_Row.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
                            wo_group_Row.set("QUEUEID",queueID);
                            wo_group_Row.set("CREATEDTIME",new Long(System.currentTimeMillis()));
                            wo_group_Row.set("ISESCALATED",new Boolean(false));
                            data_dpt_based.addRow(wo_group_Row);
                            break;
                          }
                          break;
                        }
                   }
           }
        }
        
        // Contracts apply when the effective account, the sub account when one exists, is active.
        boolean isReqAccActive;
        if(subcustomerID!=null)
            isReqAccActive=isSubAccActive;
        else
            isReqAccActive=isAccActive;
        
        
        if(customerID!=null && isReqAccActive){
            data_dpt_based = WorkOrderUtil.getInstance().applyContract(data_dpt_based,dpt_based_departmentId ,customerID);
        }
        data_dpt_based = WorkOrderUtil.getInstance().getSLAID(data_dpt_based,dpt_based_departmentId);
        // The temporary account rows, added only for an active account, are removed, and a final
        // WorkOrder_Account row is added with the sub account as returned, active or not.
        if(customerID!=null){
            if(isAccActive){
                data_dpt_based.deleteRow(row);
                data_dpt_based.deleteRow(row2);
            }
            row = new Row("WorkOrder_Account");
            row.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
            row.set("ACCOUNTID",customerID);
            row.set("SUBACCOUNTID",subcustomerID);
            data_dpt_based.addRow(row);
        }
        return brArray;
    }

    /**
     * Applies parsed command fields to a new request. It strips the delimiter from both
     * descriptions and sets user-defined fields, then product, category, sub category, item,
     * priority, level, group and technician. Each is set only when the requester may set it and
     * the named value resolves. A null or empty detailsHash returns the object unchanged.
     */
    public DataObject emailCommandDataObject(DataObject data_dpt_based, HashMap detailsHash, HashMap emailCommandDetails) throws Exception {
        if (detailsHash != null && detailsHash.size() > 0) { // No I18N

            String delimiter = (String) emailCommandDetails.get("DELIMITTER"); // No I18N
            Row woRow = data_dpt_based.getRow("WorkOrder"); // No I18N
            String woDesc = (String) woRow.get("DESCRIPTION"); // No I18N
            if (woDesc.contains(delimiter)) {
                // Pattern.quote treats the delimiter literally, so "$$" or "**" are replaced
                // exactly as typed.
                woDesc = woDesc.replaceAll(Pattern.quote(delimiter), " ");// No I18N
                woRow.set("DESCRIPTION", woDesc); // No I18N
                data_dpt_based.updateRow(woRow);
            }
            Long Requesterid = (Long) woRow.get("REQUESTERID"); // No I18N
            Row wosRow = data_dpt_based.getRow("WorkOrderStates"); // No I18N
            Row woToDescp = data_dpt_based.getRow("WorkOrderToDescription"); // No I18N
            String woDescrip = (String) woToDescp.get("FULLDESCRIPTION"); // No I18N
            data_dpt_based.getRow("WorkOrder_Fields");

            Long depID = (Long) woRow.get("DEPARTMENTID"); // No I18N

            if (woDescrip.contains(delimiter)) {
                woDescrip = woDescrip.replaceAll(Pattern.quote(delimiter), " ");// No I18N
                woToDescp.set("FULLDESCRIPTION", woDescrip); // No I18N
                data_dpt_based.updateRow(woToDescp);
            }

            ArrayList reqAddableField = WorkOrderUtil.getInstance().getRequesterAddableFields(depID, Requesterid, null);

            // add udf values
            Long departmentID = (Long) woRow.get("DEPARTMENTID");// No I18N
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields", departmentID);// No I18N
            if (udfVector.size() > 0) {
                data_dpt_based = APIUtil.insertUDFProps(data_dpt_based, detailsHash, woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", false, "emailCommand");// No I18N
            }

            Row wo_product = null;
            if (reqAddableField.contains("product")) { // No I18N
                String product_Name = (String) detailsHash.get("product");// No I18N
                if (product_Name != null) {
                    boolean isProductEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Product");// No I18N
                    if (isProductEnabled) {
                        Integer productID = null;
                        Hashtable productNamesHash = APIUtil.getFieldMap("product", departmentID, null);// No I18N
                        Object product_ID = WorkOrderUtil.getInstance().getRelatedId(productNamesHash, product_Name);
                        if (product_ID != null) {
                            productID = new Integer(product_ID.toString());
                        }

                        if (productID != null) {
                            if (data_dpt_based.containsTable("WorkOrder_Product")) {// No I18N
                                wo_product = data_dpt_based.getRow("WorkOrder_Product");// No I18N
                                wo_product.set("PRODUCT_ID", productID);// No I18N
                            } else {
                                wo_product = new Row("WorkOrder_Product");// No I18N
                                wo_product.set("WORKORDERID", woRow.get("WORKORDERID"));// No I18N
                                wo_product.set("PRODUCT_ID", productID);// No I18N
                            }
                        }
                    }
                }
            }

            // subject commands - category,sub category,item
            if (reqAddableField.contains("category")) { // No I18N
                String category_Name = (String) detailsHash.get("category");// No I18N
                if (category_Name != null) {
                    Integer category_Id = null;
                    Integer sub_CategoryId = null;

                    category_Id = (Integer) APIUtil.checkRequestProperty("CategoryDefinition", "CATEGORYNAME", category_Name, "DEPARTMENTID", depID, "ISDELETED", "CATEGORYID"); // No I18N
                    if (category_Id != null) {
                        wosRow.set("CATEGORYID", category_Id); // No I18N
                    }

                    //sub category
                    if (reqAddableField.contains("subCategory") && category_Id != null) { // No I18N
                        // The command key is "sub category" with a space, as typed in the mail
                        // after lowercasing.
                        String subCategory_Name = (String) detailsHash.get("sub category"); // No I18N
                        if (subCategory_Name != null) {
                            sub_CategoryId = (Integer) APIUtil.checkRequestProperty("SubCategoryDefinition", "NAME", subCategory_Name, "CATEGORYID", category_Id, "ISDELETED", "SUBCATEGORYID"); // No I18N

                            if (sub_CategoryId != null) {
                                wosRow.set("SUBCATEGORYID", sub_CategoryId);// No I18N
                            }
                        }
                    }

                    //item
                    if (reqAddableField.contains("item") && category_Id != null && sub_CategoryId != null) { // No I18N 
                        String item_Name = (String) detailsHash.get("item");// No I18N
                        if (item_Name != null) {
                            Integer item_Id = null;
                            item_Id = (Integer) APIUtil.checkRequestProperty("ItemDefinition", "NAME", item_Name, "SUBCATEGORYID", sub_CategoryId, "ISDELETED", "ITEMID"); // No I18N
                            if (item_Id != null) {
                                wosRow.set("ITEMID", item_Id);// No I18N
                            }
                        }
                    }
                }
            }

            //priority
            if (reqAddableField.contains("priority")) { // No I18N 
                String priority_Name = (String) detailsHash.get("priority");// No I18N
                if (priority_Name != null) {
                    Integer priority_Id = null;
                    Hashtable priorityNamesHash = APIUtil.getFieldMap("priority", departmentID, null);// No I18N
                    Object priorityId = WorkOrderUtil.getInstance().getRelatedId(priorityNamesHash, priority_Name);
                    if (priorityId != null) {
                        priority_Id = new Integer(priorityId.toString());
                    }

                    if (priority_Id != null) {
                        wosRow.set("PRIORITYID", priority_Id);// No I18N
                    }
                }
            }

            //level
            if (reqAddableField.contains("level")) { // No I18N
                String level_Name = (String) detailsHash.get("level");// No I18N
                if (level_Name != null) {
                    Integer level_Id = null;
                    Hashtable levelNamesHash = APIUtil.getFieldMap("level", departmentID, null);// No I18N
                    Object levelId = WorkOrderUtil.getInstance().getRelatedId(levelNamesHash, level_Name);
                    if (levelId != null) {
                        level_Id = new Integer(levelId.toString());
                    }
                    if (level_Id != null) {
                        wosRow.set("LEVELID", level_Id);// No I18N
                    }
                }
            }
            Long group_Id = null;
            //group
            if (reqAddableField.contains("group")) { // No I18N
                String group_name = (String) detailsHash.get("group");// No I18N
                if (group_name != null) {
                    group_Id = APIUtil.checkQueue(group_name, depID);
                    if (group_Id != null) {

                        Row woGroupRow = null;
                        if (data_dpt_based.containsTable("WorkOrder_Queue")) {// No I18N
                            woGroupRow = data_dpt_based.getRow("WorkOrder_Queue");// No I18N
                        } else {
                            woGroupRow = new Row("WorkOrder_Queue");//No I18N
                        }
                        woGroupRow.set("WORKORDERID", data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));//No I18N
                        woGroupRow.set("QUEUEID", group_Id);
                        woGroupRow.set("CREATEDTIME", new Long(System.currentTimeMillis())); //No I18N

                        if (data_dpt_based.containsTable("WorkOrder_Queue")) {// No I18N
                            data_dpt_based.updateRow(woGroupRow);
                        } else {
                            data_dpt_based.addRow(woGroupRow);
                        }
                    }
                }
            }
            //technician 
            Long sup_RepID = null;
            // "support rep" names the technician. When both group and support rep are given, the
            // technician is set only if they belong to the resolved group; otherwise they are set
            // whenever technician is addable.
            if (detailsHash.get("support rep") != null) {
                String supRep_Name = (String) detailsHash.get("support rep");// No I18N
                sup_RepID = APIUtil.getUserID(supRep_Name, "SupportRep", depID); // No I18N
            }

            if (detailsHash.get("group") != null && detailsHash.get("support rep") != null) {
                if (group_Id != null && sup_RepID != null) {
                    if (WorkOrderUtil.getInstance().checkQueueTech(group_Id, sup_RepID) && reqAddableField.contains("technician")) {
                        wosRow.set("OWNERID", sup_RepID);
                    }
                }
            } else {
                if (reqAddableField.contains("technician") && sup_RepID != null) {
                    wosRow.set("OWNERID", sup_RepID);
                }
            }

            // The product row is added or updated last, after the other fields.
            if (wo_product != null && data_dpt_based.containsTable("WorkOrder_Product")) {// No I18N
                data_dpt_based.updateRow(wo_product);
            } else if (wo_product != null) {
                data_dpt_based.addRow(wo_product);
            }

        }
        return data_dpt_based;

    }

    /**
     * True only when AddReqInParentDept is "true" and the parent has MOVETOBU history. A
     * non-pending parent then also needs the reopen option to allow it: NewRequest gives false,
     * TimePeriod requires being within the aging days, and any other option gives true. Errors
     * give false.
     */
    private boolean checkForAddInParentDept(DataObject dataO) {

        boolean addReqInParentDept = false;
        try {
            String setting = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequestFeatures", "AddReqInParentDept");
            addReqInParentDept = (setting != null && "true".equals(setting)) ? true : false;
            logger.log(Level.INFO, "addReqInParentDept from DB " + addReqInParentDept);
            if (!addReqInParentDept) {
                return false;
            }
            Row woParentRow = dataO.getFirstRow("WorkOrder");
            Row wosParentRow = dataO.getFirstRow("WorkOrderStates");
            Long woID = (Long) woParentRow.get("WORKORDERID");
            Long deptID = (Long) woParentRow.get("DEPARTMENTID");

            if (!addReqInParentDept) {
                return false;
            }

            addReqInParentDept = checkForMovedHistory(woID);
            Integer statusID = (Integer) wosParentRow.get("STATUSID");

            boolean isPending = ServiceDeskUtil.getInstance().getIsPending(statusID);

            if (addReqInParentDept && (statusID != null) && !isPending) {
                //handling closed and resolved requests
                String closedReqReOpenSetting = ServiceDeskUtil.getInstance().getClosedReqReOpenOption();
                logger.log(Level.INFO, "closedReqReOpenSetting from DB " + closedReqReOpenSetting);
                if (closedReqReOpenSetting.equals("NewRequest")) {
                    addReqInParentDept = false;
                } else if (closedReqReOpenSetting.equals("TimePeriod")) {
                    long completedTime = (Long) woParentRow.get("COMPLETEDTIME");
                    long varsysTime = new Long(System.currentTimeMillis());
                    // Completed 2 days ago with aging "3" gives 2 ≤ 3, so the request stays in the
                    // parent's department.
                    double diffTime = (((varsysTime / 1000) - (completedTime / 1000)) / 60.0 / 60.0 / 24.0);
                    logger.log(Level.INFO, "Completed Time" + completedTime + ":::::::::" + "Sys Time" + varsysTime + "::::::::::" + "Time Diff" + diffTime);
                    String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    if (diffTime > new Long(reOpenDays).longValue()) {
                        addReqInParentDept = false;
                    } else {
                        addReqInParentDept = true;
                    }
                } else {
                    addReqInParentDept = true;
                }
            }
        } catch (Exception e)//NO OUTPUTSTREAMING
        {
            logger.log(Level.INFO, "Problem while getting  addReqInParentDept " + e);
            addReqInParentDept = false;
        }
        return addReqInParentDept;

    }

    /**
     * True when the request has MOVETOBU history; errors give false.
     */
    private boolean checkForMovedHistory(Long woID) {
        boolean isMoved = false;
        try {

            Criteria cHis = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, QueryConstants.EQUAL);
            cHis = cHis.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "MOVETOBU", QueryConstants.EQUAL));//No I18N
            DataObject woHisDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderHistory", cHis);

            if (!woHisDO.isEmpty() && woHisDO.containsTable("WorkOrderHistory")) {//No I18N
                isMoved = true;
            }
        } catch (Exception e)//NO OUTPUTSTREAMING
        {
            logger.log(Level.INFO, "Problem while getting  isMoved " + e);
            isMoved = false;
        }
        logger.log(Level.INFO, "returned isMoved  " + isMoved);
        return isMoved;
    }

    /**
     * Writes an UPDATE history for woDO with the column differences found by getUpdatedData; the
     * history row's HISTORYID is copied onto the diff rows so they link. setThreadedRequestEntries
     * calls it just before saving the parent. Errors are only logged.
     */
    private void updateHistoryForParent(DataObject woDO) {
        try {
            DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID"); //No I18N
            Row historyRow = new Row("WorkOrderHistory"); //No I18N
            historyRow.set("WORKORDERID", woID); //No I18N
            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
            historyRow.set("DESCRIPTION", ""); //No I18N
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis())); //No I18N
            historyRow.set("OPERATION", "UPDATE"); //No I18N
            historyDO.addRow(historyRow);
            WorkOrderUtil.getInstance().getUpdatedData(woDO, historyDO, null, null);
            historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID")); //No I18N
            historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID")); //No I18N
            ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
            logger.log(Level.INFO, "History of Request is going to be logged : {0}", historyDO);
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception while creating workorder history.", ee);
        }
    }

    // This method is used to set parent request entries while replying to notification
    public DataObject setParentRequestEntries(DataObject dataONew, Long parentReqId) throws Exception {
        logger.log(Level.INFO, "Inside the setParentRequestEntries .... ");
        DataObject dataO = dataONew;
        // Without a parent id or a Notify_WorkOrder row there is nothing to update, and the object
        // comes back unchanged.
        if (parentReqId == null && (dataO.isEmpty() || !dataO.containsTable("Notify_WorkOrder"))) { // No I18N
            return dataO;
        }

        Row wosRow = null;
        Long orgReqID = null;
        if (parentReqId != null) {
            logger.log(Level.INFO, "Inside parentReq not null...");
            wosRow = dataO.getFirstRow("WorkOrderStates"); // No I18N
            orgReqID = parentReqId;
        } else {
            Row row = dataO.getFirstRow("Notify_WorkOrder"); // No I18N          
            orgReqID = (Long) row.get("WORKORDERID"); // No I18N
            wosRow = dataO.getRow("WorkOrderStates");
        }

        Long departmentID = (Long) dataONew.getFirstValue("WorkOrder", "DEPARTMENTID");// No I18N
        Row woParentRow = dataONew.getFirstRow("WorkOrder"); // No I18N
        boolean isReOpened = false;
        Integer statusID = (Integer) wosRow.get("STATUSID");
        Integer openID = ServiceDeskUtil.getInstance().getStatusID("Open", departmentID);
        Integer closedID = ServiceDeskUtil.getInstance().getStatusID("Closed", departmentID);
        Integer resolvedID = ServiceDeskUtil.getInstance().getStatusID("Resolved", departmentID);

        // Unlike setThreadedRequestEntries, a resolved request always reopens and only Closed
        // consults the reopen option. There is no new-request outcome and no reopen notice,
        // history or ISFCR handling. The parent is always marked REQ_REPLY and saved.
        if (statusID != null && ServiceDeskUtil.getInstance().getIsPending(statusID) && (ServiceDeskUtil.getInstance().getStatusStopClock(statusID))) {
            boolean onHoldToOpenSetting = ServiceDeskUtil.getInstance().getOnHoldToOpenSetting();
            logger.log(Level.INFO, "onHoldToOpenSetting returns :::::::::::" + onHoldToOpenSetting);
            if (onHoldToOpenSetting) {
                isReOpened = true;
                wosRow.set("STATUSID", openID);
                WorkOrderUtil.getInstance().requestHoldOperation(dataONew, "unhold", null, openID.toString());
            }
        } else if (statusID != null && !ServiceDeskUtil.getInstance().getIsPending(statusID) && statusID.equals(resolvedID)) {
            isReOpened = true;
            wosRow.set("STATUSID", openID);
            WorkOrderUtil.getInstance().requestHoldOperation(dataONew, "unhold", null, openID.toString());
        } else if (statusID != null && !ServiceDeskUtil.getInstance().getIsPending(statusID) && statusID.equals(closedID)) {
            //handling closed requests
            String closedReqReOpenSetting = ServiceDeskUtil.getInstance().getClosedReqReOpenOption();
            if (("AlwaysOpen".equals(closedReqReOpenSetting)) || closedReqReOpenSetting.equals("TimePeriod")) { // No INFO
                isReOpened = true;
                long completedTime = (Long) woParentRow.get("COMPLETEDTIME");  // No I18N
                if (statusID.equals(resolvedID)) {
                    completedTime = (Long) woParentRow.get("RESOLVEDTIME"); // No I18N
                }
                if (closedReqReOpenSetting.equals("TimePeriod")) { // No INFO
                    long varsysTime = new Long(System.currentTimeMillis());
                    double diffTime = (((varsysTime / 1000) - (completedTime / 1000)) / 60.0 / 60.0 / 24.0);
                    logger.log(Level.INFO, "Completed Time" + completedTime + ":::::::::" + "Sys Time" + varsysTime + "::::::::::" + "Time Diff" + diffTime); //No INFO
                    String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    logger.log(Level.INFO, "reOpenDays" + reOpenDays); // No INFO
                    if (diffTime <= new Long(reOpenDays).longValue()) {
                        isReOpened = true;
                    } else {
                        isReOpened = false;
                    }
                }
                if (isReOpened) {
                    wosRow.set("STATUSID", openID); // No INFO
                    logger.log(Level.INFO, "Inside setParentRequestEntries MailProcessor.java - WorkOrderStates - ReOpen");
                    long oldDueByTime = (Long) woParentRow.get("DUEBYTIME"); // No I18N
                    Integer slaID = (Integer) woParentRow.get("SLAID"); // No I18N
                    logger.log(Level.INFO, "oldDueByTime n4 cal newDueByTime ::: " + oldDueByTime);
                    boolean isOverDue = (Boolean) wosRow.get("ISOVERDUE");
                    long newDueByTime = WorkOrderUtil.getInstance().getDueByTimeForReopenedRequests(departmentID, completedTime, oldDueByTime, slaID, orgReqID, isOverDue);
                    logger.log(Level.INFO, "The newly calculated due by time is - " + newDueByTime);
                    if (newDueByTime > 0) {
                        woParentRow.set("DUEBYTIME", newDueByTime); // No I18N
                        dataONew.updateRow(woParentRow);
                    }
                }
            } else if (closedReqReOpenSetting.equals("NeverOpen")) { // No INFO
                //closed ticket new mail will go to tech in that case
                logger.log(Level.INFO, "sending mail to tech");
                WorkOrderUtil.getInstance().notifyOnRequest((Long) wosRow.get("WORKORDERID"), (Long) wosRow.get("OWNERID"), "emailTechOnThread"); // No INFO
            }
        }
        wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY"); // No INFO
        Long unrepliedCount = (Long) wosRow.get("UNREPLIEDCOUNT");
        wosRow.set("UNREPLIEDCOUNT", ServiceDeskUtil.getInstance().getUnRepliedCountForWorkOrder(unrepliedCount)); // No INFO
        wosRow.set("ISREAD", new Boolean(false)); // No I18N
        WorkOrderUtil.getInstance().updateLastUpdatedTime(orgReqID, new Long(System.currentTimeMillis()));
        dataO.updateRow(wosRow);
        if (isReOpened) {
            woParentRow.set("COMPLETEDTIME", new Long(0)); // No I18N
            woParentRow.set("TIMESPENTONREQ", new Long(0)); // No I18N
            dataONew.updateRow(woParentRow);
        }
        ResourcesUtil.getInstance().getPersistenceRemote().update(dataONew); // No INFO
        return dataO;
    }

    /**
     * Builds the map for WorkOrderUtil.addConversation; "Not Provided" address lists are left out
     * and only the To list is lowercased.
     */
    private HashMap getConversationDetails(String subject, Long parentId, Long userID, String htmlMailContent, String toAddress, String ccAddress, String bccAddress) throws Exception { // No I18N
        HashMap conversationDetails = new HashMap();

        conversationDetails.put("MODE", "CONVERSATIONMAIL"); // No I18N
        conversationDetails.put("TITLE", subject); // No I18N
        conversationDetails.put("PARENTWOID", parentId); // No I18N

        if (toAddress != null && !("Not Provided".equals(toAddress))) { // No I18N 
            conversationDetails.put("TO_ADDRESS_LIST", toAddress.toLowerCase()); // No I18N
        }
        if (ccAddress != null && !("Not Provided".equals(ccAddress))) { // No I18N 
            conversationDetails.put("CC_ADDRESS_LIST", ccAddress); // No I18N
        }
        if (bccAddress != null && !("Not Provided".equals(bccAddress))) { // No I18N 
            conversationDetails.put("BCC_ADDRESS_LIST", bccAddress); // No I18N
        }
        if (userID != null) {
            conversationDetails.put("REQUESTERID", userID); // No I18N
        }

        conversationDetails.put("DESCRIPTION", htmlMailContent); // No I18N
        return conversationDetails;
    }



	/**
	 * Saves a conversation for an appended reply the way addWorkOrderAndHistory saves a request.
	 * It strips the command delimiter, adds the conversation in a transaction, stores or copies
	 * inline images and saves a large body as an attachment. On failure it re-adds a copy with "As
	 * in attachment". Returns the saved conversation.
	 */
	private DataObject addConversation(HashMap conversationDetails, ProcessMailMessage pmm,boolean addDescAttachment,HashMap modifiedMap,LinkedHashMap inlineMap, boolean isEmailCommand, String emailCommandDelimitter) throws Exception{
		String sendersName          =   pmm.getSendersName();
		String subject              =  	pmm.getSubject() ;
		String fromAddress          =   pmm.getFromAddress();
		String mailContent			=	pmm.getMailContent();
		String htmlMailContent		=	pmm.getHtmlMailContent();
		String hasInLine			=	pmm.getMsgContainsInline();

		DataObject add_dob  		= null;

		add_dob =ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

		DataObject convDO = WorkOrderUtil.getInstance().addConversation(conversationDetails);
		// Each delimiter becomes one space: with "##", "##priority=High## Thanks" becomes "
		// priority=High  Thanks".
		if(isEmailCommand && emailCommandDelimitter != null) {
			Row convToDescpRow = convDO.getRow("ConversationDescription");
			String convDesp = (String) convToDescpRow.get("DESCRIPTION");
			if(convDesp.contains(emailCommandDelimitter)) {
				convDesp = convDesp.replaceAll(Pattern.quote(emailCommandDelimitter), " ");
				convToDescpRow.set("DESCRIPTION", convDesp);
				convDO.updateRow(convToDescpRow);
			}
		}
		DataObject clonedataObj   =   null;
		try{
			logger.log(Level.INFO, "Adding the Conversation data object");
			clonedataObj          =   (DataObject)convDO.clone();
			ResourcesUtil.getInstance().getUserTransaction().begin();
			add_dob               =   ResourcesUtil.getInstance().getPersistenceRemote().add(convDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();

			Row updateDesRow      =   add_dob.getRow("Conversation");

			long createdTime 		= 	System.currentTimeMillis();
			Date dt       			= 	new Date(createdTime);
			SimpleDateFormat sd 	= 	new SimpleDateFormat("MMMyyyy", Locale.US);
			String date  			= 	sd.format(dt);

			Row descRow = add_dob.getRow("ConversationDescription");
			if(hasInLine.equals("Yes")) {
			// Shares inlineHash with addWorkOrderAndHistory, so images stored for an earlier
			// department's request are copied here rather than stored again.
			if(inlineHash == null){
				inlineHash = woUtil.storeInlineImages(inlineMap,(Long) updateDesRow.get("CONVERSATIONID"), "Conversation");
			}else{
				logger.log(Level.INFO, "inlineHash is not null... so copying");
				String isrcPath = (String)inlineHash.get("SRC_PATH");
				logger.log(Level.INFO,"isrcPath : "+isrcPath);
				String iattachments = (String)inlineHash.get("ATTACHMENT_NAMES");
				String iattSize = (String)inlineHash.get("ATTACHMENT_SIZES");

				long createdTimeIN 	=    System.currentTimeMillis();

				String itargetPath = ".." + File.separator + "inlineimages" + File.separator + "Conversation" + File.separator + date + File.separator+updateDesRow.get("CONVERSATIONID").toString();
				logger.log(Level.INFO, "itargetPath : "+itargetPath);
				File fil1 = new File(itargetPath);
				fil1.mkdirs();

				logger.log(Level.INFO, "Copying file from "+isrcPath+" to "+itargetPath);

				StringTokenizer istok = new StringTokenizer(iattachments,",");
				while(istok.hasMoreTokens()){
					String ifName = istok.nextToken();
					logger.log(Level.INFO, "File Name is : "+ifName);
					String is1 = isrcPath+File.separator+ifName;
					logger.log(Level.INFO, "s1 : "+is1);
					String it1 = itargetPath+File.separator+ifName;
					logger.log(Level.INFO, "t1 : "+it1);
					copyFile(is1,it1);
				}
				logger.log(Level.INFO, "Making an entry for using AttachmentUtil CONVERSATIONID : "+updateDesRow.get("CONVERSATIONID"));
			}
			try{
				String messDesc = (String)descRow.get("DESCRIPTION");
				LinkedHashMap inlineId = pmm.getInlineIdNameMapper();
				String replacedDesc	=	replaceInlineImages(inlineId,messDesc,date,updateDesRow.get("CONVERSATIONID").toString(),"Conversation",modifiedMap);
				descRow.set("DESCRIPTION",replacedDesc);
				add_dob.updateRow(descRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(add_dob);
			}catch(Exception ee){
				logger.log(Level.SEVERE, "Exception while trying to change the path of inline image",ee);
			}
		}
			logger.log(Level.INFO, "Is adding desc as Attachment ? "+addDescAttachment);
			if(addDescAttachment){
				logger.log(Level.INFO, "Inside adding desc as Attachment");
				Long convID = (Long)add_dob.getFirstValue("Conversation", "CONVERSATIONID");
				addDescAsAttachment(convID,"Conversation",htmlMailContent);
				String str 							= 	"Error while adding conversation  from <br>[Email Address] : " +escapeHtml(fromAddress)+ "<br> [Sender's Name] : " +escapeHtml(sendersName) +"<br>[Email Subject] :  " +escapeHtml(subject)  + " <br>  Hence the conversation is added as attachment.  <br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Mail size large warning ", str);
				}
		}
		catch(Exception bue)
		{
			logger.log(Level.INFO, "Inside Catch block.  Is this a packet Error ?");
			// After rollback the cause chain is scanned as in addWorkOrderAndHistory; both
			// branches re-add the cloned conversation with a placeholder description and save the
			// body as RequestDescription.html.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting requestmail");
			if(bue.getMessage() != null && bue.getMessage().indexOf("Packet for query is too large")!= -1){
				logger.log(Level.INFO, "in the packet large");
			}

			boolean isPacketErr = false;
			Exception e = bue;
			logger.log(Level.INFO, "ERROR is" + e.getMessage());
			if(bue.getMessage() != null && bue.getMessage().indexOf("Packet for query is too large")!= -1){
				logger.log(Level.INFO, "ERROR inside first error loop" + e.getMessage());
				isPacketErr = true;
			}
			while(e.getCause() != null){
				e = (Exception)e.getCause();
				logger.log(Level.INFO, "INSIDE Cause ERROR LOOP" + e.getMessage());
				if(e.getMessage() != null && e.getMessage().indexOf("Packet for query is too large")!= -1){
					logger.log(Level.INFO, "Inside set Packer error");
					isPacketErr = true;
				}
			}
			logger.log(Level.INFO, "Is it Packer error ??????:::: {0}", isPacketErr);
			if(isPacketErr){
				convDO = clonedataObj;
				Row descRow      =   convDO.getRow("ConversationDescription");
				descRow.set("DESCRIPTION", "As in attachment");
				convDO.updateRow(descRow);
				add_dob =ResourcesUtil.getInstance().getPersistenceRemote().add(convDO);
				Long convID = (Long)add_dob.getFirstValue("Conversation", "CONVERSATIONID");
				addDescAsAttachment(convID,"Conversation",htmlMailContent);
				logger.log(Level.INFO, "Exception occure due to message size"+bue);
				String str = "Error while adding request  from <br>[Email Address] : " +escapeHtml(fromAddress)+ "<br> [Sender's Name] : " +escapeHtml(sendersName) +"<br>[Email Subject] :  " +escapeHtml(subject)  + " <br>  Hence the request is added as attachment.  <br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact." , str);
				WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", str);
				logger.log(Level.INFO, "Unable to create contact. Notification mail sent : "+str);
			}else
			{
				convDO = clonedataObj;
				Row descRow      =   convDO.getRow("ConversationDescription");
				descRow.set("DESCRIPTION", "As in attachment");
				long createdTimeIN 	=    System.currentTimeMillis();

				Date dte = new Date(createdTimeIN);
				SimpleDateFormat sdf = new SimpleDateFormat("MMMyyyy", Locale.US);
				String dateI = sdf.format(dte);
				convDO.updateRow(descRow);
				add_dob =ResourcesUtil.getInstance().getPersistenceRemote().add(convDO);
				Long convID = (Long)add_dob.getFirstValue("Conversation", "CONVERSATIONID");
				addDescAsAttachment(convID,"Conversation",htmlMailContent);
				logger.log(Level.INFO, "Exception occure due to message size"+bue);
				String str = "Error while adding request  from <br>[Email Address] : " +escapeHtml(fromAddress)+ "<br> [Sender's Name] : " +escapeHtml(sendersName) +"<br>[Email Subject] :  " +escapeHtml(subject)  + " <br>  Hence the request is added as attachment.  <br><br>[Email Content] : <br>"+escapeHtml(mailContent)+"<br>";
				ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to create a contact." , str);
				WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", str);
				logger.log(Level.INFO, "Unable to create contact. Notification mail sent : "+str);
			}
		}
	return add_dob;
	}

	/**
	 * Records an appended conversation on the parent: a MERGEWITH history row, a
	 * ConversationHistory CREATE row and a PRIORITYID diff when the parent's priority changed
	 * since it was fetched. Unless the conversation's requester is in an auto-reply loop, it then
	 * notifies the requester chain and owner, logging each failed notice.
	 */
	public void addWorkOrderAndConversHistory(DataObject convDO,DataObject woDO) throws Exception{

		logger.log(Level.INFO,"Updating Parent request and conversation history :::::::: STARTS :::::::::" );

		Long conversationID					=	(Long)	convDO.getRow("Conversation").get("CONVERSATIONID");
		Long userId							= 	(Long)convDO.getRow("Conversation").get("REQUESTERID");
		Long parentReqId					=   (Long) woDO.getRow("WorkOrder").get("WORKORDERID");
		Long requID							= 	(Long)woDO.getRow("WorkOrder").get("REQUESTERID");
		Long ownerID						=	(Long)woDO.getRow("WorkOrderStates").get("OWNERID");

		Long uID							= 	null;
		boolean isanAutoLoop				=	false;
			isanAutoLoop = isanAutoReplyLoop(userId);
				try{
					uID  			= 	ServiceDeskUtil.getInstance().getSystemUser();
				}catch(Exception eetnn){
					logger.log(Level.INFO, "FFF Error in getting UserID");
					eetnn.printStackTrace();
				}

					/** update work order history :::::::: STARTS ::::::::::: **/

					DataObject historyDO		=	ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row historyRow=new Row("WorkOrderHistory");
					historyRow.set("WORKORDERID",parentReqId);
					historyRow.set("OPERATIONOWNERID",uID);
					historyRow.set("OPERATION","MERGEWITH");
					historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
					historyRow.set("DESCRIPTION", "Conversation id "+conversationID+" is added as conversation for the request.");
					historyDO.addRow(historyRow);

					/** update conversation history ::::::: STARTS ::::::::::: **/

					Row conHisRow			=	new Row("ConversationHistory");
					conHisRow.set("CONVERSATIONID", conversationID);
					conHisRow.set("OPERATIONOWNERID",uID);
					conHisRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
					conHisRow.set("DESCRIPTION","CREATE");
					historyDO.addRow(conHisRow);

					/** update conversation history ::::::: ENDS ::::::::::: **/

					/** update work  order history diff	 :::::::: STARTS ::::::::::: **/

					Row wos			=	woDO.getRow("WorkOrderStates");
					Integer priorityId			=	(Integer)wos.get("PRIORITYID");
					// getOriginalValue gives the value loaded from the database, so a priority set
					// from X-Priority counts as a change: 2 → 1 gives PREV_VALUE "2" and
					// CURRENT_VALUE "1".
					Integer oldPriorityId	=	(Integer)wos.getOriginalValue("PRIORITYID");
					String priorityIdStr = null;
					String oldPriorityIdStr = null;
					if(priorityId != null){
						priorityIdStr = priorityId.toString();
					}
					if(oldPriorityId != null){
						oldPriorityIdStr = oldPriorityId.toString();
					}
					if((!(priorityIdStr == null)) && (!priorityIdStr.equals(oldPriorityIdStr))){
						Row historyDiff = new Row("WorkOrderHistoryDiff");
						// HISTORYID is read from the unsaved history row; the history,
						// conversation and diff rows are added together in one call.
						historyDiff.set("HISTORYID", historyRow.get("HISTORYID"));
						historyDiff.set("COLUMNNAME","PRIORITYID");
						historyDiff.set("PREV_VALUE",oldPriorityIdStr);
						historyDiff.set("CURRENT_VALUE",priorityIdStr);
						historyDO.addRow(historyDiff);
					}
					 ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);

					/** update work  order history diff	 :::::::: ENDS ::::::::::: **/


					/** update work  order history :::::::: ENDS ::::::::::: **/
					if(!isanAutoLoop){

						//Notify requester if it is approved user
						if(requID !=null){
							Criteria stat_crit = new Criteria(Column.getColumn("SDUser", "USERID"), requID, QueryConstants.EQUAL);
							String user_status = (String)DBUtilities.getInstance().getResultObject("SDUser", stat_crit, "STATUS");
							// Update mails go only to requesters whose status is known and is not
							// UNAPPROVE.
							if(user_status != null && !user_status.equals("UNAPPROVE")){
								 woUtil.notifyOnRequest(parentReqId, requID, "RequesterUpdate");
								 woUtil.notifyOnRequest(parentReqId, requID, "AccManagerUpdate");
								 woUtil.notifyOnRequest(parentReqId, requID, "PrimaryContactUpdate");
							}
						}
							try{
							/*	request Update Mails (each threads) */
							logger.log(Level.INFO,"Acknowledging requester on the thread for the request : {0} - whose parent is {1}",
							new Object[]{conversationID,  parentReqId});
							woUtil.notifyOnRequest(parentReqId, requID, "RequesterAck_Thread");
							woUtil.notifyOnRequest(parentReqId, requID, "AccManagerAck_Thread");
							woUtil.notifyOnRequest(parentReqId, requID, "PrimaryContactAck_Thread");
							woUtil.notifyOnRequest(parentReqId, requID, "CCContactReply");
							}catch(Exception reqEx){
								logger.log(Level.SEVERE, "Exception while acknowledging requester on request getting appended.",reqEx);
							}

						if(ownerID != null){
							try{
								//Notify Technician
								woUtil.notifyOnRequest(parentReqId, ownerID, "Technician_Thread");
								}catch(Exception etn){
									logger.log(Level.SEVERE, "Unable to notify tech",etn);
								}
								try{
									//Notify Backup tech
									woUtil.notifyOnRequest(parentReqId, ownerID, "BackUp_Tech_Notify");
								}catch(Exception etn){logger.log(Level.SEVERE, "Unable to notify back up tech ",etn);}

								try{
									//Auto reply notification to tech
									woUtil.notifyOnRequest(parentReqId, ownerID, "TechIntimation_OfflineRep_E-Mail");
								}catch(Exception etn){logger.log(Level.SEVERE, "Unable to notify back up tech on offline ",etn);}
							}
					}
	}

	/**
	 * Writes htmlMailContent in the platform default charset to
	 * "../fileAttachments/<module>/<MonYYYY>/<id>/RequestDescription.html" and registers it as an
	 * attachment. Errors are logged and rethrown, and the stream is closed in finally.
	 */
	private void addDescAsAttachment(Long moduleID,String module,String htmlMailContent)throws Exception
		{
			FileOutputStream fos =	null;
			try
			{
				byte[] overLoadStr 	= null;
				int sizeOfAttach 	= 0;

				SimpleDateFormat sd 	= 	new SimpleDateFormat("MMMyyyy", Locale.US);
				String date  			= 	sd.format(new Date(System.currentTimeMillis()));

				String appHome = ".."+File.separator+"fileAttachments"+File.separator+ module+ File.separator +  date + File.separator + moduleID.toString();

				File f1 = new File(appHome);
				f1.mkdirs();
				String fileName = "RequestDescription.html";
				fos = new FileOutputStream(appHome + File.separator + fileName);
				overLoadStr =  htmlMailContent.getBytes();
				fos.write(overLoadStr);
				fos.close();
				sizeOfAttach = overLoadStr.length;
				AttachmentUtil.getInstance().addAttachments("RequestDescription.html",String.valueOf(sizeOfAttach),module,new Long(1),moduleID,new Long(System.currentTimeMillis()).longValue());
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while saving desc as attachment");
				throw e;
			}
			finally{
				if(fos!=null){fos.close();}

			}
		}

	/**
	 * Two passes. Pass one rewrites each inline reference key followed by a quote into the served
	 * path: key "cid:abc" for "image001.png", renamed "0.png", turns cid:abc" into
	 * /inlineimages/WorkOrder/<MonYYYY>/1234/0.png". Pass two reduces every img tag to its src.
	 */
	private String replaceInlineImages(LinkedHashMap inlineId,String messDesc,String date,String id,String module,HashMap modifiedMap) throws Exception{
		Iterator itr = inlineId.keySet().iterator();
		while(itr.hasNext()){
			String key = (String) itr.next();
			String actualName = (String) inlineId.get(key);
			logger.log(Level.INFO, "--STRREPLACE CHANGED CODE--");
			messDesc = messDesc.replace(key+'"',"/inlineimages/"+module+"/"+date+"/"+id+"/"+(String)modifiedMap.get(actualName)+'"');
		}


		// Example: <img width="10" src="/a/0.png" alt="x"> gives temp src="/a/0.png" alt="x",
		// quotes at 4 and 13, and the result <img src="/a/0.png" />. Tags without src are left as
		// they are.
		String findPattern	=	"\\<img([^\\>]+)\\>";

		StringBuffer imgSb 	= 	new StringBuffer();
		Pattern pattern 	= 	Pattern.compile(findPattern);
		Matcher matcher 	= 	pattern.matcher(messDesc);
		while (matcher.find()) {
			String des	=	matcher.group();
			logger.log(Level.INFO, "des replace string:::"+des);
			//<img src="http://localhost:9999/inlineimages/Conversation/Jun2012/10051/zogo.png" mce_src="http://localhost:9999/inlineimages/Conversation/Jun2012/10051/zogo.png">
			int start=des.indexOf("src");
			if(start != -1){
				int end=des.length();
				String temp=des.substring(start,end-1);
				int start1 = temp.indexOf("\"");
				int end1 = temp.indexOf("\"",(start1+1));
				String finalStr = temp.substring(0,end1+1);
				finalStr = finalStr.trim();
				// An unquoted src takes its value from after "src=" up to and including the next
				// space, or to the end when there is none, and wraps it in quotes.
				if("".equals(finalStr)){
					start1 = temp.indexOf("=");
					end1 = temp.indexOf(" ",(start1+1));
					if((end1==-1) && (temp.indexOf(">")== -1)){
						finalStr = temp.substring(4);
					}else{
						finalStr = temp.substring(4,(end1+1));
					}
					finalStr ="src="+"\""+finalStr+"\"";
				}
				String  replaceStr = "<img "+finalStr+" />";
				logger.log(Level.INFO, "replaceStr string::"+replaceStr);
			    matcher.appendReplacement(imgSb, replaceStr);
			}
		}
		matcher.appendTail(imgSb);
		return imgSb.toString();
	}
    /**
     * Maps incoming department email ids to queue ids, keeping only queues not marked deleted.
     */
    private Hashtable getGrpDeptmailMap() throws Exception{
    	Hashtable hash = new Hashtable();
    	Criteria crit = new Criteria(new Column("QueueDefinition","ISDELETED"),false,QueryConstants.EQUAL);
    	Join join1 = new Join("Group_InComingEmail","QueueDefinition",new String[]{"QUEUEID"},new String[]{"QUEUEID"},Join.LEFT_JOIN);
        hash = DBUtilities.getInstance().getKeyValueListAsHashtable("Group_InComingEmail",join1,crit, "DEPARTMENTEMAILID","QUEUEID");
        return hash;
    }
	/**
	 * Null stays null. For example, "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text){
		// Escapes the same five characters as htmlEncode.
		if(text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()){
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * On unless MergeOnHeader is exactly "false"; errors keep it on.
	 */
	private boolean checkMergeEnabledOnHeader(){
		boolean isEnabled=true;
		try{
			String value = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching", "MergeOnHeader");
			isEnabled = !("false".equals(value));
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in checkMergeEnabledOnHeader ", e);
		}
		return isEnabled;
	}
	
	/**
	 * Header "1 (Highest)" matches a priority named "High", "5 (Lowest)" one named "Low", and
	 * "urgent" one named "Urgent". This applies only with set_priority "true"; otherwise, or with
	 * no match, the result is null. The first matching entry in Hashtable order wins.
	 */
	private Integer getPriorityId(String priority, Long deptId) throws Exception{
		if(priority == null){
			return null;
		}
		String isSetPriorityEnabled= ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching", "set_priority");
		if("true".equals(isSetPriorityEnabled)){
			Hashtable priorityHash=WorkOrderUtil.getInstance().priorityDefinition(deptId,null);
			for(Object o:priorityHash.entrySet()){
				Map.Entry entry=(Map.Entry)o;
				String value=(String)entry.getValue();
				priority=priority.toLowerCase();
				value=value.toLowerCase();
				if(value.equals(priority) || ("high".equalsIgnoreCase(value) && priority.startsWith("1")) || ("low".equalsIgnoreCase(value) && priority.startsWith("5"))){
					return (Integer) entry.getKey();
				}
			}
		}
		return null;
	}
	
	/**
	 * Requests from woList that belong to deptId, with states and optional queue rows; used to
	 * pick a department's parent from the subject ids.
	 */
	private DataObject getWODobj(ArrayList woList,Long deptId) throws Exception{

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join =new Join("WorkOrder","WorkOrderStates",new String[] { "WORKORDERID" },new String[] { "WORKORDERID" },Join.INNER_JOIN);
		sqImpl.addJoin(join);
		join =new Join("WorkOrder", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		Criteria crit	=	new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woList.toArray(),QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("WorkOrder","DEPARTMENTID"),deptId,QueryConstants.EQUAL));
		sqImpl.setCriteria(crit);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
		return ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
	}
}
