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

// Handles an incoming mail: runs email commands, threads replies onto existing requests,
// and creates requests for the recipient departments.
public class MailProcessor {

    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());

    private static MailProcessor mp = null;

    private static String sourceClass = "MailProcessor";

    Message m = null;

    WorkOrderUtil woUtil = null;

    private static int bl = 1024;

    public boolean addUserThroEmail = true;

    public boolean isEmailCommand = false;

    
    public Integer bizRuleStatusId = null;

    private Hashtable inlineHash = null;

    /**
     * Returns the MailProcessor objects.
     *
     * @return
     *
     */
    public static synchronized MailProcessor getInstance() {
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

        return true;

    }

    /**
     * This method will process the header information and get more information like From, To, Subject, Content and other details. This will store the attachments if any.
     *
     * @exception Exception.
     * @return Success of operation.
     */
    public boolean processEMail() throws Exception {

        ProcessMailMessage pmm=new ProcessMailMessage(m);

        pmm.processMailHeaders();

        pmm.processMail();
        

        AtomicBoolean isNew=new AtomicBoolean(false);
        
        isEmailCommand = false;
        
        
        boolean isThreadedReq = false;
        boolean isEmailCommandEnded = false;
        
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

        String priority = pmm.getXPriority();
        //Checking for null value
        if(fromAddress==null || fromAddress.trim().equals("")){
            String str = "From address is empty in the e-mail. <br> Hence request is not getting generated out of the e-mail. <br>[Email Subject] :  <br>" + subject +". <br><br>[Email Content] : " + mailContent +"<br><br>";
            ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Issue in email processing",str);
            WorkOrderUtil.getInstance().notifySystemError("WARNING : Mail Processing",str);
            logger.log(Level.SEVERE, "Issue in Mail processing. Notification mail sent",str);
            return true;
        }
        fromAddress=fromAddress.trim();
        
        
        HashMap detailsHash = new HashMap();
        String description = new String(mailContent);
        String isECenable = null;
        String ecSubject = null;
        String ecDelimitter = null;


        
        HashMap emailCommandDetails = ServiceDeskUtil.getInstance().getEmailCommandDetails();
        logger.log(Level.INFO,"emailCommandDetails"+emailCommandDetails);
        if(!emailCommandDetails.isEmpty()){
            isECenable = (String) emailCommandDetails.get("ISEMAILCOMMANDENABLE");
            ecSubject = (String)emailCommandDetails.get("SUBJECT");
            ecDelimitter = (String)emailCommandDetails.get("DELIMITTER");
            
        }

        
        
        if("on".equals(isECenable) && ecSubject!=null){
            String mailSubject = subject;
          mailSubject = mailSubject.toLowerCase();
          ecSubject = ecSubject.toLowerCase();
          isEmailCommand = mailSubject.contains(ecSubject);
          
        }
        
       logger.log(Level.INFO,"isemail Command"+isEmailCommand);

        if(isEmailCommand){
            if(description!=null){
            description = ServiceDeskUtil.getInstance().getText(description);
            description = description.trim();
            }

            int index = -1;
            String field1 = null;
            String value = null;
            String equal = "=";
            int parseIdLen = ecDelimitter.length();
            index = description.indexOf(ecDelimitter);

            int nextParseIndex = -1;
            int equalIndex = -1;

            // parses "<delimiter>field=value<delimiter>" pairs from the mail body
            while(index != -1){
                equalIndex = description.indexOf(equal,index+parseIdLen);

                if(equalIndex == -1){
                    break;
                }
                nextParseIndex = description.indexOf(ecDelimitter,index+parseIdLen);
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
                    if(!(field1.equals(""))){

                        endIndex = description.indexOf(ecDelimitter,equalIndex);
                        if(endIndex!=-1){
                            value = description.substring(equalIndex+1,endIndex);
                            if(value!=null){
                                value = value.trim();
                            }
                            if(!(value.equals(""))){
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

        if(isEmailCommand && detailsHash.containsKey("requestid")){
            String woID = (String)detailsHash.remove("requestid");
            Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),new Long(woID),0);
            c = c.and(new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0));
            DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder",c);
            if(!woDO.isEmpty()){
                Row woRow = woDO.getRow("WorkOrder");
                Long departmentID = (Long)woRow.get("DEPARTMENTID");
                Long TemplateID = (Long)woRow.get("TEMPLATEID");
                Hashtable reqTemplateList = WorkOrderUtil.getInstance().templateDefinition(departmentID);
                if(reqTemplateList.containsKey(TemplateID)){
                    Long User_ID = checkContactDetails(fromAddress,sendersName,departmentID,"EmailCommand");
                    if(User_ID!=null){
                        String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(User_ID.toString());
                        if(loginName!=null){
                            Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(User_ID,departmentID);
                            if(roleVector.contains("ModifyRequests")){
                                detailsHash.put("departmentID",departmentID);
                                detailsHash.put("templateID",TemplateID);
                                detailsHash.put("requestID",new Long(woID));
                                WorkOrderUtil.getInstance().updateRequestEmailCommand(detailsHash,User_ID);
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
            htmlMailContent = mailContent;
        }



        //covert only if msg has txt and no html part
        if(hasTxt.equals("Yes") && hasHtml.equals("No")) {
            htmlMailContent = StringUtil.getInstance().replaceTxtToHtml(htmlMailContent);
        }

        long s = System.currentTimeMillis();
        // clean up html
        htmlMailContent = StringUtil.getInstance().getCleanHTML(htmlMailContent);

        long e = System.currentTimeMillis();
        long timeTaken = (e-s);
        logger.log(Level.INFO, "Total Time taken to parse html ::: " + timeTaken + " ms");


        subject = subject.replaceAll("\n", "");
        subject= subject.replaceAll("\r", "");

        Hashtable fileHash = pmm.getAttachedFilesHash();
        Vector fileNamesVec = pmm.getAttachedFileNamesVec();

        String hasInLine = pmm.getMsgContainsInline();
        HashMap modifiedMap = new HashMap();
        LinkedHashMap inlineMap = null;
        LinkedHashMap dup_inlineMap = null;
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

        String startPattern = ServiceDeskUtil.getInstance().getGlobalConfigValue("FORUM_PARSING","START_PATTERN");
        String endPattern = ServiceDeskUtil.getInstance().getGlobalConfigValue("FORUM_PARSING","END_PATTERN");
        if(startPattern == null) {
            startPattern = "[FORUM : ";
            endPattern = "]";
        }
        Long parentReqId = null;
        DataObject dataO = null;
        
	    forumTopicId = checkForForumThread(subject, startPattern, endPattern);
        String forum_fromAdd = ServiceDeskUtil.getInstance().getGlobalConfigValue("ForumConfiguration","FromAddress");
        forum_fromAdd = forum_fromAdd != null ? forum_fromAdd : "noreply@zohodiscussions.com";
        forum_fromAdd = forum_fromAdd.trim();
        if(forumTopicId != null && fromAddress.equals(forum_fromAdd)) {
            isForumMail = true;
        }

        boolean isMergeEnabedOnHeader = checkMergeEnabledOnHeader();
        
        
        if(isForumMail) {
            logger.log(Level.INFO, "This is a forum mail...");
            parentReqId = getForumParentID(forumTopicId);
            if(parentReqId != null) {
                logger.log(Level.INFO,"isThreadedReq is made true");
                isThreadedReq = true;
            }
            dataO = getDataObjectForForumThreads(parentReqId);
        }
        
        else{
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

            if(isThreadedReq) { //replyID is there so checking the corresponding DO
                dataO =  getWODO4ThreadedRequest(replyID);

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
                    logger.log(Level.INFO, "Though reply id : {0} is present, no request is there to match the replyid, hence setting the replyid to null", replyID);
                    replyID = null;
                    isThreadedReq = false;
                }
            }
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
                    Criteria crit = new Criteria(Column.getColumn("WorkOrder_EmailHeaders","UNIQUEMAILID"),refHeaderArr,8);//NO I18N
                    DataObject dobj = DataAccess.get("WorkOrder_EmailHeaders",crit);
                    if(dobj.containsTable("WorkOrder_EmailHeaders")){ //NO I18N
                        Row woEmailHeader = dobj.getRow("WorkOrder_EmailHeaders"); //NO I18N
                        Long woId = (Long)woEmailHeader.get("WORKORDERID"); //NO I18N
                        isThreadedReq = true; //NO I18N
                        parentReqId = woId;
                    }
                }
            }
        }
        String messageID = pmm.getUniqueMailID();
        boolean isAddableRequest=true;
        Vector remove_dup_dept_ids = new Vector();
        Vector dept = getDepartmentIdsForEmail(toAddress,ccAddress,bccAddress);
        Long remove_dept_id = null;
        if(messageID != null){
            remove_dept_id = getRemoveDepartmentId_IfNotificationMail(messageID);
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
        if(dept.size() > 0){
            logger.log(Level.INFO,"This mail contains more than one department recepient . Notification for "+remove_dept_id);
            isAddableRequest=true;
        }
        else{
            logger.log(Level.INFO,"This mail doesn't contains department recepient . Notification for "+remove_dept_id);
            isAddableRequest=false;
        }
        HashMap parentInfoMap = new HashMap();
        if(!isForumMail && replyID == null) {
            try{
                if(parentReqId == null) {
                    parentInfoMap = getParentIdsFromTitle(subject,dept);
                    parentReqId = (Long)parentInfoMap.get("wo_id");

                }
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
                    replyID = getReferenceIdForTitle(subject);
                    if(replyID != null) {
                        dataO = getWODO4ThreadedRequest(replyID);
                        isThreadedReq = true;
                    }
                }
            }
            catch(Exception ee)
            {
                logger.log(Level.SEVERE,"Exception while parsing subject for request threading.",ee);
            }
        }
        ArrayList failedDeptList =(ArrayList) parentInfoMap.get("failed_dept");        
        ArrayList woList =(ArrayList) parentInfoMap.get("wo_list");
        logger.log(Level.INFO, "FFF FFF isThreadedReq : " + isThreadedReq + " FFF FFF replyID : " + replyID);
        if(remove_dept_id == null && messageID != null && dept.size()>0 ){
            logger.log(Level.INFO,"This may be a notification mail from this server and this mail does not contains department recepient .So check for normal notification check ");
            isAddableRequest = isNotificationMail(messageID);
            isAddableRequest =!isAddableRequest;
        }
        if(isAddableRequest)
        {
            pmm.getCharset();
            String emailPriority = pmm.getXPriority();
            if(emailPriority == null){
                emailPriority = "Not Provided";
            }
            pmm.getMailSize();
            logger.log(Level.INFO, "FFF sendersName : " + sendersName
                    + " FFF fromAddress : " + fromAddress + " FFF toAddress : " + toAddress
                    + " FFF ccAddress : " + ccAddress + " FFF bccAddress : " + bccAddress);



            DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

            Row woRow = new Row("WorkOrder");
            woRow.set("TITLE", subject);
            woRow.set("DUEBYTIME", new Long(0));
            Row woDesc = new Row("WorkOrderToDescription");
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
            Row contactRow = new Row("AaaContactInfo");
            contactRow.set("EMAILID",fromAddress);
            cloneDO.addRow(contactRow);
            logger.log(Level.FINE, "Cloned object : {0}",cloneDO);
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
            woRow.set("CREATEDBYID", ServiceDeskUtil.getInstance().getSystemUser());
            woRow.set("COMPLETEDTIME", new Long("0"));


            dataObj = setMailHeaderProperties(dataObj, m, pmm);

            logger.log(Level.INFO,"Checking if this is a forum mail");
            if(isForumMail && parentReqId == null){
                logger.log(Level.INFO, "Adding the WorkOrderThread_Forums data into dataObj");
                Row woThreaded_forums = new Row("WorkOrderThread_Forums");
                woThreaded_forums.set("PARENT_WOID",woRow.get("WORKORDERID"));
                woThreaded_forums.set("FORUM_TOPIC_ID",forumTopicId);
                dataObj.addRow(woThreaded_forums);
            }

                logger.log(Level.FINE, "before BR : " + dataObj);                                        

            Long parent_dept_id = null;
            if(isThreadedReq){
                if(dataO!=null && dataO.containsTable("WorkOrder")){
                    parent_dept_id = (Long)dataO.getFirstValue("WorkOrder","DEPARTMENTID");
                }
                if(parentReqId == null){
                    parentReqId = (Long)dataO.getFirstValue("WorkOrder","WORKORDERID");
                }
                if(parent_dept_id == null){
                    isThreadedReq = false;
                }
            }
            boolean addReqInParentDept = false;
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
            if(dept.size() < 1){
                Long defaultdeptid = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
                dept.addElement(defaultdeptid);
            }

            if( dept.size() > 0 )
            {
                DataObject data_dpt_based = null;
                DataObject newAdd = null;

                if(dept.size() > 1){
                    newAdd = (DataObject)dataObj.clone();
                }
                Hashtable attachInfoHash = null;

                if(parent_dept_id != null && !dept.contains(parent_dept_id)){
                    isThreadedReq = false;
                }

                String isAppendOnHeader = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","append_on_email_header");
                String appendEmailFromOtherBU = ServiceDeskUtil.getInstance().getGlobalConfigValue("MailFetching","append_on_other_bu");
                int deptLen = dept.size();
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
                    Long dpt_based_departmentId = (Long)dept.get(dptloop);
                    logger.log(Level.INFO, "Inside For loop dptloop"+dptloop+"   department id  "+dpt_based_departmentId+"    "+parent_dept_id);

                    Boolean isThreadedReqDept = false;
                    if(dptloop > 0) {
                        data_dpt_based = (DataObject)newAdd.clone();
                    }
                    else {
                        data_dpt_based = dataObj;
                    }
                    if(parent_dept_id != null && parent_dept_id.equals(dpt_based_departmentId)){
                        isThreadedReqDept = isThreadedReq;
                    }
                        Boolean isParentValue = true;

                    logger.log(Level.INFO, "FFF FFF isThreadedReq : " + isThreadedReq+ "    " + woList);
                    logger.log(Level.INFO, "FFF FFF isThreadedReqDept : " + isThreadedReqDept);
                    logger.log(Level.FINE,"data_dpt_based in thread req : " + data_dpt_based);

                    if(dataO != null) {
                        if(failedDeptList != null){
                            if(!dataO.containsTable("WorkOrder")){
                                if(failedDeptList.contains(dpt_based_departmentId)){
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
                                            inReplyToHeaderArr[i] = headerItem;
                                        }
                                        SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder")); // NO I18N
                                        
                                        Join join = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},1);//NO I18N
                                        sq.addJoin(join);
                                        join = new Join("WorkOrder","WorkOrder_EmailHeaders",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},2);//NO I18N
                                        sq.addJoin(join);
                                        sq.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));//NO I18N
                                        sq.addSelectColumn(Column.getColumn("WorkOrder","DEPARTMENTID"));//NO I18N
                                        sq.addSortColumn(new SortColumn(Column.getColumn("WorkOrder","WORKORDERID"),false));// NO I18N
                                        sq.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));//NO I18N
                                        sq.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID"));

                                        Criteria crit = new Criteria(Column.getColumn("WorkOrder","DEPARTMENTID"),dpt_based_departmentId,0);
                                        Criteria headerCrit = new Criteria(Column.getColumn("WorkOrder_EmailHeaders","UNIQUEMAILID"),inReplyToHeaderArr,8);
                                        headerCrit = headerCrit.or(new Criteria(Column.getColumn("WorkOrder_EmailHeaders","INREPLYTO"),inReplyToHeaderArr,8));
                                        crit = crit.and(headerCrit);
                                        sq.setCriteria(crit);
                                        DataObject dobj = DataAccess.get(sq);
                                        if(dobj.containsTable("WorkOrder")){ //NO I18N                        
                                            Row woRow1 = dobj.getRow("WorkOrder"); //NO I18N
                                            Long woId = (Long)woRow1.get("WORKORDERID"); //NO I18N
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
                    if(userID != null && userID.equals(new Long(0))){
                            logger.log(Level.INFO, "Unknown user so do not create request");
                            return true;
                    }
                    if (userID == null){
                        logger.log(Level.SEVERE, "FFF User Does not exist. SO RETURNING and dropping the email.");
                        String str = "Error while fetching user info for the <br>[Email Address] : " + fromAddress + " <br>[Sender's Name] : " + sendersName + " <br>[Email Subject] :  " + subject +" <br> Hence request is not getting generated out of the e-mail.  <br><br>[Email Content] : <br>"+mailContent +"<br>";
                        ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Unable to fetch contact.",str);
                        WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching",str);
                        logger.log(Level.SEVERE, "Unable to fetch contact. Notification mail sent " + str);
                        return true;
                    }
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
                        if(isNew.get()){
                            isThreadedReq = isThreadedReqDept = false;
                            isParentValue = true;
                        }
                        else{
                            HashMap conversationDetails = getConversationDetails(subject, parentReqId, userID, htmlMailContent, toAddress, ccAddress, bccAddress);
                            conversationDetails.put("FROM_ADDRESS",fromAddress); //NO I18N

                            DataObject add_dob = addConversation(conversationDetails, pmm, addDescAttachment, modifiedMap, inlineMap, isEmailCommand, ecDelimitter);
                            Long conversationID = (Long)add_dob.getRow("Conversation").get("CONVERSATIONID");
                            ResourcesUtil.getInstance().getPersistenceRemote().update(dataO);
                            addWorkOrderAndConversHistory(add_dob,newDO);
                            ServiceDeskUtil.getInstance().enterIndexDetails("Conversation","Request","Add",conversationID,dpt_based_departmentId);
                            moduleID = conversationID;
                            module = "Conversation";

                        }
                    }
                    if(!isThreadedReqDept) {  //Add new request
                        
                        
                        Row woThdRow = new Row("WorkOrder_Threaded");
                        
                        woThdRow.set("THD_WOID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
                        woThdRow.set("WORKORDERID",data_dpt_based.getRow("WorkOrder").get("WORKORDERID"));
                            Row wo_Row = data_dpt_based.getRow("WorkOrder");
                            wo_Row.set("DISPLAYSTATUS",true);
                            data_dpt_based.updateRow(wo_Row);
                        data_dpt_based.addRow(woThdRow);                        

                        Integer priorityId = getPriorityId(priority,dpt_based_departmentId);
                        if(priorityId != null && !detailsHash.containsKey("priority")){
                            Row wos = data_dpt_based.getRow("WorkOrderStates");
                            wos.set("PRIORITYID",priorityId);
                            data_dpt_based.updateRow(wos);
                        }

                        logger.log(Level.INFO, "FFF Before putting the userID : " +userID + " DepartmentID : "+ dpt_based_departmentId);
                        Integer emailDeptModeID = DBUtilities.getInstance().getEmailModeID(dpt_based_departmentId);

                        if(data_dpt_based!=null && data_dpt_based.containsTable("WorkOrder")){
                            Row woRow_dup = data_dpt_based.getRow("WorkOrder");                            
                            woRow_dup.set("REQUESTERID", userID);
                            woRow_dup.set("MODEID",emailDeptModeID);
                            woRow_dup.set("DEPARTMENTID", dpt_based_departmentId);
                            data_dpt_based.updateRow(woRow_dup);
                        }

                        isEmailCommandEnded = true;
                        String allAddress = toAddress+","+ccAddress;
                        brArray = addRequest(userID,data_dpt_based,dpt_based_departmentId,allAddress,detailsHash,emailCommandDetails);
                        DataObject added_do = addWorkOrderAndHistory(data_dpt_based,isThreadedReqDept, pmm, addDescAttachment, modifiedMap, inlineMap, brArray);
                        WorkOrderUtil.getInstance().updateStatusOnBusinessRule(added_do, bizRuleStatusId);
                        Row dup_row = added_do.getRow("WorkOrder");
                        Long techID = (Long) added_do.getFirstValue("WorkOrderStates", "OWNERID");
                        if (techID != null) {
                            WorkOrderUtil.getInstance().notifyOnRequest((Long) dup_row.get("WORKORDERID"), (Long) dup_row.get("REQUESTERID"), "RequestOnAssign");
                        }
                        boolean isAutoIntegrated = WorkOrderUtil.getInstance().autoInvocation(added_do,"REQ_CREATE",(Long)dup_row.get("WORKORDERID"),null,null,(Long)dup_row.get("DEPARTMENTID"));
                        logger.log(Level.FINE,"isAutoIntegrated::::"+isAutoIntegrated);
                        ServiceDeskUtil.getInstance().enterIndexDetails("WorkOrder","Request","Add",(Long)dup_row.get("WORKORDERID"),dpt_based_departmentId);
                        moduleID = (Long)dup_row.get("WORKORDERID");
                        module = "Request";
                    }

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

                    if("true".equals(stopMailFetching)){
                        logger.log(Level.INFO, "The mail from "+fromAddress+" seems to be repeated user : So Stop mail fetching");
                        String str="Since supportcenter has received more than "+frequency+" emails in a span of "+interVal+" minutes from "+fromAddress+", the mail fetching is stopped based on the configuration available at Mail Server Settings -> Mail Loop & Mail Storm Prevention Settings."+"<br>"+"<br>"+"You can either provide a higher value for the frequency configuration or disable the setting, if your mail server already handles this.";
                        ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Mail from repeated user",str);
                        WorkOrderUtil.getInstance().notifySystemError("WARNING : Mail fetching process stopped",str);
                        return false;
                    }

                    if(!isEmailCommandEnded && isEmailCommand && !data_dpt_based.isEmpty()){
                        Row woToDescp = data_dpt_based.getRow("WorkOrderToDescription");
                        String woDescrip = (String)woToDescp.get("FULLDESCRIPTION");
                        String delimiter = (String)emailCommandDetails.get("DELIMITTER");
                        if(woDescrip.contains(delimiter)){
                            woDescrip = woDescrip.replaceAll(Pattern.quote(delimiter), " ");
                            woToDescp.set("FULLDESCRIPTION",woDescrip);
                            data_dpt_based.updateRow(woToDescp);
                        }
                    }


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
                                    String targetPath = getTargetPath(crTime,moduleID,module);
                                    logger.log(Level.INFO, "targetPath : " + targetPath);
                                    //First create a folder with corresponding directories..
                                    logger.log(Level.INFO, "Trying to create directory for the target path...");
                                    File f1 = new File(targetPath);
                                    f1.mkdirs();

                                    //copy the attachments from source to target
                                    logger.log(Level.INFO, "Copying file from " + srcPath + " to " + targetPath);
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
        this.isEmailCommand = false;
        this.inlineHash = null;
        return true;
    }

}
