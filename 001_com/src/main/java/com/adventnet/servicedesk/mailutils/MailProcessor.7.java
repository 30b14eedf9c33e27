package com.adventnet.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MailProcessor {

    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());

    /**
     * Applies command values parsed from an email onto the work order rows in data_dpt_based. Each
     * field is applied only when it appears in the requester-addable list for this department and
     * requester. A null or empty detailsHash returns the DataObject untouched.
     */
    public DataObject emailCommandDataObject(DataObject data_dpt_based, HashMap detailsHash, HashMap emailCommandDetails) throws Exception {
        if (detailsHash != null && detailsHash.size() > 0) { // No I18N

            // emailCommandDetails must supply a non-null DELIMITTER, because contains() below
            // rejects null.
            String delimiter = (String) emailCommandDetails.get("DELIMITTER"); // No I18N
            Row woRow = data_dpt_based.getRow("WorkOrder"); // No I18N
            String woDesc = (String) woRow.get("DESCRIPTION"); // No I18N
            if (woDesc.contains(delimiter)) {
                // replaceAll takes a regex, so the delimiter is quoted to match it literally. For
                // example, "a||b" with delimiter "||" becomes "a b".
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
                // The returned DataObject replaces the caller's one, and all later writes in this
                // method go to it.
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
                            // The id is converted through its text form. A value that is not
                            // integer text throws and aborts the whole method.
                            productID = new Integer(product_ID.toString());
                        }

                        if (productID != null) {
                            // The product row is only prepared here. It is added or updated at the
                            // end of the method, after the technician step.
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

                    // Category lookup is scoped to the department. Sub category is scoped to the
                    // found category, and item to the found sub category. An unknown name at any
                    // level stops the levels below it.
                    category_Id = (Integer) APIUtil.checkRequestProperty("CategoryDefinition", "CATEGORYNAME", category_Name, "DEPARTMENTID", depID, "ISDELETED", "CATEGORYID"); // No I18N
                    if (category_Id != null) {
                        wosRow.set("CATEGORYID", category_Id); // No I18N
                    }

                    //sub category
                    if (reqAddableField.contains("subCategory") && category_Id != null) { // No I18N
                        // The details key uses a space ("sub category"), unlike the addable-field
                        // name "subCategory".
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
            // This is declared outside the group block so the technician check below can use the
            // resolved queue.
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
                        // WORKORDERID is set on both existing and new queue rows. The same
                        // containsTable test then chooses update or add.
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
            // The support rep is resolved whether or not "technician" is addable. The addable
            // check happens when the owner is set.
            if (detailsHash.get("support rep") != null) {
                String supRep_Name = (String) detailsHash.get("support rep");// No I18N
                sup_RepID = APIUtil.getUserID(supRep_Name, "SupportRep", depID); // No I18N
            }

            // When both group and support rep are given, the owner is set only if both resolve and
            // checkQueueTech passes for that pair. If either name fails to resolve, no owner is
            // set at all.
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

            if (wo_product != null && data_dpt_based.containsTable("WorkOrder_Product")) {// No I18N
                data_dpt_based.updateRow(wo_product);
            } else if (wo_product != null) {
                data_dpt_based.addRow(wo_product);
            }

        }
        return data_dpt_based;

    }

    /**
     * Decides whether a reply goes into the parent request. Returns false unless the global
     * AddReqInParentDept setting is "true" and the request has a MOVETOBU history entry. For a
     * non-pending status, the closed-request reopen option then decides: NewRequest gives false,
     * TimePeriod gives true only within reOpenDays of COMPLETEDTIME, and any other value gives
     * true. Any exception yields false.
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
                    // A null COMPLETEDTIME fails on unboxing and ends in the catch, which returns
                    // false.
                    long completedTime = (Long) woParentRow.get("COMPLETEDTIME");
                    long varsysTime = new Long(System.currentTimeMillis());
                    // Converts the age to fractional days. Both times are cut to whole seconds
                    // first, so a request completed 129600 s ago gives 129600 / 86400 = 1.5 days.
                    double diffTime = (((varsysTime / 1000) - (completedTime / 1000)) / 60.0 / 60.0 / 24.0);
                    logger.log(Level.INFO, "Completed Time" + completedTime + ":::::::::" + "Sys Time" + varsysTime + "::::::::::" + "Time Diff" + diffTime);
                    String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    // The comparison is strict, so an age of exactly reOpenDays days still counts
                    // as within the period. A non-numeric setting throws, and the catch below
                    // turns that into false.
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
     * Returns true when at least one WorkOrderHistory row for this request has operation MOVETOBU.
     * A failed lookup returns false.
     */
    private boolean checkForMovedHistory(Long woID) {
        boolean isMoved = false;
        try {

            Criteria cHis = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0);
            cHis = cHis.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "MOVETOBU", 0));//No I18N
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
     * Records an UPDATE history entry by the system user for the request in woDO. Failures are
     * only logged, so the caller continues with no history written.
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
            // Copies the history row's HISTORYID onto the history and diff tables, so the diff
            // rows carry the same id as the history row.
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
        // With no explicit parent id, a Notify_WorkOrder row is required to find the original
        // request. Otherwise the DataObject is returned unchanged.
        if (parentReqId == null && (dataO.isEmpty() || !dataO.containsTable("Notify_WorkOrder"))) { // No I18N
            return dataO;
        }

        Row wosRow = null;
        Long orgReqID = null;
        // An explicit parent id takes precedence over any Notify_WorkOrder entry.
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

        // There are three reopen cases. On-hold (pending with the clock stopped) reopens only if
        // the on-hold-to-open setting is on. Resolved always reopens. Closed depends on the
        // closed-request reopen option.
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
            // AlwaysOpen reopens regardless of age. TimePeriod reopens only within the configured
            // number of days.
            if (("AlwaysOpen".equals(closedReqReOpenSetting)) || closedReqReOpenSetting.equals("TimePeriod")) { // No INFO
                isReOpened = true;
                long completedTime = (Long) woParentRow.get("COMPLETEDTIME");  // No I18N
                if (statusID.equals(resolvedID)) {
                    completedTime = (Long) woParentRow.get("RESOLVEDTIME"); // No I18N
                }
                if (closedReqReOpenSetting.equals("TimePeriod")) { // No INFO
                    long varsysTime = new Long(System.currentTimeMillis());
                    // This uses the same whole-second day count as checkForAddInParentDept. For
                    // example, 2 days and 12 hours gives 2.5.
                    double diffTime = (((varsysTime / 1000) - (completedTime / 1000)) / 60.0 / 60.0 / 24.0);
                    logger.log(Level.INFO, "Completed Time" + completedTime + ":::::::::" + "Sys Time" + varsysTime + "::::::::::" + "Time Diff" + diffTime); //No INFO
                    String reOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    logger.log(Level.INFO, "reOpenDays" + reOpenDays); // No INFO
                    // The check is inclusive: a request closed exactly reOpenDays days ago is
                    // reopened, and one closed a moment later is not.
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
                    // The due-by time is derived from the completed time before COMPLETEDTIME is
                    // reset to 0 further down, so this must stay above that reset.
                    long newDueByTime = WorkOrderUtil.getInstance().getDueByTimeForReopenedRequests(departmentID, completedTime, oldDueByTime, slaID, orgReqID, isOverDue);
                    logger.log(Level.INFO, "The newly calculated due by time is - " + newDueByTime);
                    // A non-positive result leaves the old DUEBYTIME in place.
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
        // These state changes apply to every reply, whether or not the request was reopened.
        wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY"); // No INFO
        Long unrepliedCount = (Long) wosRow.get("UNREPLIEDCOUNT");
        wosRow.set("UNREPLIEDCOUNT", ServiceDeskUtil.getInstance().getUnRepliedCountForWorkOrder(unrepliedCount)); // No INFO
        wosRow.set("ISREAD", new Boolean(false)); // No I18N
        WorkOrderUtil.getInstance().updateLastUpdatedTime(orgReqID, new Long(System.currentTimeMillis()));
        dataO.updateRow(wosRow);
        if (isReOpened) {
            // This runs only after the states row has been updated. A reopened request restarts
            // with no completed time and no time spent.
            woParentRow.set("COMPLETEDTIME", new Long(0)); // No I18N
            woParentRow.set("TIMESPENTONREQ", new Long(0)); // No I18N
            dataONew.updateRow(woParentRow);
        }
        // dataO and dataONew are the same object, so the returned DataObject carries everything
        // persisted here.
        ResourcesUtil.getInstance().getPersistenceRemote().update(dataONew); // No INFO
        return dataO;
    }

    /**
     * Builds the conversation entry for a mail reply. Address lists equal to "Not Provided" are
     * left out. Only the To list is lower-cased, and CC and BCC are kept as given. REQUESTERID is
     * omitted when userID is null.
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

}
