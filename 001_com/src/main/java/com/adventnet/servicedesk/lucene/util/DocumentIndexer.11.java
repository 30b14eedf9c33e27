package com.adventnet.servicedesk.lucene.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

public class DocumentIndexer
{
    /**
     * One writer is shared by every DocumentIndexer instance. Each work order and note document
     * goes through it, so it must be open before either add method runs.
     */
    private static IndexWriter writer;
    
    /**
     * Adds one document per WorkOrder row that has a WORKORDERID. Every related value is looked up
     * inside woDobj itself, by table or alias name, so the caller must load those rows into it. A
     * missing related row leaves that field null or absent instead of failing.
     */
    private void addRequestsToIndex(final DataObject woDobj, final boolean isMig) throws Exception {
        if (woDobj == null || woDobj.isEmpty()) {
            return;
        }
        final Iterator it = woDobj.getRows("WorkOrder");
        while (it.hasNext()) {
            // A fresh map and fresh locals for each row keep one work order's values from leaking
            // into the next document.
            final HashMap detailsMap = new HashMap();
            Boolean isParent = false;
            Integer productID = null;
            Integer categoryID = null;
            Integer subCategoryID = null;
            Integer itemID = null;
            Integer statusID = null;
            Integer priorityID = null;
            Integer levelID = null;
            Long createdTime = null;
            Long completedTime = null;
            Long dueByTime = null;
            Long lastUpdated = null;
            Long woID = null;
            Long departmentID = null;
            Long createdByID = null;
            Long requesterID = null;
            Long parentID = null;
            Long customerID = null;
            Long subCustomerID = null;
            Long ownerID = null;
            Long woFields13 = null;
            Long woFields14 = null;
            Long woFields15 = null;
            Long woFields16 = null;
            Long attachID = null;
            Long tagID = null;
            Long requestChargeTypeID = null;
            Long queueID = null;
            String subject = null;
            String createdBy = null;
            String contactName = null;
            String supportRep = null;
            String productName = null;
            // These start as "" rather than null so that accountName still joins cleanly when only
            // one of the two names is found.
            String custName = "";
            String subCustName = "";
            String accountName = null;
            String desc = null;
            String resolution = null;
            String woFields1 = null;
            String woFields2 = null;
            String woFields3 = null;
            String woFields4 = null;
            String woFields5 = null;
            String woFields6 = null;
            String woFields7 = null;
            String woFields8 = null;
            String woFields9 = null;
            String woFields10 = null;
            String woFields11 = null;
            String woFields12 = null;
            String attachmentNames = null;
            String attachmentName = null;
            String woRecipients = null;
            String recipient = null;
            String tagName = null;
            String tagNames = null;
            String categoryName = null;
            String subCategoryName = null;
            String itemName = null;
            String statusName = null;
            String priorityName = null;
            String levelName = null;
            String timeEntryType = null;
            String timeEntryDesc = null;
            String woTimeEntryType = null;
            String woTimeEntryDesc = null;
            String groupName = null;
            String contactEmail = null;
            final Row woRow = (Row) it.next();
            if (woRow != null) {
                woID = (Long) woRow.get("WORKORDERID");
                detailsMap.put("woID", woID);
                departmentID = (Long) woRow.get("DEPARTMENTID");
                detailsMap.put("departmentID", departmentID);
                createdTime = (Long) woRow.get("CREATEDTIME");
                detailsMap.put("createdTime", createdTime);
                completedTime = (Long) woRow.get("COMPLETEDTIME");
                detailsMap.put("completedTime", completedTime);
                dueByTime = (Long) woRow.get("DUEBYTIME");
                detailsMap.put("dueByTime", dueByTime);
                lastUpdated = (Long) woRow.get("LASTUPDATED");
                detailsMap.put("lastUpdated", lastUpdated);
                subject = (String) woRow.get("TITLE");
                detailsMap.put("subject", subject);
                createdByID = (Long) woRow.get("CREATEDBYID");
                requesterID = (Long) woRow.get("REQUESTERID");
                isParent = (Boolean) woRow.get("ISPARENT");
                final Boolean hasAttachments = (Boolean) woRow.get("HASATTACHMENTS");
                final Boolean hasTags = (Boolean) woRow.get("HAS_TAGS");
                // parentID is set to the work order's own id, not to a separate parent.
                detailsMap.put("parentID", woID);
                if (woID != null) {
                    final Row woRes = woDobj.getRow("RequestResolution", new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woID, 0));
                    if (woRes != null) {
                        resolution = (String) woRes.get("RESOLUTION");
                    }
                    detailsMap.put("resolution", resolution);
                }
                final Row woDesRow = woDobj.getRow("WorkOrderToDescription", new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woID, 0));
                if (woDesRow != null) {
                    desc = (String) woDesRow.get("FULLDESCRIPTION");
                    desc = getText(desc);
                    detailsMap.put("desc", desc);
                }
                if (createdByID != null) {
                    final Row createdBy_Row = woDobj.getRow("createdUser", new Criteria(Column.getColumn("createdUser", "USER_ID"), createdByID, 0));
                    if (createdBy_Row != null) {
                        createdBy = (String) createdBy_Row.get("FIRST_NAME");
                    }
                    detailsMap.put("createdBy", createdBy);
                }
                if (requesterID != null) {
                    final Row requester_Row = woDobj.getRow("requesterName", new Criteria(Column.getColumn("requesterName", "USER_ID"), requesterID, 0));
                    if (requester_Row != null) {
                        contactName = (String) requester_Row.get("FIRST_NAME");
                    }
                    detailsMap.put("contactName", contactName);
                    final Row coEmail_Row = woDobj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), requesterID, 0));
                    if (coEmail_Row != null) {
                        final Long aaauserID = (Long) coEmail_Row.get("CONTACTINFO_ID");
                        final Row coEmail_Row2 = woDobj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaauserID, 0));
                        if (coEmail_Row2 != null) {
                            contactEmail = (String) coEmail_Row2.get("EMAILID");
                            if (contactEmail != null && !"".equals(contactEmail)) {
                                // The address is kept and the getDomainName value is added after a
                                // space, so both end up in one contactEmail field.
                                final String domainName = this.getDomainName(contactEmail);
                                contactEmail = contactEmail + " " + domainName;
                            }
                        }
                        // contactEmail is stored only when an AaaUserContactInfo row exists. It
                        // stays null if the AaaContactInfo row is missing.
                        detailsMap.put("contactEmail", contactEmail);
                    }
                }
                // ISPARENT must not be null, because unboxing a null Boolean throws
                // NullPointerException. States, queue, account, product, UDF fields, tags and time
                // entries are gathered only for parent work orders.
                if (isParent) {
                    final Row woStates_Row = woDobj.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0));
                    if (woStates_Row != null) {
                        ownerID = (Long) woStates_Row.get("OWNERID");
                        categoryID = (Integer) woStates_Row.get("CATEGORYID");
                        subCategoryID = (Integer) woStates_Row.get("SUBCATEGORYID");
                        itemID = (Integer) woStates_Row.get("ITEMID");
                        statusID = (Integer) woStates_Row.get("STATUSID");
                        priorityID = (Integer) woStates_Row.get("PRIORITYID");
                        levelID = (Integer) woStates_Row.get("LEVELID");
                        if (ownerID != null) {
                            final Row woSup_Row = woDobj.getRow("supportRep", new Criteria(Column.getColumn("supportRep", "USER_ID"), ownerID, 0));
                            if (woSup_Row != null) {
                                supportRep = (String) woSup_Row.get("FIRST_NAME");
                            }
                            detailsMap.put("supportRep", supportRep);
                        }
                        if (categoryID != null) {
                            final Row woCat_Row = woDobj.getRow("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryID, 0));
                            if (woCat_Row != null) {
                                categoryName = (String) woCat_Row.get("CATEGORYNAME");
                            }
                            detailsMap.put("categoryName", categoryName);
                        }
                        if (subCategoryID != null) {
                            final Row woSubCat_Row = woDobj.getRow("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryID, 0));
                            if (woSubCat_Row != null) {
                                subCategoryName = (String) woSubCat_Row.get("NAME");
                            }
                            detailsMap.put("subCategoryName", subCategoryName);
                        }
                        if (itemID != null) {
                            final Row woItem_Row = woDobj.getRow("ItemDefinition", new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), itemID, 0));
                            if (woItem_Row != null) {
                                itemName = (String) woItem_Row.get("NAME");
                            }
                            detailsMap.put("itemName", itemName);
                        }
                        if (statusID != null) {
                            final Row woStatus_Row = woDobj.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, 0));
                            if (woStatus_Row != null) {
                                statusName = (String) woStatus_Row.get("STATUSNAME");
                            }
                            detailsMap.put("statusName", statusName);
                        }
                        if (priorityID != null) {
                            final Row woPriority_Row = woDobj.getRow("PriorityDefinition", new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"), priorityID, 0));
                            if (woPriority_Row != null) {
                                priorityName = (String) woPriority_Row.get("PRIORITYNAME");
                            }
                            detailsMap.put("priorityName", priorityName);
                        }
                        if (levelID != null) {
                            final Row woLevel_Row = woDobj.getRow("LevelDefinition", new Criteria(Column.getColumn("LevelDefinition", "LEVELID"), levelID, 0));
                            if (woLevel_Row != null) {
                                levelName = (String) woLevel_Row.get("LEVELNAME");
                            }
                            detailsMap.put("levelName", levelName);
                        }
                    }
                    // The group name comes from the queue mapped to this work order. It is stored
                    // only when a queue row with a QUEUEID exists.
                    final Row woQueue_Row = woDobj.getRow("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woID, 0));
                    if (woQueue_Row != null) {
                        queueID = (Long) woQueue_Row.get("QUEUEID");
                        if (queueID != null) {
                            final Row woGroup_Row = woDobj.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, 0));
                            if (woGroup_Row != null) {
                                groupName = (String) woGroup_Row.get("QUEUENAME");
                            }
                            detailsMap.put("groupName", groupName);
                        }
                    }
                    final Row woAcc_Row = woDobj.getRow("WorkOrder_Account", new Criteria(Column.getColumn("WorkOrder_Account", "WORKORDERID"), woID, 0));
                    if (woAcc_Row != null) {
                        customerID = (Long) woAcc_Row.get("ACCOUNTID");
                        subCustomerID = (Long) woAcc_Row.get("SUBACCOUNTID");
                        if (customerID != null) {
                            final Row cust_Row = woDobj.getRow("accName", new Criteria(Column.getColumn("accName", "ORG_ID"), customerID, 0));
                            if (cust_Row != null) {
                                custName = (String) cust_Row.get("NAME");
                            }
                        }
                        if (subCustomerID != null) {
                            final Row subCust_Row = woDobj.getRow("subAccName", new Criteria(Column.getColumn("subAccName", "ORG_ID"), subCustomerID, 0));
                            if (subCust_Row != null) {
                                subCustName = (String) subCust_Row.get("NAME");
                            }
                        }
                        // Customer and sub-customer names are joined with one space. For example,
                        // "Acme" with no sub-account gives "Acme ", and no customer with
                        // sub-account "East" gives " East".
                        accountName = custName + " " + subCustName;
                        detailsMap.put("accountName", accountName);
                    }
                    final Row woPro_Row = woDobj.getRow("WorkOrder_Product", new Criteria(Column.getColumn("WorkOrder_Product", "WORKORDERID"), woID, 0));
                    if (woPro_Row != null) {
                        productID = (Integer) woPro_Row.get("PRODUCT_ID");
                        if (productID != null) {
                            final Row pro_Row = woDobj.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, 0));
                            if (pro_Row != null) {
                                productName = (String) pro_Row.get("COMPONENTNAME");
                            }
                            detailsMap.put("productName", productName);
                        }
                    }
                    final Row woFields = woDobj.getRow("WorkOrder_Fields", new Criteria(Column.getColumn("WorkOrder_Fields", "WORKORDERID"), woID, 0));
                    // WOFIELDSMAP is always stored for parents. It is empty when there is no
                    // WorkOrder_Fields row or every UDF value is null.
                    HashMap woFieldsMap = new HashMap();
                    if (woFields != null) {
                        // Which UDF columns are read depends on the department and on isMig.
                        final Vector woFieldsVector = this.getUDFCharNLongFieldsVector("WorkOrder_Fields", departmentID, isMig);
                        for (int i = 0; i < woFieldsVector.size(); ++i) {
                            final String columnName = (String) woFieldsVector.get(i);
                            // column names start with the 8-character "UDF_CHAR" / "UDF_LONG" prefix
                            final String columnNumber = columnName.substring(8, columnName.length());
                            // Any column without "UDF_CHAR" in its name is read as a Long under a
                            // "udflong" key. For example, UDF_CHAR3 becomes udfchar3 and UDF_LONG7
                            // becomes udflong7. Null values are left out of the map.
                            if (columnName.indexOf("UDF_CHAR") >= 0) {
                                if (woFields.get(columnName) == null) {
                                    continue;
                                }
                                final String value = (String) woFields.get(columnName);
                                woFieldsMap.put("udfchar" + columnNumber, value);
                            }
                            else {
                                if (woFields.get(columnName) == null) {
                                    continue;
                                }
                                final Long value2 = (Long) woFields.get(columnName);
                                woFieldsMap.put("udflong" + columnNumber, value2);
                            }
                        }
                    }
                    detailsMap.put("WOFIELDSMAP", woFieldsMap);
                    // HAS_TAGS must not be null, for the same unboxing reason as ISPARENT.
                    if (hasTags) {
                        // getWOTags must return a DataObject, because containsTable is called on
                        // it without a null check.
                        final DataObject woTags = this.getWOTags(woID);
                        if (woTags.containsTable("WorkOrder_Tags")) {
                            final Iterator woTagIt = woTags.getRows("WorkOrder_Tags");
                            while (woTagIt.hasNext()) {
                                final Row woTagRow = (Row) woTagIt.next();
                                if (woTagRow != null) {
                                    tagID = (Long) woTagRow.get("TAGID");
                                    if (tagID != null) {
                                        final Row tag_Row = woTags.getRow("Tags", new Criteria(Column.getColumn("Tags", "TAGID"), tagID, 0));
                                        if (tag_Row != null) {
                                            tagName = (String) tag_Row.get("TAGNAME");
                                            // The first resolved tag name starts the list and
                                            // skips the append below. Later ones are appended
                                            // after a space. Rows without a TAGID or without a
                                            // matching Tags row add nothing.
                                            if (tagNames == null) {
                                                tagNames = tagName;
                                                continue;
                                            }
                                        }
                                        else {
                                            continue;
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    continue;
                                }
                                tagNames = tagNames + " " + tagName;
                            }
                            detailsMap.put("tagNames", tagNames);
                        }
                    }
                    // Time entries are read from a separate DataObject fetched per work order, not
                    // from woDobj.
                    final DataObject timeEntryDataObject = this.getWOTimeEntryDO(woID);
                    if (timeEntryDataObject != null && timeEntryDataObject.containsTable("RequestCharges")) {
                        final Iterator woReqchargeIt = timeEntryDataObject.getRows("RequestCharges");
                        while (woReqchargeIt.hasNext()) {
                            final Row woReChargeRow = (Row) woReqchargeIt.next();
                            if (woReChargeRow != null) {
                                timeEntryDesc = (String) woReChargeRow.get("DESCRIPTION");
                                requestChargeTypeID = (Long) woReChargeRow.get("REQUESTCHARGETYPEID");
                                if (requestChargeTypeID != null) {
                                    final Row reqchType = timeEntryDataObject.getRow("RequestChargeType", new Criteria(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"), requestChargeTypeID, 0));
                                    if (reqchType != null) {
                                        timeEntryType = (String) reqchType.get("REQUESTCHARGETYPENAME");
                                    }
                                }
                            }
                            // Descriptions and type names are joined in row order with single
                            // spaces. The first entry is taken as-is, so there is no leading
                            // space.
                            if (woTimeEntryDesc == null) {
                                woTimeEntryDesc = timeEntryDesc;
                            }
                            else {
                                woTimeEntryDesc = woTimeEntryDesc + " " + timeEntryDesc;
                            }
                            if (woTimeEntryType == null) {
                                woTimeEntryType = timeEntryType;
                            }
                            else {
                                woTimeEntryType = woTimeEntryType + " " + timeEntryType;
                            }
                        }
                        detailsMap.put("woTimeEntryType", woTimeEntryType);
                        detailsMap.put("woTimeEntryDesc", woTimeEntryDesc);
                    }
                }
                // Recipients are gathered for every work order, parent or not. getWORecipientsDO
                // must return a DataObject, because it is used without a null check.
                final DataObject woRecipientsDO = this.getWORecipientsDO(woID);
                if (woRecipientsDO.containsTable("WorkOrder_Recipients")) {
                    final Iterator woRecIt = woRecipientsDO.getRows("WorkOrder_Recipients");
                    while (woRecIt.hasNext()) {
                        final Row woRocRow = (Row) woRecIt.next();
                        if (woRocRow != null) {
                            recipient = (String) woRocRow.get("RECIPIENT_EMAIL");
                            // Each recipient address is appended before its domain value, so every
                            // address appears in order.
                            if (woRecipients == null) {
                                woRecipients = recipient;
                            }
                            else {
                                woRecipients = woRecipients + " " + recipient;
                            }
                            // Empty or null addresses get no domain value.
                            if (recipient == null || "".equals(recipient)) {
                                continue;
                            }
                            final String domName = this.getDomainName(recipient);
                            if (woRecipients == null) {
                                continue;
                            }
                            // A domain value is appended only if " " plus that value is not
                            // already in the string. So several recipients sharing a domain add it
                            // once. The check is a substring match, not a token match.
                            final boolean checkContains = woRecipients.contains(" " + domName);
                            if (checkContains) {
                                continue;
                            }
                            woRecipients = woRecipients + " " + domName;
                        }
                    }
                    detailsMap.put("woRecipients", woRecipients);
                }
                // HASATTACHMENTS must not be null, for the same unboxing reason as ISPARENT.
                if (hasAttachments) {
                    final DataObject woAttachMentsDO = this.getWOAttachmenstDO(woID);
                    if (woAttachMentsDO.containsTable("WorkOrderAttachment")) {
                        // Rows are filtered again by WORKORDERID, so only this work order's
                        // attachments are read from the fetched DataObject.
                        final Iterator woAttachIt = woAttachMentsDO.getRows("WorkOrderAttachment", new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), woID, 0));
                        while (woAttachIt.hasNext()) {
                            final Row woAttachRow = (Row) woAttachIt.next();
                            if (woAttachRow != null) {
                                attachID = (Long) woAttachRow.get("ATTACHMENTID");
                                if (attachID != null) {
                                    final Row attach_Row = woAttachMentsDO.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, 0));
                                    if (attach_Row != null) {
                                        attachmentName = (String) attach_Row.get("ATTACHMENTNAME");
                                        // Each stored name is passed through getAttachmentName
                                        // before it is added to the list.
                                        attachmentName = this.getAttachmentName(attachmentName);
                                        // This follows the same join rule as tags. The first name
                                        // starts the list without a leading space, and unmatched
                                        // rows are skipped.
                                        if (attachmentNames == null) {
                                            attachmentNames = attachmentName;
                                            continue;
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                continue;
                            }
                            attachmentNames = attachmentNames + " " + attachmentName;
                        }
                        detailsMap.put("attachmentNames", attachmentNames);
                    }
                }
            }
            // A row whose WORKORDERID is null produces no document. The related lookups made for
            // it are discarded.
            if (woID != null) {
                final Document document = this.createWorkOrderDocument(detailsMap);
                DocumentIndexer.writer.addDocument(document);
            }
        }
    }
    
    /**
     * Adds one document per Notes row that has a WORKORDERID. The department and author name are
     * taken from WorkOrder and AaaUser rows, which the caller must load into notesDobj. If either
     * row is missing, that value is passed as null.
     */
    private void addNotesToIndex(final DataObject notesDobj) throws Exception {
        if (notesDobj == null || notesDobj.isEmpty()) {
            return;
        }
        final Iterator it = notesDobj.getRows("Notes");
        while (it.hasNext()) {
            Long createdTime = null;
            Long notesID = null;
            Long departmentID = null;
            Long userID = null;
            Long parentID = null;
            Long woId = null;
            String notesText = null;
            String createdBy = null;
            // The default false is replaced by the row's ISPUBLIC value. A null column therefore
            // reaches createNotesDocument as null.
            Boolean isPublic = false;
            final Row notesRow = (Row) it.next();
            if (notesRow != null) {
                notesID = (Long) notesRow.get("NOTESID");
                notesText = (String) notesRow.get("NOTESTEXT");
                woId = (Long) notesRow.get("WORKORDERID");
                createdTime = (Long) notesRow.get("NOTESDATE");
                userID = (Long) notesRow.get("USERID");
                isPublic = (Boolean) notesRow.get("ISPUBLIC");
            }
            // Without the WorkOrder row in notesDobj, departmentID stays null but the note is
            // still indexed.
            if (woId != null) {
                final Row woRow = notesDobj.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
                if (woRow != null) {
                    departmentID = (Long) woRow.get("DEPARTMENTID");
                }
            }
            if (userID != null) {
                final Row userIDRow = notesDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0));
                if (userIDRow != null) {
                    createdBy = (String) userIDRow.get("FIRST_NAME");
                }
            }
            if (woId != null) {
                final Document document = this.createNotesDocument(departmentID, notesID, woId, createdTime, notesText, createdBy, isPublic);
                DocumentIndexer.writer.addDocument(document);
            }
        }
    }
    
    /**
     * Removes everything under folder but leaves folder itself. Subdirectories are emptied
     * recursively before their own delete, since a non-empty directory cannot be deleted. A folder
     * that does not exist is ignored.
     */
    private void deleteFile(final File folder) {
        if (folder.exists()) {
            final File[] files = folder.listFiles();
            for (int nFileCur = 0; nFileCur < files.length; ++nFileCur) {
                final File oFileCur = files[nFileCur];
                if (oFileCur.isDirectory()) {
                    deleteFile(oFileCur);
                }
                oFileCur.delete();
            }
        }
    }
    
    /**
     * Maps a lowercase module key to its capitalized name. The match is case-sensitive, so
     * "Request", null, or any unlisted key returns null.
     */
    private String getModuleName(final String module) {
        String moduleName = null;
        if ("request".equals(module)) {
            moduleName = "Request";
        }
        else if ("contact".equals(module)) {
            moduleName = "Contact";
        }
        else if ("solution".equals(module)) {
            moduleName = "Solution";
        }
        else if ("account".equals(module)) {
            moduleName = "Account";
        }
        else if ("contract".equals(module)) {
            moduleName = "Contract";
        }
        else if ("support".equals(module)) {
            moduleName = "Support";
        }
        return moduleName;
    }
}
