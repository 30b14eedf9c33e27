package com.adventnet.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

/**
 * Builds Lucene documents from solution and contact records and adds them to the shared index
 * writer.
 */
public class DocumentIndexer {
    /**
     * It is static, so all instances share it. Both index methods add to it, so it must be
     * assigned before either runs.
     */
    private static IndexWriter writer;

    /**
     * Indexes one solution, or delegates when tableName is "SolutionComments". primaryId is the
     * solution id in the normal case. isMig is only passed on to the lookup of user-defined field
     * columns.
     */
    private void addSolutionDocumentToIndex(Long primaryId, Long departmentID, String tableName, boolean isMig)
            throws Exception {

        Long solId = null;
        HashMap detailsMap = new HashMap();
        Long attachID = null;
        String description = null;
        String attachmentNames = null;
        Document document = null;
        String attachmentName = null;

        if ("SolutionComments".equals(tableName)) {
            // Comment rows are indexed by addSolCommentsToIndex, with primaryId passed as its
            // second argument. This method adds no document of its own on that path.
            this.addSolCommentsToIndex(null, primaryId, departmentID);
        } else {
            solId = primaryId;
            DataObject solDetails = getSolutionDetails(solId);
            if (solDetails != null && !solDetails.isEmpty()) {
                Row soRow = solDetails.getRow("Solution");
                description = (String) soRow.get("DESCRIPTION");
                description = getText(description);
                detailsMap.put("departmentID", departmentID);
                detailsMap.put("subject", (String) soRow.get("TITLE"));
                detailsMap.put("description", description);
                detailsMap.put("solId", solId);
                detailsMap.put("topicId", (Long) soRow.get("TOPICID"));
                Row soTopic = solDetails.getRow("KB_Topics");
                if (soTopic != null) {
                    detailsMap.put("topicName", (String) soTopic.get("TOPICNAME"));
                }
                Row soKeywords = solDetails.getRow("Solution_Keywords");
                if (soKeywords != null) {
                    detailsMap.put("soKeywords", (String) soKeywords.get("KEYWORD"));
                }
                Row soCreatedBy = solDetails.getRow("AaaUser");
                if (soCreatedBy != null) {
                    detailsMap.put("createdBy", (String) soCreatedBy.get("FIRST_NAME"));
                }
                Row soCreatedTime = solDetails.getRow("SolutionInfo");
                if (soCreatedTime != null) {
                    detailsMap.put("createdTime", (Long) soCreatedTime.get("CREATEDTIME"));
                }
                // attachmentNames is put into the map only when the attachment table is present.
                // Otherwise the key is absent rather than null.
                if (solDetails.containsTable("SolutionsAttachment")) {
                    Criteria solCriteria = new Criteria(Column.getColumn("SolutionsAttachment", "SOLUTIONID"), solId, 0);
                    Iterator soAttachIt = solDetails.getRows("SolutionsAttachment", solCriteria);
                    while (soAttachIt.hasNext()) {
                        Row soAttachRow = (Row) soAttachIt.next();
                        if (soAttachRow != null) {
                            attachID = (Long) soAttachRow.get("ATTACHMENTID");
                            if (attachID != null) {
                                Criteria atachCriteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, 0);
                                Row attach_Row = solDetails.getRow("SDeskAttachment", atachCriteria);
                                if (attach_Row != null) {
                                    attachmentName = (String) attach_Row.get("ATTACHMENTNAME");
                                    attachmentName = getAttachmentName(attachmentName);
                                    // Names are joined with a single space, so two attachments
                                    // give "a.txt b.pdf". The value stays null when no attachment
                                    // row resolves, and line 81 still stores that null under
                                    // "attachmentNames".
                                    if (attachmentNames == null) {
                                        attachmentNames = attachmentName;
                                    } else {
                                        attachmentNames = attachmentNames + " " + attachmentName;
                                    }
                                }
                            }
                        }
                    }
                    detailsMap.put("attachmentNames", attachmentNames);
                }
                if (solDetails.containsTable("Solution_Fields")) {
                    Row solFields = solDetails.getRow("Solution_Fields");
                    HashMap solFieldsMap = new HashMap();
                    // The list of custom field columns depends on the department, so the same
                    // solution can index different custom fields per department.
                    Vector solFieldsVector = getUDFCharNLongFieldsVector("Solution_Fields", departmentID, isMig);
                    for (int i = 0; i < solFieldsVector.size(); i++) {
                        String columnName = (String) solFieldsVector.get(i);
                        // Both "UDF_CHAR" and "UDF_LONG" are eight characters long, so this keeps
                        // only the trailing number. For example, "UDF_CHAR3" gives "3" and the key
                        // "udfchar3", and "UDF_LONG12" gives "12" and the key "udflong12". Any
                        // name shorter than eight characters throws
                        // StringIndexOutOfBoundsException.
                        String columnNumber = columnName.substring(8, columnName.length());
                        // Any column name without "UDF_CHAR" is read as a Long. The vector must
                        // therefore hold only UDF_CHAR and UDF_LONG columns, or the cast on the
                        // Long branch fails.
                        if (columnName.indexOf("UDF_CHAR") >= 0) {
                            if (solFields.get(columnName) != null) {
                                String value = (String) solFields.get(columnName);
                                solFieldsMap.put("udfchar" + columnNumber, value);
                            }
                        } else {
                            if (solFields.get(columnName) != null) {
                                Long value = (Long) solFields.get(columnName);
                                solFieldsMap.put("udflong" + columnNumber, value);
                            }
                        }
                    }

                    detailsMap.put("SOLFIELDSMAP", solFieldsMap);
                }
            }

            // This runs even when the solution details are null or empty. In that case an empty
            // detailsMap is turned into a document and added.
            document = createSolutionDocument(detailsMap);
            writer.addDocument(document);
        }
    }


    /**
     * Indexes one contact for the given department. It collects user, contact-info, organisation,
     * login and custom-field values into one document. Missing values are passed on as null,
     * except the phone parts, which default to "".
     */
    private void addContactDocumentToIndex(Long userId, Long departmentID, String tableName)
            throws Exception {
        Document document = null;
        String name = null;
        String accName = null;
        String description = null;
        Long createdTime = null;
        String firstEmail = "";
        String secondEmail = "";
        String phoneNo = "";
        String mobileNo = "";
        String emails = null;
        String jobTitle = null;
        String phoneNos = null;
        String loginName = null;
        String coFields1 = null;
        String coFields2 = null;
        String coFields3 = null;
        String coFields4 = null;
        String coFields5 = null;
        String coFields6 = null;
        String coFields7 = null;
        String coFields8 = null;
        String coFields9 = null;
        String coFields10 = null;
        String coFields11 = null;
        String coFields12 = null;
        Long coFields13 = null;
        Long coFields14 = null;
        Long coFields15 = null;
        Long coFields16 = null;
        String globalCoFields1 = null;
        String globalCoFields2 = null;
        String globalCoFields3 = null;
        String globalCoFields4 = null;
        String globalCoFields5 = null;
        String globalCoFields6 = null;
        String globalCoFields7 = null;
        String globalCoFields8 = null;
        String globalCoFields9 = null;
        String globalCoFields10 = null;
        String globalCoFields11 = null;
        String globalCoFields12 = null;
        Long globalCoFields13 = null;
        Long globalCoFields14 = null;
        Long globalCoFields15 = null;
        Long globalCoFields16 = null;
        String domainName = null;
        String domainName1 = null;
        Long depuserID = null;
        DataObject userDO = getContactDetails(userId);
        if (userDO.containsTable("AaaUser")) {
            name = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
            description = (String) userDO.getFirstValue("AaaUser", "DESCRIPTION");
            createdTime = (Long) userDO.getFirstValue("AaaUser", "CREATEDTIME");
        }
        if (userDO.containsTable("SDUser")) {
            Row sdRow = userDO.getFirstRow("SDUser");
            if (sdRow != null) {
                if ((String) sdRow.get("JOBTITLE") != null) {
                    jobTitle = (String) sdRow.get("JOBTITLE");
                }
                if ((String) sdRow.get("SECONDEMAILID") != null) {
                    secondEmail = (String) sdRow.get("SECONDEMAILID");
                }
            }
        }
        // globalCoFields1-12 take UDF_CHAR1-12 and globalCoFields13-16 take UDF_LONG1-4. A null
        // column leaves the matching variable null.
        if (userDO.containsTable("GlobalContact_Fields")) {
            Row globalCoFields = userDO.getRow("GlobalContact_Fields");
            if ((String) globalCoFields.get("UDF_CHAR1") != null) {
                globalCoFields1 = (String) globalCoFields.get("UDF_CHAR1");
            }
            if ((String) globalCoFields.get("UDF_CHAR2") != null) {
                globalCoFields2 = (String) globalCoFields.get("UDF_CHAR2");
            }
            if ((String) globalCoFields.get("UDF_CHAR3") != null) {
                globalCoFields3 = (String) globalCoFields.get("UDF_CHAR3");
            }
            if ((String) globalCoFields.get("UDF_CHAR4") != null) {
                globalCoFields4 = (String) globalCoFields.get("UDF_CHAR4");
            }
            if ((String) globalCoFields.get("UDF_CHAR5") != null) {
                globalCoFields5 = (String) globalCoFields.get("UDF_CHAR5");
            }
            if ((String) globalCoFields.get("UDF_CHAR6") != null) {
                globalCoFields6 = (String) globalCoFields.get("UDF_CHAR6");
            }
            if ((String) globalCoFields.get("UDF_CHAR7") != null) {
                globalCoFields7 = (String) globalCoFields.get("UDF_CHAR7");
            }
            if ((String) globalCoFields.get("UDF_CHAR8") != null) {
                globalCoFields8 = (String) globalCoFields.get("UDF_CHAR8");
            }
            if ((String) globalCoFields.get("UDF_CHAR9") != null) {
                globalCoFields9 = (String) globalCoFields.get("UDF_CHAR9");
            }
            if ((String) globalCoFields.get("UDF_CHAR10") != null) {
                globalCoFields10 = (String) globalCoFields.get("UDF_CHAR10");
            }
            if ((String) globalCoFields.get("UDF_CHAR11") != null) {
                globalCoFields11 = (String) globalCoFields.get("UDF_CHAR11");
            }
            if ((String) globalCoFields.get("UDF_CHAR12") != null) {
                globalCoFields12 = (String) globalCoFields.get("UDF_CHAR12");
            }
            if ((Long) globalCoFields.get("UDF_LONG1") != null) {
                globalCoFields13 = (Long) globalCoFields.get("UDF_LONG1");
            }
            if ((Long) globalCoFields.get("UDF_LONG2") != null) {
                globalCoFields14 = (Long) globalCoFields.get("UDF_LONG2");
            }
            if ((Long) globalCoFields.get("UDF_LONG3") != null) {
                globalCoFields15 = (Long) globalCoFields.get("UDF_LONG3");
            }
            if ((Long) globalCoFields.get("UDF_LONG4") != null) {
                globalCoFields16 = (Long) globalCoFields.get("UDF_LONG4");
            }
        }
        // The email and phone values come from a second query keyed by CONTACTINFO_ID, not from
        // userDO itself.
        if (userDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = DataAccess.get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                if (contactInfoRow != null) {
                    if ((String) contactInfoRow.get("EMAILID") != null) {
                        firstEmail = (String) contactInfoRow.get("EMAILID");
                    }
                    if ((String) contactInfoRow.get("LANDLINE") != null) {
                        phoneNo = (String) contactInfoRow.get("LANDLINE");
                    }
                    if ((String) contactInfoRow.get("MOBILE") != null) {
                        mobileNo = (String) contactInfoRow.get("MOBILE");
                    }
                }
            }
        }
        if (userDO.containsTable("AaaLogin")) {
            loginName = (String) userDO.getFirstValue("AaaLogin", "NAME");
        }
        // accName stays null when no organisation row matches the requester's customer id.
        if (userDO.containsTable("Customer_Requester")) {
            Long accID = (Long) userDO.getFirstValue("Customer_Requester", "CUSTOMER_ID");
            Criteria accIDCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accID, 0);
            DataObject accIDDobj = DataAccess.get("AaaOrganization", accIDCrit);
            if (accIDDobj != null && !accIDDobj.isEmpty()) {
                accName = (String) accIDDobj.getFirstRow("AaaOrganization").get("NAME");
            }
        }
        // firstEmail starts as "", so this test skips a missing address as well as an empty one.
        // emails ends up as each present address followed by its domain, joined by spaces. For
        // example, with both addresses present it reads "first dom1 second dom2". It stays null
        // when neither address exists.
        if (!"".equals(firstEmail) && firstEmail != null) {
            domainName = getDomainName(firstEmail);
            emails = firstEmail + " " + domainName;
        }
        if (!"".equals(secondEmail) && secondEmail != null) {
            domainName1 = getDomainName(secondEmail);
            if (emails == null) {
                emails = secondEmail + " " + domainName1;
            } else {
                emails = emails + " " + secondEmail + " " + domainName1;
            }
        }
        // This is never null, because both parts start as "". With only a landline "123" it gives
        // "123 ", and with neither number it gives " ".
        phoneNos = phoneNo + " " + mobileNo;
        // The department-specific custom fields hang off the DepartmentUser row. Its id is looked
        // up by both user and department.
        Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userId, 0);
        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
        Criteria crit3 = crit1.and(crit2);
        DataObject depuserIDDobj = DataAccess.get("DepartmentUser", crit3);
        if (depuserIDDobj != null && !depuserIDDobj.isEmpty()) {
            depuserID = (Long) depuserIDDobj.getFirstRow("DepartmentUser").get("DEPARTMENTUSERID");
        }
        // depuserID stays null when the user has no DepartmentUser row for this department. The
        // criteria is then built with a null value.
        Criteria contFieldsCrit = new Criteria(Column.getColumn("Requester_Fields", "DEPARTMENTUSERID"), depuserID, 0);
        DataObject contactFieldsDO = DataAccess.get("Requester_Fields", contFieldsCrit);
        // This uses the same slot layout as the global fields. coFields1-12 hold UDF_CHAR1-12, and
        // coFields13-16 hold UDF_LONG1-4.
        if (contactFieldsDO.containsTable("Requester_Fields")) {
            Row coFields = contactFieldsDO.getRow("Requester_Fields");
            if ((String) coFields.get("UDF_CHAR1") != null) {
                coFields1 = (String) coFields.get("UDF_CHAR1");
            }
            if ((String) coFields.get("UDF_CHAR2") != null) {
                coFields2 = (String) coFields.get("UDF_CHAR2");
            }
            if ((String) coFields.get("UDF_CHAR3") != null) {
                coFields3 = (String) coFields.get("UDF_CHAR3");
            }
            if ((String) coFields.get("UDF_CHAR4") != null) {
                coFields4 = (String) coFields.get("UDF_CHAR4");
            }
            if ((String) coFields.get("UDF_CHAR5") != null) {
                coFields5 = (String) coFields.get("UDF_CHAR5");
            }
            if ((String) coFields.get("UDF_CHAR6") != null) {
                coFields6 = (String) coFields.get("UDF_CHAR6");
            }
            if ((String) coFields.get("UDF_CHAR7") != null) {
                coFields7 = (String) coFields.get("UDF_CHAR7");
            }
            if ((String) coFields.get("UDF_CHAR8") != null) {
                coFields8 = (String) coFields.get("UDF_CHAR8");
            }
            if ((String) coFields.get("UDF_CHAR9") != null) {
                coFields9 = (String) coFields.get("UDF_CHAR9");
            }
            if ((String) coFields.get("UDF_CHAR10") != null) {
                coFields10 = (String) coFields.get("UDF_CHAR10");
            }
            if ((String) coFields.get("UDF_CHAR11") != null) {
                coFields11 = (String) coFields.get("UDF_CHAR11");
            }
            if ((String) coFields.get("UDF_CHAR12") != null) {
                coFields12 = (String) coFields.get("UDF_CHAR12");
            }
            if ((Long) coFields.get("UDF_LONG1") != null) {
                coFields13 = (Long) coFields.get("UDF_LONG1");
            }
            if ((Long) coFields.get("UDF_LONG2") != null) {
                coFields14 = (Long) coFields.get("UDF_LONG2");
            }
            if ((Long) coFields.get("UDF_LONG3") != null) {
                coFields15 = (Long) coFields.get("UDF_LONG3");
            }
            if ((Long) coFields.get("UDF_LONG4") != null) {
                coFields16 = (Long) coFields.get("UDF_LONG4");
            }
        }
        // The arguments are positional. Department-level fields come first and global fields last,
        // and in each group positions 1-12 are UDF_CHAR1-12 and 13-16 are UDF_LONG1-4. Reordering
        // them silently swaps indexed fields.
        document = createContactDocument(departmentID, userId, name, accName, loginName, jobTitle, description, emails, phoneNos, createdTime,
                coFields1, coFields2, coFields3, coFields4, coFields5, coFields6, coFields7, coFields8, coFields9, coFields10,
                coFields11, coFields12, coFields13, coFields14, coFields15, coFields16, globalCoFields1, globalCoFields2, globalCoFields3,
                globalCoFields4, globalCoFields5, globalCoFields6, globalCoFields7, globalCoFields8, globalCoFields9, globalCoFields10,
                globalCoFields11, globalCoFields12, globalCoFields13, globalCoFields14, globalCoFields15, globalCoFields16);
        writer.addDocument(document);
    }
}
