package com.adventnet.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;

// Handles looking up or creating the requester for an incoming mail, adding recipient entries
// for a work order, storing the mail header details, and setting the display status of a work order.
public class MailProcessor
{
    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());

    public boolean addUserThroEmail = true;

    /**
     * Returns the requester's user id for the sender address. It returns 0L when the sender is
     * unknown and the "RejectMail" setting is on, and null when adding the user fails or no id can
     * be found afterwards. Passing any extra argument skips user creation and the department
     * check, so the result of the lookup is returned as is, possibly null.
     */
    public  Long checkContactDetails(String fromAddress, String sendersName, String phoneNo, Long departmentID,String... varArg ) throws Exception
    {
        Long userID=null;
        Long contactId = null;
        Long loginId = null;
        // fromAddress must not be null. The trimmed, lower-cased form is used for every lookup and
        // for creating the user, so stored addresses match later lookups.
        String trimFromAddress=fromAddress.trim().toLowerCase();
        SelectQueryImpl contactSelect = new SelectQueryImpl(new Table("AaaContactInfo"));
        String[] leftJoinColumns = { "CONTACTINFO_ID" };
        String[] rightJoinColumns = { "CONTACTINFO_ID" };
        Join contactJoin = new Join("AaaContactInfo", "AaaUserContactInfo", leftJoinColumns, rightJoinColumns, 2);
        contactSelect.addJoin(contactJoin);
        contactSelect.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        contactSelect.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        contactSelect.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        Column emailColumn = Column.getColumn("AaaContactInfo", "EMAILID");
        Criteria emailCriteria = new Criteria(emailColumn,trimFromAddress,0,false);
        contactSelect.setCriteria(emailCriteria);
        DataObject contactDo = ResourcesUtil.getInstance().getPersistenceRemote().get(contactSelect);
        String contactQuery = RelationalAPI.getInstance().getSelectSQL(contactSelect);
        logger.log(Level.INFO, "contact query no.1 on aaacontactinfo is : " + contactQuery);
        logger.log(Level.FINE,"the contactDo after 1 : "+contactDo);
        // This is true only when the query returned rows and the result holds AaaUserContactInfo.
        // In every other case the alternate-email lookup runs.
        if ((!contactDo.isEmpty()) && ((contactDo.isEmpty()) || (contactDo.containsTable("AaaUserContactInfo"))) ) {
            logger.log(Level.INFO, "contactDo from contact query 1 is not empty. Getting the userID");
            userID = (Long) contactDo.getFirstValue("AaaUserContactInfo", "USER_ID");
        } else {
            logger.log(Level.INFO, "contactDo from contact query 1 is empty. so trying alternate email");
            // This is the fallback for senders whose address is stored only as a second email on
            // SDUser.
            Column secondEmailColumn = Column.getColumn("SDUser", "SECONDEMAILID");
            Criteria secondEmailCriteria = new Criteria(secondEmailColumn,trimFromAddress,0,false);
            userID = (Long) DBUtilities.getInstance().getResultObject("SDUser", secondEmailCriteria, "USERID");
        }
        // User creation and the department association run only when no extra argument is given.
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
        if(mailTicketCreation!=null && mailTicketCreation.equals("RejectMail")){
                logger.log(Level.INFO,"This contact is not a registered on So Reject this mail ");
                // 0L, not null, marks a rejected mail so callers can tell it apart from a failure.
                return 0L;
            }else{

                // This is reached only when the sender is unknown and the mail was not rejected.
                // With the flag off, an error is logged and notified, and null is returned.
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

                    // mailTicketCreation may still be null here if reading the setting failed
                    // above.
                    try{
                         SelectQueryUtil.getInstance().addNewUser(trimFromAddress,sendersName,mailTicketCreation,departmentID,phoneNo);

                    }catch (DataAccessException dae)
                    {
                        int errorCode = dae.getErrorCode();
                        // Error code 1001 is treated as the sender's address already being in use
                        // as a login name. The contact is then added again with "RestrictLogin",
                        // so it gets no login account. Any other data error ends the method with
                        // null.
                        if(errorCode == 1001)
                        {
                            logger.log(Level.INFO,"DUPLICATE ENTRIES IN AAALOGIN WHILE ADDING A CONTACT.");
                            Hashtable hash = ServiceDeskUtil.getInstance().getUserInfoForLogin(trimFromAddress);
                            WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching","When trying to process the email from : " +sendersName + " during the mail fetching cycle, it was found that the email address of the sender "+trimFromAddress+" is already assigned as the login name for the user : "+hash.get("USERNAME") +" ("+hash.get("EMAILID")+").  Hence, the system was unable to create a login account for the sender.<br><br> Request you to handle this.");
                            ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING","Unable to add contat details","Unable to add Login details for contact.");
                            // This retry is not inside its own try, so an exception from it goes
                            // to the caller.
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

                // The same email query is run again to read back the id of the user just added.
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

                // The account association is done only when the new user was found again.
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
                // This runs for both existing and newly added users. When the user is not yet
                // linked to the given department, related accounts are imported and an index entry
                // is made. Failures are logged and do not change the returned id.
                Criteria deptCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
                Criteria deptCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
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
     * Adds one WorkOrder_Recipients row per comma-separated address, lower-cased, to dataObj.
     * Nothing is persisted here. Null or "Not Provided" lists are skipped, and a failure on one
     * address skips only that address. dataObj must hold a WorkOrder row.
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
                        wo_rec.set("TO_CC_BCC", "TO");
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
     * Adds the WorkOrder_Fields, WorkOrderStates, WorkOrder_EmailHeaders and RecentWO_EmailHeaders
     * rows for the work order to dataObj and returns the same object. dataObj must already hold
     * the WorkOrder row, whose WORKORDERID keys all four rows.
     */
    public DataObject setMailHeaderProperties(DataObject dataObj, Message message, ProcessMailMessage processMailMessage) throws Exception
    {
            Row woRow = dataObj.getRow("WorkOrder");

            logger.log(Level.INFO,"FFF WorkOrderStates table...");
            Row woStatesRow = new Row("WorkOrderStates");
            woStatesRow.set("WORKORDERID" , woRow.get("WORKORDERID"));

            Properties headerProps = new Properties();
            // Failing to parse the headers is logged and does not stop the work order from being
            // built.
            try
            {
                headerProps = MailInterpreter.getProcessedHeaders(message);
            }
            catch(Exception headerEx)
            {
                logger.log(Level.SEVERE,"Exception while parsing the header for the email..  Hence skipping headers.",headerEx);
            }
            // A new work order starts as neither overdue nor escalated, with no link and no
            // approval status.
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
            // MAILDATE here comes from the mail itself, while the recent-headers row below uses
            // the processing time.
            woEmailHeaders.set("MAILDATE", processMailMessage.getMailDate());
            woEmailHeaders.set("UNIQUEMAILID", processMailMessage.getUniqueMailID());
            woEmailHeaders.set("INREPLYTO", processMailMessage.getInReplyTo());
            woEmailHeaders.set("EMAIL_REFERENCES", processMailMessage.getReferencesHeader());
            woEmailHeaders.set("CHARSET", processMailMessage.getCharset());

            dataObj.addRow(woEmailHeaders);

            //Adding to RECENTWO_EMAILHEADERS
            Row recentWOEmailHeaders = new Row("RecentWO_EmailHeaders");
            recentWOEmailHeaders.set("WORKORDERID" , woRow.get("WORKORDERID"));

            // This is the time of processing, not the mail's own date.
            recentWOEmailHeaders.set("MAILDATE" , new Long(System.currentTimeMillis()));
            recentWOEmailHeaders.set("UNIQUEMAILID" , processMailMessage.getUniqueMailID());
            dataObj.addRow(recentWOEmailHeaders);

            return dataObj;
    }//End of setMailHeaderProperties

    /**
     * Sets DISPLAYSTATUS only for mail tied to an existing request. That request is parentReqId
     * when given, otherwise the first Notify_WorkOrder row in dataO. The status is true when any
     * From/To/Cc/Bcc address equals the original requester's primary or second email. Otherwise
     * dataObj is returned unchanged.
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
            Criteria workOrderCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), orgReqID, 0);
            // The requester's emails are read from the original request, not from the new work
            // order.
            Long requesterID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", workOrderCriteria, "REQUESTERID");
            Criteria userContactCriteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), requesterID, 0);
            Long contID = (Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo", userContactCriteria, "CONTACTINFO_ID");
            Criteria contactCriteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contID, 0);
            String contEmail = (String)DBUtilities.getInstance().getResultObject("AaaContactInfo", contactCriteria, "EMAILID");
            Criteria userCriteria = new Criteria(Column.getColumn("SDUser" , "USERID"), requesterID, 0);
            String secondEmail = (String) DBUtilities.getInstance().getResultObject("SDUser",userCriteria , "SECONDEMAILID");
            // The comparison ignores case because both the stored emails and the joined addresses
            // are lower-cased.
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
                // A match stops the loop with true, and each non-matching entry sets false. So an
                // empty list leaves the value true, and when both stored emails are null the
                // result is false.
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
            // The row is updated only in dataObj, and the caller must persist it.
            dataObj.updateRow(woRow);
        }
        return dataObj;
    }//End of setDisplayStatus


}
