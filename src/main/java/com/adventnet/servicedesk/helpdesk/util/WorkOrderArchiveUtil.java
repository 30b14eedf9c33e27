/*
 * Moves closed parent work orders that are older than a configured period out of the active
 * help-desk tables and into archive tables and HTML files, and reads those archived records back
 * for display. The scheduled entry point runWorkOrderArchive walks each department, fetches
 * windows of qualifying parent ids and hands them to archiveAndRemoveActualData. In one user
 * transaction, that method copies rows with INSERT ... SELECT statements built from the
 * SCPArchive.xml table map, writes description, conversation and notification texts to files,
 * copies attachments, deletes the active rows and records each id in Arc_Information. The same XML
 * map drives both the copy (archiveTable elements) and the delete (RemoveActiveData elements).
 * getIdArrayForCriteria serves both steps and also queues search-index changes. The remaining
 * public methods query the Arc_* tables to build maps, lists and table models for archived request
 * views, with getArcRequestsForUser narrowing id lists by the session's roles.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.util.ActivityListViewForModules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkOrderArchiveUtil {

    /**
     * Shared instance handed out by getInstance. runWorkOrderArchive reaches its batch size and
     * array helpers through getInstance() rather than this, so those calls always land on this
     * shared object once it exists.
     */
    private static WorkOrderArchiveUtil workOrderArchiveUtil = null;
    public Logger logger = Logger.getLogger(WorkOrderArchiveUtil.class.getName());
    /**
     * Upper bound, in whole hours, for one scheduled run. runWorkOrderArchive checks it after
     * every archive attempt and stops fetching once elapsed hours reach it. A negative value skips
     * the check, so a run then continues until every department runs out of qualifying rows.
     */
    int archiveTimeLimitHrs = 5;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     * Callers inside this class use it to reach the batch-size lookup and the id-array helpers.
     */
    public static WorkOrderArchiveUtil getInstance() throws Exception {
        if (workOrderArchiveUtil == null) {
            workOrderArchiveUtil = new WorkOrderArchiveUtil();
        }
        return workOrderArchiveUtil;
    }
    /**
     * Root folder for archived content files, taken from the server.dir system property when the
     * instance is built. The three folder fields below are derived from it, so it must stay
     * declared above them, because instance field initializers run in textual order.
     */
    String rootDir = System.getProperty("server.dir") + File.separator + "archive";
    /**
     * Parent-request descriptions are written under this folder as <month><year>/<id>/<id>.html by
     * moveDescriptionToFile.
     */
    private String baseDirForDesc = rootDir + File.separator + "arcDescription";
    /**
     * Notification texts are written under this folder by moveNotificationToFile, grouped by the
     * notification's own month and year.
     */
    private String baseDirForNotification = rootDir + File.separator + "arcNotification";
    /**
     * Holds both conversation texts from moveConversationToFile and thread-member descriptions
     * that handleDescription classes as conversations, each under a <month><year>/<id> subfolder.
     */
    private String baseDirForConversation = rootDir + File.separator + "arcConversation";

    /**
     * Parses the archive table map that moveDataToArchiveTables and removeActiveData walk.
     * archiveAndRemoveActualData calls it once per batch, so the XML is read fresh for every
     * transaction rather than cached.
     */
    public Document getDocument() throws Exception {
        Document returnDoc = null;
        // Resolved from a home-directory system property, not from the server.dir used for the
        // archive folders. This local variable hides the rootDir field inside this method.
        String rootDir = System.getProperty("jboss.home.dir");
        String fileLocation[] = {"applications", "extracted", "AdventNetSupportCenter.eear", "AdventNetHelpDesk.ear", "conf"};
        String fileName = rootDir + File.separator;
        int locLen = fileLocation.length;
        // Joins the fixed folder names with separators, each followed by a separator, so the final
        // path is <home>/applications/extracted/.../conf/SCPArchive.xml once the file name is
        // appended below.
        for (int i = 0; i < locLen; i++) {
            fileName = fileName + fileLocation[i] + File.separator;
        }
        fileName = fileName + "SCPArchive.xml";
        File file = new File(fileName);
        // Opened before the try block, so a missing file raises FileNotFoundException straight to
        // the caller, without passing through the stack-trace print in the catch below.
        FileInputStream xmlFileStream = new FileInputStream(file);
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off so that parsing the map does
            // not pull in outside content named inside the XML.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            // Comments are dropped from the tree. Later code reads only elements and attributes,
            // through getElementsByTagName and getAttribute.
            docBuilderFactory.setIgnoringComments(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            returnDoc = docBuilder.parse(xmlFileStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on both the success path and the failure path, so the stream is released even
            // when parsing throws.
            if (xmlFileStream != null) {
                xmlFileStream.close();
            }
        }
        return returnDoc;
    }

    /**
     * Scheduled entry point. It returns at once while conversation migration is unfinished.
     * Otherwise it suspends the thread's current transaction, so each batch can run in its own
     * user transaction. Then, for every department not excluded, it repeatedly fetches up to the
     * configured number of qualifying parent ids and archives them, switching to one id at a time
     * after a batch fails. The suspended transaction is resumed in the finally block on every exit
     * path after the suspend.
     */
    public void runWorkOrderArchive() throws Exception {

        // Batch size from GlobalConfig (Archive/Count, default 50). It is both the Range size of
        // each fetch and the number of single-id attempts after which exception mode switches back
        // to batch mode.
        int segmentationMaxCount = getInstance().getGlobalConfigArcLoopCount(); // max limit to pick and segmentize workorders
        boolean isConvMigrationCompleted = WorkOrderUtil.getInstance().isConversationMigrationCompleted();
        // The return happens before anything is suspended or logged to the system log, so no
        // resume is needed on this path.
        if (!isConvMigrationCompleted) {
            logger.log(Level.INFO, "Conversation Migration is in progress.Hence, Data Archiving is suspended.");
            return;
        }
        Long ownerId = null;
        String errorModule = "Admin-SchduleArchiving";
        String logAction = null;
        String probCause = null;
        Transaction txn = null;
        try {
            long startTime = System.currentTimeMillis();
            // Detaches the thread's current transaction. txn is null when none was bound, and the
            // finally block resumes only a non-null one. Without this step, the begin() in
            // archiveAndRemoveActualData would find a transaction already bound to the thread.
            txn = DataAccess.getTransactionManager().suspend();
            logger.log(Level.INFO, "WorkEngine's Default Transaction suspended.");
            Long parentWorkOrderArray[] = null;
            Long departmentID = null;
            // A 1-based start row for each fetch. It is reset per department and grows only when a
            // single id fails to archive, so that many rows still left in WorkOrder are passed
            // over by later fetches.
            int rangeStart = 1;
            boolean isTimeOut = false;
            int rangeRowsCount = 1000;

            // Period holds a count and a unit separated by one space, such as "2 years" or "6
            // months". ExcludeBU set to "on" enables the comma-separated ExcludeBUIds list.
            String closedDatePeriod = ServiceDeskUtil.getInstance().getGlobalConfigValue("DataArchiving", "Period");
            String isExBuOn = ServiceDeskUtil.getInstance().getGlobalConfigValue("DataArchiving", "ExcludeBU");
            String exBuIDs = ServiceDeskUtil.getInstance().getGlobalConfigValue("DataArchiving", "ExcludeBUIds");
            logger.log(Level.INFO, "closeDate criteria period ::::::::::::::  ", closedDatePeriod);
            Long currentTime = System.currentTimeMillis();

            Timestamp st = new Timestamp(currentTime);
            logger.log(Level.INFO, "Year:" + (st.getYear() + 1900));

            // Only the tokens on either side of the first space are used. A value with no space
            // fails at criteriaYear[1] with ArrayIndexOutOfBoundsException, and a non-numeric
            // count fails in the Integer constructor.
            String criteriaYear[] = closedDatePeriod.split(" ");
            Integer periodNum = new Integer(criteriaYear[0]);
            Long criteriaYears = null;

            // "year" and "years" count 365 days per unit, and any other unit counts 31 days. For
            // example, "2 years" gives 2*365*86400 = 63,072,000 s, which is 63,072,000,000 ms. "6
            // months" gives 6*31*86400 = 16,070,400 s.
            if (criteriaYear[1].equals("years") || criteriaYear[1].equals("year")) {
                Long yearsTOSeconds = new Long(periodNum * 365 * 24 * 60 * 60);
                criteriaYears = TimeUnit.MILLISECONDS.convert(yearsTOSeconds, TimeUnit.SECONDS);
            } else {
                Long monthsTOSeconds = new Long(periodNum * 31 * 24 * 60 * 60);
                criteriaYears = TimeUnit.MILLISECONDS.convert(monthsTOSeconds, TimeUnit.SECONDS);
            }
            // Cutoff instant in epoch millis. Only work orders completed before now minus the
            // period qualify.
            Long yearsToArchive = currentTime - criteriaYears;
            // Recorded as ARCHIVEDBY in Arc_Information for every work order archived by a
            // scheduled run, because it is passed on as the userID of archiveAndRemoveActualData.
            Long systemID = new Long(1);
            Criteria deptCrit = null;
            // Exclusion applies only when the switch is "on" and the id list is present and is not
            // the literal text null. Otherwise deptCrit stays null and is passed as-is to the
            // Department lookup. Each listed id must parse as a long, or the run fails with
            // NumberFormatException before any department is processed.
            if ("on".equals(isExBuOn) && exBuIDs != null && !"null".equals(exBuIDs)) {
                String exDeptIDs[] = exBuIDs.split(",");
                Long data[] = new Long[exDeptIDs.length];
                for (int i = 0; i < exDeptIDs.length; i++) {
                    data[i] = Long.valueOf(exDeptIDs[i]);
                }
                deptCrit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), data, QueryConstants.NOT_IN);
            }
            DataObject deptDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Department", deptCrit);
            // When the lookup yields no Department rows, neither the start entry nor the
            // completion entry is written to the system log.
            if (!deptDO.isEmpty() && deptDO.containsTable("Department")) {
                String logMessage = "Scheduled Data Archiving started.";
                ServiceDeskUtil.getInstance().populateSystemLog("Archive", " Schedule", logMessage, probCause, 2, 2);
                Iterator it1 = deptDO.getRows("Department");
                while (it1.hasNext()) {
                    /* For every department */
                    Row deptRow = (Row) it1.next();
                    departmentID = (Long) deptRow.get("DEPARTMENTID");
                    rangeStart = 1;
                    // A work order qualifies when COMPLETEDTIME is positive, so rows holding 0 are
                    // excluded. It must also be earlier than the cutoff, have ISPARENT true and
                    // belong to this department. Only parents are picked here. Related threaded,
                    // note, notification and activity rows are found later from these parent ids.
                    Criteria arcCriteria1 = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), 0, QueryConstants.GREATER_THAN);
                    Criteria arcCriteria2 = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), yearsToArchive, QueryConstants.LESS_THAN);
                    Criteria arcCriteria3 = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL);
                    Criteria deptWOCrit = new Criteria(Column.getColumn("WorkOrder", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                    Criteria arcCriteria = arcCriteria1.and(arcCriteria2).and(arcCriteria3).and(deptWOCrit);

                    boolean loopArchive = true;

                    SelectQuery sq1 = new SelectQueryImpl(new Table("WorkOrder"));
                    sq1.setCriteria(arcCriteria);
                    sq1.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    sq1.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
                    // Loads every qualifying row once just to count them. The count is read only
                    // at loop entry, so the loop below ends when a fetch comes back empty or the
                    // time limit is reached, not when this count is used up.
                    DataObject countWoDo = ResourcesUtil.getInstance().getPersistenceRemote().get(sq1);
                    int woDOCount = countWoDo.size("WorkOrder");

                    while (woDOCount > 0 && !isTimeOut) {
                        SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
                        sq.setCriteria(arcCriteria); //adding the criteria in SelectQuery
                        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        sq.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
                        // Takes the next window of segmentationMaxCount rows, starting at
                        // rangeStart. Archived rows are deleted from WorkOrder, so re-running the
                        // same criteria from the same start reaches rows not yet archived. Each id
                        // that failed alone raises rangeStart by one, so that many leading rows
                        // are skipped in later windows.
                        Range range = new Range(rangeStart, segmentationMaxCount);
                        sq.setRange(range);
                        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                        // Distinct ids from the window. The result is null when the window is
                        // empty, which ends this department through the break below.
                        parentWorkOrderArray = getInstance().getLongArrayFromDataObject(woDO, "WorkOrder", "WORKORDERID");
                        if (parentWorkOrderArray == null || parentWorkOrderArray.length <= 0) {
                            logger.log(Level.INFO, "parentWorkOrderArray is NULL or length==0");
                            break;
                        }
                        // Walks the fetched ids. In normal mode, everything from mainArrayStartIdx
                        // onward goes into one transaction. After a batch fails, exception mode
                        // retries the same ids one per transaction. A single id that fails is
                        // logged and skipped, and mode returns to normal for whatever remains.
                        int mainArrayLength = parentWorkOrderArray.length;
                        int mainArrayStartIdx = 0;
                        int incrementValue = 1;
                        boolean isNormalMode = true; // Mode which picks up the whole batch of workorderIds at a time
                        int exModeCounter = 0;
                        while (mainArrayStartIdx < mainArrayLength && !isTimeOut) {
                            Long parentWorkOrderArrayExcep[] = null;
                            if (isNormalMode) {
                                // Normal mode hands over the part of the fetched array from
                                // mainArrayStartIdx on.
                                parentWorkOrderArrayExcep = getSubArray(parentWorkOrderArray, mainArrayStartIdx, mainArrayLength);
                            } else {
                                // Exception mode takes exactly one id. Trace: batch [11,12,13]
                                // fails, so the index stays at 0. Ids 11 and 12 then succeed
                                // singly. Id 13 fails, is skipped with rangeStart raised by one,
                                // and mode returns to normal with nothing left.
                                parentWorkOrderArrayExcep = getSubArray(parentWorkOrderArray, mainArrayStartIdx, 1);
                                exModeCounter++;
                                logger.log(Level.INFO, "In Exception Mode. WORKORDERID : {0} ", parentWorkOrderArrayExcep[0]);
                            }
                            try {
                                // Set before the call, so that on success the finally step moves
                                // the index past exactly the ids that were attempted.
                                incrementValue = parentWorkOrderArrayExcep.length;
                                archiveAndRemoveActualData(parentWorkOrderArrayExcep, departmentID, systemID, null);
                                // exModeCounter counts single-id attempts, including failed ones,
                                // and is cleared only here, after a success when it equals
                                // segmentationMaxCount.
                                if (exModeCounter == segmentationMaxCount) {
                                    logger.log(Level.INFO, "RESET isNormalMode and exModeCounter : {0} ", exModeCounter);
                                    isNormalMode = true;
                                    exModeCounter = 0;
                                }
                            } catch (Exception e) {
                                // A failed batch switches to exception mode with an increment of
                                // 0, so the next pass retries from the same start index one id at
                                // a time.
                                if (isNormalMode) {
                                    isNormalMode = false;
                                    incrementValue = 0;
                                    // With this we get into Exception mode and process workorderIds one by one
                                }
                                // A one-id attempt that fails is skipped: mode resets to normal,
                                // the index moves by one and rangeStart grows. A batch that failed
                                // while holding a single id passes through both branches and also
                                // ends here. The failure goes to the system log with the exception
                                // message, and processing continues with the next id.
                                if (parentWorkOrderArrayExcep != null && parentWorkOrderArrayExcep.length == 1) {
                                    isNormalMode = true;
                                    incrementValue = 1;
                                    rangeStart++; // In Exception mode, skip the failed workorder
                                    logger.log(Level.INFO, "EXCEPTION OCCURED WHEN ARCHIVING WO : {0}", parentWorkOrderArrayExcep[0]);
                                    e.printStackTrace();
                                    String exMessage = "Error - Archivinig Failed for WorkOrder : " + parentWorkOrderArrayExcep[0];
                                    ServiceDeskUtil.getInstance().populateSystemLog("Archive", " Schedule", exMessage, e.getMessage(), 1, 2);  
                                }
                            } finally {
                                // In Normal mode (batch) incrementValue = parentWorkOrderArrayExcep.length
                                mainArrayStartIdx = mainArrayStartIdx + incrementValue;
                            }
                            // Elapsed whole hours since the run began, checked after every
                            // attempt. Integer division means 4 h 59 min counts as 4. With the
                            // limit at 5, the run stops after the attempt during which 18,000,000
                            // ms have passed. Remaining ids and all later departments wait for the
                            // next run, though each later department still runs its count query.
                            if (archiveTimeLimitHrs >= 0) {
                                currentTime = System.currentTimeMillis();
                                int timeTakenInHrs = (int) (currentTime - startTime) / (3600000);
                                if (timeTakenInHrs >= archiveTimeLimitHrs) {
                                    isTimeOut = true;
                                    logger.log(Level.INFO, "Setting isTimeOut=true. Time Limit - {0} hrs. Time Taken - {1} hrs.", new Object[]{archiveTimeLimitHrs, timeTakenInHrs});
                                }
                                logger.log(Level.INFO, "mainArrayStartIdx--->" + mainArrayStartIdx + "<---mainArrayLength--->" + mainArrayLength);
                            }
                        }
                    }
                }
                // Also written when the run stopped on the time limit, because the department loop
                // ends normally once isTimeOut is set.
                logMessage = "Scheduled Data Archiving completed.";
                ServiceDeskUtil.getInstance().populateSystemLog("Archive", " Schedule", logMessage, "Not Defined", 2, 2);

            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Puts back the transaction detached at the start. This runs on both success and
            // failure, so the caller gets its transaction context back.
            if (txn != null) {
                DataAccess.getTransactionManager().resume(txn);
                logger.log(Level.INFO, "WorkEngine's Default Transaction resumes.");
            }
        }
    }

    /**
     * Archives one set of parent ids as a single unit. It returns true after commit or throws, so
     * callers never see false. On failure, it rolls back the user transaction, deletes the files
     * this call wrote, and rethrows the original exception. The steps must stay in this order:
     * archive rows and files are produced from active data, which is deleted only afterwards.
     */
    public boolean archiveAndRemoveActualData(Long[] parentWorkOrderArray, Long deptID, Long userID, HttpServletRequest request) throws Exception {
        boolean isArchiveSuccess = false;
        ArrayList createdFilesList = null;
        try {
            // The XML map is read before the transaction begins, so a missing or malformed map
            // fails this call without touching data.
            Document xmlDocument = getDocument();
            logger.log(Level.INFO, "Archiving transaction STARTED   99999999");
            UserTransaction trans = ResourcesUtil.getInstance().getUserTransaction();
            // The timeout must be set before begin() to apply to this transaction. 1800 s gives
            // the copy, file writing and delete of a whole batch thirty minutes before the
            // transaction manager may abort it.
            trans.setTransactionTimeout(1800); // 30 * 60 = 1800s = 30 Mins   
            trans.begin();
            /* Below Block :  makes a copy of Ticket data & pushes it into arcTable, for the given workorderId*/
            moveDataToArchiveTables(xmlDocument, parentWorkOrderArray, deptID, request);
            /* Below Block :  moves Descriptions / Attachment Files to the corresponding folder in File system */
            createdFilesList = new ArrayList();
            // Files are written after the archive inserts and before the delete, because the
            // readers in moveContentsToFile query the active description, conversation,
            // notification and WorkOrder tables. createdFilesList collects each written path for
            // cleanup if a later step fails.
            moveContentsToFile(parentWorkOrderArray, createdFilesList);
            /* Below Block : cleans up the active data for the given workorderId */
            removeActiveData(parentWorkOrderArray, xmlDocument, deptID);
            /* Below Block : makes an entry in 'Arc_Information' table to record that Id had been archived */
            makeEntryInInfo(parentWorkOrderArray, userID);
            // Commits the inserts, deletes and Arc_Information rows together. Files already
            // written stay on disk from this point.
            trans.commit();

            logger.log(Level.INFO, "Archiving transaction Finished");
            isArchiveSuccess = true;
        } catch (Exception e) {
            // Rolls back the database work of this call. Only files recorded in createdFilesList
            // are deleted next. Attachment copies made by handleAttachments are not recorded
            // there.
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            logger.log(Level.INFO, "Exception occured @ archiveAndRemoveData : {0}", e);
            if (createdFilesList != null && createdFilesList.size() > 0) {
                deleteFiles(createdFilesList);
            }
            throw e;
        }
        return isArchiveSuccess;
    }

    /**
     * For each archiveTable element in document order, resolves the ids to copy and runs an INSERT
     * INTO target SELECT ... for them. Elements without BaseArchiveCriteria, or whose criteria
     * match nothing, are skipped. Document order therefore decides which archive tables are filled
     * first.
     */
    public void moveDataToArchiveTables(Document xmlDocument, Long parentWorkOrderArray[], Long deptID, HttpServletRequest request) throws Exception {

        NodeList archiveTableList = xmlDocument.getElementsByTagName("archiveTable");
        for (int archiveTableIdx = 0; archiveTableIdx < archiveTableList.getLength(); archiveTableIdx++) { // for every 'archiveTable'
            Element archiveTableElement = (Element) archiveTableList.item(archiveTableIdx);
            String targetArchiveTable = archiveTableElement.getAttribute("targetArchiveTable");
            Long idMainArray[] = null;
            String archiveCriteriaTableName = null;
            String archiveCriteriaColumnName = null;
            // Only the first BaseArchiveCriteria under the element is read. Its tableName and
            // columnName name the column that the resolved ids are matched against.
            NodeList archiveCriteriaList = archiveTableElement.getElementsByTagName("BaseArchiveCriteria");
            if (archiveCriteriaList.getLength() > 0) {
                Element archiveCriteriaElement = (Element) archiveCriteriaList.item(0);
                archiveCriteriaTableName = archiveCriteriaElement.getAttribute("tableName");
                archiveCriteriaColumnName = archiveCriteriaElement.getAttribute("columnName");
                // Besides returning ids, this call queues search-index changes for the work
                // orders, notes and notifications its query returns.
                idMainArray = getIdArrayForCriteria(archiveCriteriaElement, parentWorkOrderArray, deptID);
            }
            if (idMainArray != null && archiveCriteriaTableName != null && archiveCriteriaColumnName != null) {
                boolean workorder = false, notification = false, notes = false, conversation = false;
                Long departID = null;
                // The select list, joins and not-null filters come from the element's SelectTable
                // children. The id filter is ANDed with any not-null filter below.
                SelectQueryImpl sq = getArchiveSelectQuery(archiveTableElement);
                Criteria existingCriteria = sq.getCriteria();
                // An IN filter on the criteria table and column. With ids [100,101] on
                // WorkOrder.WORKORDERID, only those two rows are selected.
                Criteria archiveCriteria = getCriteria(idMainArray, archiveCriteriaTableName, archiveCriteriaColumnName);
                if (existingCriteria != null) {
                    archiveCriteria = archiveCriteria.and(existingCriteria);
                }

                sq.setCriteria(archiveCriteria);
                // The query is rendered to SQL text by RelationalAPI, so the copy runs as one
                // statement in the database and no rows pass through Java.
                String selectQuery = RelationalAPI.getInstance().getSelectSQL(sq);
                String insertQuery = "INSERT INTO " + targetArchiveTable + " " + selectQuery;
                // For the activity archive table, the generated column list is replaced. The text
                // after the first " WHERE " is kept and placed behind "select * FROM
                // ActivityDefinition", so the target's columns must line up with
                // ActivityDefinition's full column order.
                if ("arc_activitydefinition".equalsIgnoreCase(targetArchiveTable)) {

                    String[] queryArr = selectQuery.split(" WHERE ");
                    selectQuery = "select * FROM ActivityDefinition WHERE " + queryArr[1];
                    insertQuery = "INSERT INTO " + targetArchiveTable + " " + selectQuery;
                }
                // Runs on a connection obtained through RelationalAPI.getConnection(), which
                // executeUpdateQuery closes afterwards.
                executeUpdateQuery(insertQuery);

            }
        }
    }

    /**
     * Resolves which ids of one table belong to the given parent work orders. It uses the
     * element's main column, extra columns and JoinList, filtered on Parent_WorkOrder.WORKORDERID,
     * so the JoinList must bring in a table or alias by that name. While the rows are at hand, it
     * queues index changes. It returns distinct values of the main column, or null when the query
     * finds nothing.
     */
    public Long[] getIdArrayForCriteria(Element criteriaElement, Long parentWorkOrderArray[], Long depID) throws Exception {
        // A null array throws here. Every later failure is caught below, logged, and rethrown.
        if (parentWorkOrderArray == null) {
            Exception e = new Exception("Parent WorkOrder Array is NULL");
            throw e;
        }
        Long resultLongArray[] = null;

        try {
            NodeList mainSelectColumnList = criteriaElement.getElementsByTagName("CriteriaMainSelectColumn");
            if (mainSelectColumnList != null && mainSelectColumnList.getLength() > 0) {
                Element mainSelectColumnElement = (Element) mainSelectColumnList.item(0);
                String selectTableName = mainSelectColumnElement.getAttribute("tableName");
                String selectColumnName = mainSelectColumnElement.getAttribute("columnName");
                String isParentStr = mainSelectColumnElement.getAttribute("isParent");
                SelectQueryImpl sq = new SelectQueryImpl(new Table(selectTableName));
                // All columns of the main table are selected, so the DataObject holds whole rows.
                // The main column is read from them at the end.
                sq.addSelectColumn(new Column(selectTableName, "*"));
                NodeList otherSelectColumnList = criteriaElement.getElementsByTagName("CriteriaOtherSelectColumn");
                for (int otherSelectColIdx = 0; otherSelectColIdx < otherSelectColumnList.getLength(); otherSelectColIdx++) {
                    Element otherSelectColumnElement = (Element) otherSelectColumnList.item(otherSelectColIdx);
                    String otherSelectTableName = otherSelectColumnElement.getAttribute("tableName");
                    String otherSelectColumnName = otherSelectColumnElement.getAttribute("columnName");
                    String otherSelectColumnAlias = otherSelectColumnElement.getAttribute("columnAlias");
                    // Extra columns may come from joined tables and carry an alias. They let index
                    // queuing find WorkOrder, Notes or Notify_WorkOrder rows in the result.
                    sq.addSelectColumn(new Column(otherSelectTableName, otherSelectColumnName, otherSelectColumnAlias));
                }
                NodeList joinList = criteriaElement.getElementsByTagName("JoinList");
                if (joinList.getLength() > 0) {
                    Element joinListElement = (Element) joinList.item(0);
                    // Only the first JoinList is used. Its JoinTable descendants are added in
                    // document order by addJoinToSelectQuery.
                    addJoinToSelectQuery(joinListElement, sq);
                }

                // The criteria always names Parent_WorkOrder, whatever the main table is, so every
                // criteria element's joins must reach that table or alias.
                Criteria parentCriteria = new Criteria(new Column("Parent_WorkOrder", "WORKORDERID"), parentWorkOrderArray, QueryConstants.IN);
                sq.setCriteria(parentCriteria);
                DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                if (dataObject != null && !dataObject.isEmpty()) {
                    // For each WorkOrder row, reads the THD_WOID values of its WorkOrder_Threaded
                    // rows. Example: work order 100 threads [100,120]. Id 100 is removed from the
                    // active request index and added as an archived request. Id 120 is removed and
                    // added as an archived conversation. Nothing is queued when depID is null.
                    if (dataObject.containsTable("WorkOrder"))
                    {
                        Iterator rowItr = dataObject.getRows("WorkOrder");
                        while (rowItr.hasNext()) {
                            Row woRow = (Row) rowItr.next();
                            Long woID = (Long) woRow.get("WORKORDERID");
                            Criteria c = new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, QueryConstants.EQUAL);
                            Vector vec = DBUtilities.getInstance().getResultVector("WorkOrder_Threaded", c, "THD_WOID");
                            if (vec.size() != 0) {
                                for (int i = 0; i < vec.size(); i++) {
                                    Long threadID = (Long) vec.get(i);
                                    if (woID.equals(threadID)) {
                                        if (depID != null && threadID != null) {
                                            ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Delete", threadID, depID);
                                            ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Archive", "Arc_WorkOrder", "Archive_Request", "Add", threadID, depID);
                                        }
                                    } else if (depID != null && threadID != null) {
                                        ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Delete", threadID, depID);
                                        ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Archive", "Arc_Conversation", "Archive_Request", "Add", threadID, depID);
                                    }
                                }
                            }
                        }
                    }
                    // Each note row found is queued for removal from the active notes index and
                    // for addition to the archived notes index, under the same department.
                    if (dataObject.containsTable("Notes")) {
                        Iterator rowItr = dataObject.getRows("Notes");
                        while (rowItr.hasNext()) {
                            Row woRow = (Row) rowItr.next();
                            Long notesID = (Long) woRow.get("NOTESID");
                            Long workID = (Long) woRow.get("WORKORDERID");
                            if (depID != null && notesID != null) {
                                ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "Notes", "Request", "Delete", notesID, depID);
                                ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Archive", "Arc_WorkOrder_Notes", "Archive_Request", "Add", notesID, depID);
                            }
                        }
                    }

                    // Notification links are queued the same way: removed from the active
                    // notification index and added under Arc_Notification.
                    if (dataObject.containsTable("Notify_WorkOrder")) {
                        Iterator rowItr = dataObject.getRows("Notify_WorkOrder");
                        while (rowItr.hasNext()) {
                            Row woRow = (Row) rowItr.next();
                            Long notificationID = (Long) woRow.get("NOTIFICATIONID");
                            Long workorderID = (Long) woRow.get("WORKORDERID");
                            if (depID != null && notificationID != null) {
                                ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "Notification", "Request", "Delete", notificationID, depID);
                                ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Archive", "Arc_Notification", "Archive_Request", "Add", notificationID, depID);
                            }

                        }

                    }

                    // Reads the main column of the main table from the same DataObject, so
                    // selectTableName must be a table present in the result. Duplicate ids that
                    // joins produce are dropped there.
                    resultLongArray = getLongArrayFromDataObject(dataObject, selectTableName, selectColumnName);
                }
            }

        } catch (Exception ex) {
            // Logs and rethrows, so the caller's transaction still fails and rolls back.
            logger.log(Level.INFO, "Exception in old methodddddddddddddddddddddd  " + ex);
            throw ex;
        }
        return resultLongArray;
    }

    /**
     * Adds one Join for each JoinTable found anywhere under selectElement, in document order. Base
     * and referenced columns are paired by the position of their JoinColumn elements. joinType is
     * parsed with Integer.parseInt and passed straight to Join, so it must be numeric or
     * NumberFormatException is thrown.
     */
    public void addJoinToSelectQuery(Element selectElement, SelectQueryImpl sq) {
        NodeList joinList = selectElement.getElementsByTagName("JoinTable");
        for (int joinIdx = 0; joinIdx < joinList.getLength(); joinIdx++) {
            Element joinElement = (Element) joinList.item(joinIdx);
            String joinTypeStr = joinElement.getAttribute("joinType");
            int joinType = Integer.parseInt(joinTypeStr);
            String baseTableName = joinElement.getAttribute("baseTableName");
            String baseTableAlias = joinElement.getAttribute("baseTableAlias");
            String referencedTableName = joinElement.getAttribute("referencedTableName");
            String referencedTableAlias = joinElement.getAttribute("referencedTableAlias");
            // Aliases are used only when both are non-blank. If only one is given, both are
            // ignored and the join is built on plain table names.
            boolean validBaseTableAlias = (baseTableAlias != null && !"".equals(baseTableAlias.trim()));
            boolean validReferencedTableAlias = (referencedTableAlias != null && !"".equals(referencedTableAlias.trim()));
            NodeList joinColumnList = joinElement.getElementsByTagName("JoinColumn");
            String[] baseColumns = new String[joinColumnList.getLength()];
            String[] referencedColumns = new String[joinColumnList.getLength()];
            for (int joinColumnIdx = 0; joinColumnIdx < joinColumnList.getLength(); joinColumnIdx++) {
                Element joinColumnElement = (Element) joinColumnList.item(joinColumnIdx);
                String baseTableColumn = joinColumnElement.getAttribute("baseTableColumn");
                String referencedTableColumn = joinColumnElement.getAttribute("referencedTableColumn");
                baseColumns[joinColumnIdx] = baseTableColumn;
                referencedColumns[joinColumnIdx] = referencedTableColumn;
            }
            Join tableJoin = null;
            if (validBaseTableAlias && validReferencedTableAlias) {
                tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, baseTableAlias, referencedTableAlias, joinType);
            } else {
                tableJoin = new Join(baseTableName, referencedTableName, baseColumns, referencedColumns, joinType);
            }
            if (tableJoin != null) {
                sq.addJoin(tableJoin);
            }
        }
    }

    /**
     * Returns null when the DataObject is empty or lacks the table. Values are parsed from their
     * string form, so a non-numeric value throws NumberFormatException. The array gets one slot
     * per row, and a value already present is not added again. Example: WORKORDERID rows 5, 7, 5
     * give [5, 7, null]. Each check converts the array to a list and scans it.
     */
    public Long[] getLongArrayFromDataObject(DataObject dataObject, String tableName, String columnName) throws Exception {
        Long resultArray[] = null;
        boolean isFirst = true;
        // ASSERT :  dataObject is not null
        if (!dataObject.isEmpty() && dataObject.containsTable(tableName)) {
            int count = dataObject.size(tableName);
            resultArray = new Long[count];
            int idx = 0;
            Iterator itr = dataObject.get(tableName, columnName);
            while (itr.hasNext()) {
                String m = itr.next().toString();
                if (isFirst) {
                    resultArray[idx++] = Long.parseLong(m);
                    isFirst = false;
                } else {
                    if (!Arrays.asList(resultArray).contains(Long.parseLong(m))) {
                        resultArray[idx++] = Long.parseLong(m);
                    }

                }
            }
        }
        return resultArray;
    }

    // This method gets data for the columns and joins that has to be added in 'SelectQuery' object
    public SelectQueryImpl getArchiveSelectQuery(Element archiveTableElement) throws Exception {
        SelectQueryImpl sq = null;
        Criteria criteria = null;
        int totalSelectColumnCount = archiveTableElement.getElementsByTagName("SelectColumn").getLength();
        if (totalSelectColumnCount > 0) {
            Column[] selectColumnArray = new Column[totalSelectColumnCount];
            NodeList selectTableList = archiveTableElement.getElementsByTagName("SelectTable");
            for (int selectTableIdx = 0; selectTableIdx < selectTableList.getLength(); selectTableIdx++) {
                Element selectTableElement = (Element) selectTableList.item(selectTableIdx);
                String tableName = selectTableElement.getAttribute("tableName");
                if (sq == null) {
                    sq = new SelectQueryImpl(new Table(tableName));
                }
                NodeList selectColumnList = selectTableElement.getElementsByTagName("SelectColumn");
                for (int selectColumnIdx = 0; selectColumnIdx < selectColumnList.getLength(); selectColumnIdx++) {
                    Element selectColumnElement = (Element) selectColumnList.item(selectColumnIdx);
                    String columnName = selectColumnElement.getAttribute("columnName");
                    String columnAlias = selectColumnElement.getAttribute("columnAlias");
                    String columnIndexStr = selectColumnElement.getAttribute("columnIndex");
                    String nullable = selectColumnElement.getAttribute("nullable");
                    // nullable="false" adds a not-equal-to-null test on that column. These tests
                    // are ANDed across all such columns, so rows holding null in any of them are
                    // not copied.
                    if ("false".equals(nullable)) {
                        Criteria c = new Criteria(new Column(tableName, columnName), null, QueryConstants.NOT_EQUAL);
                        if (criteria == null) {
                            criteria = c;
                        } else {
                            criteria = criteria.and(c);
                        }
                    }

                    // columnIndex must be an integer. A value at or above the total SelectColumn
                    // count fails with ArrayIndexOutOfBoundsException.
                    int columnIndex = Integer.parseInt(columnIndexStr);
                    Column column = null;
                    if (columnAlias == null || "".equals(columnAlias.trim())) {
                        column = new Column(tableName, columnName);
                    } else {
                        column = new Column(tableName, columnName, columnAlias);
                    }
                    selectColumnArray[columnIndex] = column;

                }

                // Joins are read per SelectTable, so a JoinTable is added once for each
                // SelectTable it sits under.
                addJoinToSelectQuery(selectTableElement, sq);

            }
            // Columns are added by index, so the SELECT list, and hence the INSERT's column order,
            // follows columnIndex and must match the archive table's column order.
            for (int columnIndex = 0; columnIndex < totalSelectColumnCount; columnIndex++) {
                sq.addSelectColumn(selectColumnArray[columnIndex], columnIndex);    // adds all columns in index order
            }
        }
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        return sq;
    }

    /**
     * Builds an IN filter on tableName.columnName. Returns null when idArray is null, and callers
     * then skip the insert or delete that would use it.
     */
    public Criteria getCriteria(Long[] idArray, String tableName, String columnName) throws Exception {
        Criteria returnCriteria = null;
        if (idArray != null) {
            Column criteriaColumn = new Column(tableName, columnName);
            returnCriteria = new Criteria(criteriaColumn, idArray, QueryConstants.IN);
        }
        return returnCriteria;
    }

    /**
     * Copies at most subArrayMaxSize ids starting at startIndex. Example: a length of 10, start 7
     * and max 5 give min(3,5) = 3 ids, indexes 7 to 9. Returns null when startIndex is at or past
     * the end.
     */
    public Long[] getSubArray(Long[] mainArray, int startIndex, int subArrayMaxSize) throws Exception {
        Long subArray[] = null;
        int mainArrLen = mainArray.length;
        if (mainArray != null && mainArrLen > startIndex) {
            int lengthFromStartIndex = mainArrLen - startIndex;
            int minValue = lengthFromStartIndex < subArrayMaxSize ? lengthFromStartIndex : subArrayMaxSize;
            subArray = new Long[minValue];
            System.arraycopy(mainArray, startIndex, subArray, 0, minValue);
        }
        return subArray;
    }

// This method executes the given update statement.
    public void executeUpdateQuery(String updateQuery) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt.executeUpdate(updateQuery);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while executeUpdateQuery in SCArchiveUtil QUERY : {0}" + updateQuery);
            logger.log(Level.FINE, "Exception while executeUpdateQuery in SCArchiveUtil EXCEPTION MESSAGE : {0}" + e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Used after a rollback. Deletes each listed path that still exists and ignores the result of
     * delete. Folders created by writeToFile are left in place.
     */
    private void deleteFiles(ArrayList filesList) throws Exception {
        if (filesList != null && filesList.size() > 0) {
            for (int i = 0; i < filesList.size(); i++) {
                String fileName = (String) filesList.get(i);
                File fileObject = new File(fileName);
                if (fileObject.exists()) {
                    fileObject.delete();
                }
            }
        }
    }

    /**
     * For each parent id, finds its threaded ids in WorkOrder_Threaded and writes their
     * descriptions, conversation texts and notification texts to files, recording each path in
     * createdFilesList. It then copies attachments for the request, notification and conversation
     * modules. The first failure is logged and rethrown, so later parents are not processed.
     */
    public void moveContentsToFile(Long parentIdArray[], ArrayList createdFilesList) throws Exception {
        int parentIdArrLen = parentIdArray.length;
        if (parentIdArray != null && parentIdArrLen > 0) {
            // Both queries are built once and reused. Only their criteria are replaced for each
            // threaded id.
            SelectQuery descSQ = getSelectQueryForDescriptionArchive();
            SelectQuery notifyDescSQ = getSelectQueryForNotificationArchive();
            SelectQueryImpl woThrdSQ = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
            woThrdSQ.addSelectColumn(new Column("WorkOrder_Threaded", "THD_WOID"));
            woThrdSQ.addSelectColumn(new Column("WorkOrder_Threaded", "WORKORDERID"));
            for (int i = 0; i < parentIdArrLen; i++) {
                Long parentId = parentIdArray[i];
                try {
                    Criteria criteria = new Criteria(new Column("WorkOrder_Threaded", "WORKORDERID"), parentId, QueryConstants.EQUAL);
                    woThrdSQ.setCriteria(criteria);
                    // Reads through DataAccess.get via the helper below, not through the
                    // persistence remote that other reads in this class use.
                    DataObject wotDataObject = get(woThrdSQ);
                    if (!wotDataObject.isEmpty() && wotDataObject.containsTable("WorkOrder_Threaded")) {
                        // THD_WOID values are the ids threaded under this parent, which may
                        // include the parent itself. handleDescription relies on that to tell the
                        // parent's description from conversation ones.
                        Long allIdArray[] = getLongArrayFromDataObject(wotDataObject, "WorkOrder_Threaded", "THD_WOID");
                        int allIdArrayLen = allIdArray.length;
                        if (allIdArray != null && allIdArrayLen > 0) {
                            for (int j = 0; j < allIdArrayLen; j++) {
                                Long workOrderId = allIdArray[j];
                                Criteria desCriteria = new Criteria(new Column("WorkOrderToDescription", "WORKORDERID"), workOrderId, QueryConstants.EQUAL); 
                                descSQ.setCriteria(desCriteria);
                                DataObject descDataObject = get(descSQ);
                                if (!descDataObject.isEmpty() && descDataObject.containsTable("WorkOrderToDescription")) {
                                    handleDescription(descDataObject, createdFilesList);
                                }
                                // Conversation descriptions
                                SelectQuery conversaitonDescSQ = new SelectQueryImpl(Table.getTable("Conversation"));
                                conversaitonDescSQ.addSelectColumn(new Column("Conversation", "*"));
                                // Conversations are matched on WORKORDERID equal to each threaded
                                // id, so conversations of thread members are written as well as
                                // those of the parent.
                                Criteria conversationCriteria = new Criteria(new Column("Conversation", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
                                conversaitonDescSQ.setCriteria(conversationCriteria);
                                DataObject conversationDataObject = get(conversaitonDescSQ);

                                if (!conversationDataObject.isEmpty() && conversationDataObject.containsTable("Conversation")) {
                                    handleConversationDesc(conversationDataObject, createdFilesList);
                                }
                                /* Below block : moves Notification descriptions to their respective folders */
                                Criteria notifyCriteria = new Criteria(new Column("WorkOrder_Threaded", "THD_WOID"), workOrderId, QueryConstants.EQUAL);
                                // Replaces the criteria of the reused notification query so it
                                // returns only the notifications linked to this threaded id.
                                notifyDescSQ.setCriteria(notifyCriteria);
                                DataObject notifyDataObject = get(notifyDescSQ);
                                if (!notifyDataObject.isEmpty() && notifyDataObject.containsTable("Notification")) {
                                    handleNotificationDesc(notifyDataObject, createdFilesList);
                                }
                            }
                        }
                    }
                    // Attachments are handled once per parent. The notification query reaches
                    // thread members through WorkOrder_Threaded, the conversation query matches
                    // Conversation.WORKORDERID to the parent, and the request query takes only the
                    // parent's own attachments.
                    handleAttachments("ArcRequest", parentId);
                    handleAttachments("ArcNotification", parentId);
                    handleAttachments("ArcConversation", parentId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception @ moveContentsToFile(...) for parentId :{0}", parentId);
                    e.printStackTrace();
                    throw e;
                }
            }
        } else {
            logger.log(Level.SEVERE, "workOrderIdArray is NULL @ moveContentsToFile(...)");
        }
    }

    /**
     * Joins each description row to its WorkOrder_Threaded row on WORKORDERID = THD_WOID, so the
     * row carries the parent id that handleDescription compares against. The caller sets the
     * criteria.
     */
    public SelectQuery getSelectQueryForDescriptionArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToDescription"));
        sq.addSelectColumn(new Column("WorkOrderToDescription", "WORKORDERID"));
        sq.addSelectColumn(new Column("WorkOrderToDescription", "FULLDESCRIPTION"));
        String[] baseColumns = {"WORKORDERID"};
        String[] referencedColumns = {"THD_WOID"};
        Join j = new Join("WorkOrderToDescription", "WorkOrder_Threaded", baseColumns, referencedColumns, Join.LEFT_JOIN);
        sq.addJoin(j);
        sq.addSelectColumn(new Column("WorkOrder_Threaded", "THD_WOID"));
        sq.addSelectColumn(new Column("WorkOrder_Threaded", "WORKORDERID"));

        return sq;
    }

    /**
     * Chains WorkOrder_Threaded to Notify_WorkOrder on THD_WOID = WORKORDERID, then to
     * Notification. All joins are LEFT, so a threaded id without notifications still returns its
     * thread row. handleNotificationDesc reads only the Notification rows.
     */
    public SelectQuery getSelectQueryForNotificationArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
        sq.addSelectColumn(new Column("WorkOrder_Threaded", "THD_WOID"));
        sq.addSelectColumn(new Column("WorkOrder_Threaded", "WORKORDERID"));

        String[] baseColumns0 = {"THD_WOID"};
        String[] referencedColumns0 = {"WORKORDERID"};
        Join j0 = new Join("WorkOrder_Threaded", "Notify_WorkOrder", baseColumns0, referencedColumns0, Join.LEFT_JOIN);
        sq.addJoin(j0);

        sq.addSelectColumn(new Column("Notify_WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(new Column("Notify_WorkOrder", "NOTIFICATIONID"));

        String[] baseColumns1 = {"NOTIFICATIONID"};
        String[] referencedColumns1 = {"NOTIFICATIONID"};
        Join j1 = new Join("Notify_WorkOrder", "Notification", baseColumns1, referencedColumns1, Join.LEFT_JOIN);
        sq.addJoin(j1);
        sq.addSelectColumn(new Column("Notification", "NOTIFICATIONID"));
        return sq;
    }

    /**
     * Runs the query through DataAccess.get. moveContentsToFile uses it for its threaded,
     * description, conversation and notification lookups.
     */
    public DataObject get(SelectQuery condition) throws DataAccessException, RemoteException {
        return DataAccess.get(condition);
    }

    /**
     * Writes each description row to a file, choosing the folder by whether the row belongs to the
     * parent or to a thread member.
     */
    private void handleDescription(DataObject dataObj, ArrayList createdFilesList) throws Exception {
        if (!dataObj.isEmpty() && dataObj.containsTable("WorkOrderToDescription")) {
            Iterator rowItr = dataObj.getRows("WorkOrderToDescription");
            while (rowItr.hasNext()) {
                Row woDescriptionRow = (Row) rowItr.next();
                Long wId = (Long) woDescriptionRow.get("WORKORDERID");
                Criteria pCriteria = new Criteria(new Column("WorkOrder_Threaded", "THD_WOID"), wId, QueryConstants.EQUAL);
                // Looks up the joined WorkOrder_Threaded row whose THD_WOID equals this
                // description's id and takes its WORKORDERID, which is the parent.
                Long pId = (Long) dataObj.getValue("WorkOrder_Threaded", "WORKORDERID", pCriteria);
                boolean isConversation = false;
                // A description whose id differs from its parent, or that has no thread row so pId
                // is null, is filed as a conversation. Example: id 120 under parent 100 goes to
                // arcConversation, and id 100 under itself goes to arcDescription.
                if (!wId.equals(pId)) {
                    isConversation = true;
                }
                moveDescriptionToFile(woDescriptionRow, isConversation, createdFilesList);
            }
        }
    }

    private void moveDescriptionToFile(Row woDescriptionRow, boolean isConversation, ArrayList createdFilesList) throws Exception {
        Long workOrderId = (Long) woDescriptionRow.get("WORKORDERID");
        String description = (String) woDescriptionRow.get("FULLDESCRIPTION");
        // MMMyyyy with Locale.US gives an English three-letter month followed by the four-digit
        // year, so folder names do not change with the server's default locale.
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);

        Criteria c = new Criteria(new Column("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        // The month folder comes from the active WorkOrder row's CREATEDTIME. That row must still
        // exist here, which is why file writing runs before removeActiveData.
        Long createdTime = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", c, "CREATEDTIME");
        String date = sd.format(createdTime);
        String targetFolderName = null;
        if (isConversation) {
            targetFolderName = baseDirForConversation + File.separator + date + File.separator + workOrderId;
        } else {
            targetFolderName = baseDirForDesc + File.separator + date + File.separator + workOrderId;
        }
        writeToFile(targetFolderName, workOrderId, description, createdFilesList);
    }

    /**
     * Creates the folder tree, then writes <folder>/<id>.html, replacing any file already at that
     * path. Content is encoded with the platform default charset through getBytes(), and null
     * content leaves an empty file. The path is added to the list only after the write succeeds. A
     * null list is replaced by a local one, which the caller never sees.
     */
    private void writeToFile(String targetFolderName, Long id, String content, ArrayList createdFilesList) throws Exception {
        File file = new File(targetFolderName);
        file.mkdirs();
        FileOutputStream fos = null;
        try {
            String targetFileName = targetFolderName + File.separator + id.toString() + ".html";
            fos = new FileOutputStream(targetFileName);
            byte bufr[] = null;
            if (content != null) {
                bufr = content.getBytes();
                fos.write(bufr);
            }
            if (createdFilesList == null) {
                createdFilesList = new ArrayList();
            }
            createdFilesList.add(targetFileName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in writeTofile : {0}", e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Writes one file per Conversation row. Each row is looked up again by id in
     * moveConversationToFile to get its description.
     */
    private void handleConversationDesc(DataObject dataObj, ArrayList createdFilesList) throws Exception {
        if (!dataObj.isEmpty() && dataObj.containsTable("Conversation")) {
            Iterator rowItr = dataObj.getRows("Conversation");
            while (rowItr.hasNext()) {
                Row conversationRow = (Row) rowItr.next();
                moveConversationToFile(conversationRow, createdFilesList);
            }
        }
    }

    /**
     * Reads the conversation again, with its description joined by CONVERSATIONID. The month
     * folder comes from the conversation's CREATEDTIME. When no ConversationDescription row
     * exists, the four letters null are written as the text. Nothing is written when the lookup
     * returns no rows.
     */
    private void moveConversationToFile(Row conversationRow, ArrayList createdFilesList) throws Exception {
        Long conversationId = (Long) conversationRow.get("CONVERSATIONID");
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);

        SelectQueryImpl sq = new SelectQueryImpl(new Table("Conversation"));
        sq.addSelectColumn(new Column("Conversation", "CONVERSATIONID"));
        sq.addSelectColumn(new Column("Conversation", "CREATEDTIME"));
        sq.addJoin(new Join("Conversation", "ConversationDescription", new String[]{"CONVERSATIONID"}, new String[]{"CONVERSATIONID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("ConversationDescription", "*"));

        Criteria c = new Criteria(new Column("Conversation", "CONVERSATIONID"), conversationId, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject convDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        if (!convDO.isEmpty()) {
            Long createdTime = (Long) convDO.getFirstValue("Conversation", "CREATEDTIME");
            String date = sd.format(createdTime);
            String targetFolderName = baseDirForConversation + File.separator + date + File.separator + conversationId;
            String description = "null";
            if (convDO.containsTable("ConversationDescription")) {
                description = (String) convDO.getFirstValue("ConversationDescription", "DESCRIPTION");
            }
            writeToFile(targetFolderName, conversationId, description, createdFilesList);
        }
    }

    /**
     * Writes one file per Notification row found for the threaded id. Each row is looked up again
     * by id in moveNotificationToFile.
     */
    private void handleNotificationDesc(DataObject dataObj, ArrayList createdFilesList) throws Exception {
        if (!dataObj.isEmpty() && dataObj.containsTable("Notification")) {
            Iterator rowItr = dataObj.getRows("Notification");
            while (rowItr.hasNext()) {
                Row notificationRow = (Row) rowItr.next();
                moveNotificationToFile(notificationRow, createdFilesList);
            }
        }
    }

    /**
     * Same pattern as conversations. The month folder comes from NOTIFICATIONDATE and the text
     * from NotificationToDescription. When no description row exists, the four letters null are
     * written.
     */
    private void moveNotificationToFile(Row notificationRow, ArrayList createdFilesList) throws Exception {
        Long notificationId = (Long) notificationRow.get("NOTIFICATIONID");
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Notification"));
        sq.addSelectColumn(new Column("Notification", "NOTIFICATIONID"));
        sq.addSelectColumn(new Column("Notification", "NOTIFICATIONDATE"));
        sq.addJoin(new Join("Notification", "NotificationToDescription", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("NotificationToDescription", "*"));

        Criteria c = new Criteria(new Column("Notification", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject notifDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        if (!notifDO.isEmpty()) {
            Long createdTime = (Long) notifDO.getFirstValue("Notification", "NOTIFICATIONDATE");
            String date = sd.format(createdTime);
            String targetFolderName = baseDirForNotification + File.separator + date + File.separator + notificationId;
            String description = "null";
            if (notifDO.containsTable("NotificationToDescription")) {
                description = (String) notifDO.getFirstValue("NotificationToDescription", "NOTIFICATIONDESCRIPTION");
            }
            writeToFile(targetFolderName, notificationId, description, createdFilesList);
        }
    }

    /**
     * Copies each attachment of one module for a parent work order to
     * <base>/fileAttachments/<module>/<month><year>/<id>/<name>. It points ATTACHMENTPATH at the
     * new relative path and saves all rows in one update. The source files are left in place.
     * Stored paths begin with "..", which stands for the attachment base folder and is replaced by
     * a real root when the file is read or written.
     */
    public void handleAttachments(String moduleName, Long parentWorkOrderId) throws Exception {
        SelectQuery sq = getAttachmentsQueryToArchive(moduleName, parentWorkOrderId);
        String currentFileFolderStr = null;
        boolean exists = false;
        File f1 = null;
        File f2 = null;
        DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        if (!dataObj.isEmpty() && dataObj.containsTable("SDeskAttachment")) {
            Iterator rowItr = dataObj.getRows("SDeskAttachment");
            while (rowItr.hasNext()) {
                Row sdAttachmentRow = (Row) rowItr.next();
                String attachmentName = (String) sdAttachmentRow.get("ATTACHMENTNAME");
                String attachmentPath = (String) sdAttachmentRow.get("ATTACHMENTPATH");
                String currentFilePath = "";
                // The current file is looked for first under the configured attachment path, then
                // under server.dir when it is not there.
                String fullPath = ServiceDeskUtil.getInstance().getAttachmentPath();
                File checkIfPresentCur = new File(attachmentPath.replace("..", fullPath));
                if (checkIfPresentCur.exists()) {
                    currentFilePath = attachmentPath.replace("..", fullPath);    //To retrieve file if exists
                } else {
                    currentFilePath = attachmentPath.replace("..", System.getProperty("server.dir"));
                }
                // id starts at 0 and is replaced from whichever link table the module's query
                // returned. It becomes the work order, conversation or notification id used in the
                // folder name.
                Long id = new Long("0");
                if (dataObj.containsTable("WorkOrderAttachment")) {
                    id = (Long) dataObj.getValue("WorkOrderAttachment", "WORKORDERID", sdAttachmentRow);
                } else if (dataObj.containsTable("ConversationAttachment")) {
                    id = (Long) dataObj.getValue("ConversationAttachment", "CONVERSATIONID", sdAttachmentRow);
                } else if (dataObj.containsTable("Notify_Attachments")) {
                    id = (Long) dataObj.getValue("Notify_Attachments", "NOTIFICATIONID", sdAttachmentRow);
                }
                SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
                // The month folder is the month of archiving, not the creation month used for
                // description files.
                String date = sd.format(new Date(System.currentTimeMillis()));
                String newDirPath = ".." + File.separator + "fileAttachments" + File.separator + moduleName + File.separator + date + File.separator + id.toString();
                String newAttachPath = newDirPath + File.separator + attachmentName.toString();
                String newFileDir = "";
                String newFile = "";

                String testFile = "checkForPresence";
                logger.log(Level.INFO, " file path :::::::: " + fullPath);
                // Probes the configured attachment path by creating a throwaway folder. mkdirs
                // returns true only when it actually creates the folder, which is why the probe is
                // deleted straight away. If the path is missing or the probe cannot be created,
                // server.dir becomes the target root instead.
                File checkIfPresent = new File(fullPath + File.separator + testFile);
                if (new File(fullPath).exists() && (checkIfPresent.mkdirs())) {
                    logger.log(Level.INFO, " Inside network path check :::::::");
                    checkIfPresent.delete();
                    newFileDir = newDirPath.replace("..", fullPath);
                    newFile = newAttachPath.replace("..", fullPath);
                } else {
                    newFileDir = newDirPath.replace("..", System.getProperty("server.dir"));
                    newFile = newAttachPath.replace("..", System.getProperty("server.dir"));
                }

                f1 = new File(currentFilePath);
                currentFileFolderStr = f1.getParent();
                f2 = new File(newFileDir);
                f2.mkdirs();
                f2 = new File(newFile);

                // Copies in 1 KB chunks only when the source exists. The input is closed first,
                // then the output, even if a write throws.
                exists = f1.exists();
                if (exists) {
                    InputStream in = new FileInputStream(f1);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(f2);

                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        try {
                            in.close();
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                }
                // The stored path is switched to the new relative path even when the source file
                // was missing. Rows are only marked here and are saved together after the loop.
                sdAttachmentRow.set("ATTACHMENTPATH", newAttachPath);
                dataObj.updateRow(sdAttachmentRow);
            }
            dataObj = ResourcesUtil.getInstance().getPersistenceRemote().update(dataObj);
            // exists and currentFileFolderStr hold the values from the last row processed, so only
            // that row's old folder is checked. It is deleted only when it is a directory with no
            // entries.
            if (exists && currentFileFolderStr != null) {
                File folderToDelete = new File(currentFileFolderStr);
                int folderToDeleteLen = folderToDelete.list().length;
                if (folderToDelete.isDirectory() && folderToDeleteLen == 0) {
                    folderToDelete.delete();
                }
            }
        } else {
            logger.log(Level.FINE, "dataobject is empty @ handleAttachments(...)");
        }
    }

    /**
     * Builds the attachment lookup for one module. ArcRequest matches
     * WorkOrderAttachment.WORKORDERID, ArcConversation matches Conversation.WORKORDERID, and
     * ArcNotification matches WorkOrder_Threaded.WORKORDERID, so thread members' notifications are
     * included. Every query ends in an inner join to SDeskAttachment, so only linked attachments
     * come back. Any other module name returns null.
     */
    public SelectQuery getAttachmentsQueryToArchive(String moduleName, Long id) throws Exception {
        SelectQueryImpl sq = null;
        if ("ArcRequest".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WorkOrderAttachment"));
            sq.addSelectColumn(new Column("WorkOrderAttachment", "*"));
            Join j = new Join("WorkOrderAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sq.addJoin(j);
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria c = new Criteria(new Column("WorkOrderAttachment", "WORKORDERID"), id, QueryConstants.EQUAL);
            sq.setCriteria(c);
        } else if ("ArcConversation".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("Conversation"));
            sq.addSelectColumn(new Column("Conversation", "CONVERSATIONID"));
            Join j0 = new Join("Conversation", "ConversationAttachment", new String[]{"CONVERSATIONID"}, new String[]{"CONVERSATIONID"}, Join.LEFT_JOIN);
            sq.addJoin(j0);
            sq.addSelectColumn(new Column("ConversationAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(new Column("ConversationAttachment", "CONVERSATIONID"));
            Join j1 = new Join("ConversationAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria c = new Criteria(new Column("Conversation", "WORKORDERID"), id, QueryConstants.EQUAL);
            sq.setCriteria(c);
        } else if ("ArcNotification".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WorkOrder_Threaded"));
            sq.addSelectColumn(new Column("WorkOrder_Threaded", "THD_WOID"));
            sq.addSelectColumn(new Column("WorkOrder_Threaded", "WORKORDERID"));
            Join j0 = new Join("WorkOrder_Threaded", "Notify_WorkOrder", new String[]{"THD_WOID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
            sq.addJoin(j0);
            sq.addSelectColumn(new Column("Notify_WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(new Column("Notify_WorkOrder", "NOTIFICATIONID"));
            Join j1 = new Join("Notify_WorkOrder", "Notify_Attachments", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(new Column("Notify_Attachments", "ATTACHMENTID"));
            sq.addSelectColumn(new Column("Notify_Attachments", "NOTIFICATIONID"));

            Join j2 = new Join("Notify_Attachments", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria c = new Criteria(new Column("WorkOrder_Threaded", "WORKORDERID"), id, QueryConstants.EQUAL);
            sq.setCriteria(c);
        }
        return sq;
    }

    /**
     * For each RemoveActiveData element in document order, resolves the ids to delete from active
     * data and deletes them with an IN filter on the element's table and column. Document order
     * therefore decides which tables are emptied first. Elements that match no ids are skipped.
     */
    public void removeActiveData(Long[] parentWorkOrderArray, Document xmlDocument, Long deptID) throws Exception {
        NodeList removeActiveDataList = xmlDocument.getElementsByTagName("RemoveActiveData");
        int removeActiveDataListLength = removeActiveDataList.getLength();
        for (int removeActiveDataIdx = 0; removeActiveDataIdx < removeActiveDataListLength; removeActiveDataIdx++) {
            Element removeDataElement = (Element) removeActiveDataList.item(removeActiveDataIdx);
            String tableName = removeDataElement.getAttribute("tableName");
            String columnName = removeDataElement.getAttribute("columnName");

            // Ids are resolved before this element's delete runs. Like the copy step, this call
            // queues index changes again for the tables its query returns.
            Long idArray[] = getIdArrayForCriteria(removeDataElement, parentWorkOrderArray, deptID);
            if (idArray != null && idArray.length > 0) {
                ArrayList<Long> actIds = new ArrayList<Long>();
                // Activity ids are kept aside so that associated activity records can be cleared
                // once the ActivityDefinition rows are gone.
                if ("ActivityDefinition".equals(tableName)) {
                    actIds.addAll(Arrays.asList(idArray));
                }
                WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
                // Parent ids are reduced to unique ones through WorkOrderUtil before their linked
                // work orders are looked up.
                ArrayList<Long> list = woUtil.getUniqueParentIdsAsList(parentWorkOrderArray);
                Criteria deleteCriteria = getCriteria(idArray, tableName, columnName);
                if (deleteCriteria != null) {
                    DeleteUtil.executeDelete(tableName, deleteCriteria);
                }
                if ("ActivityDefinition".equals(tableName)) {
                    ActivityUtil.getInstance().delAssociatedAct(actIds);
                }
                // Linked-work-order information of the parents is looked up and removed after each
                // element that matched ids, so it runs once per such element.
                ArrayList<Long> linkedWOList = woUtil.getLinkedWOAsList(list, 1);
                if (linkedWOList.size() > 0) {
                    woUtil.removeLinkedInfo(linkedWOList);
                }
            }
        }
    }

    /**
     * Adds one Arc_Information row per id, each in its own add call. ARCHIVEDBY is the given user,
     * which is 1 for scheduled runs, and ARCHIVEDTIME is the current epoch millis taken separately
     * for each row.
     */
    public void makeEntryInInfo(Long parentWorkOrderArray[], Long loggedInUserID) throws Exception { // records when the workorder has been archived and by whom
        int parentWOArrLen = parentWorkOrderArray.length;
        if (parentWorkOrderArray != null && parentWOArrLen > 0) {
            for (int i = 0; i < parentWOArrLen; i++) {
                Long workOrderID = parentWorkOrderArray[i];
                long createdTime = System.currentTimeMillis();
                DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row historyRow1 = new Row("Arc_Information");
                historyRow1.set("WORKORDERID", workOrderID);
                historyRow1.set("ARCHIVEDBY", loggedInUserID);
                historyRow1.set("ARCHIVEDTIME", createdTime);
                historyDO.addRow(historyRow1);
                ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
            }
        }
    }

    /*method to get userID and name for notes correspoding to arhiveRequest ID */
    public Hashtable getNotesUserNames(DataObject notesDO) throws Exception {
        Hashtable userNameHash = new Hashtable();
        // One slot per note, so an author of several notes appears several times in the IN list
        // below.
        Long notesUserID[] = new Long[notesDO.size("Arc_WorkOrder_Notes")];
        Iterator it = notesDO.getRows("Arc_WorkOrder_Notes");
        int i = 0;
        while (it.hasNext()) {
            Row notesRow = (Row) it.next();
            Long userID = (Long) notesRow.get("USERID");
            notesUserID[i] = userID;
            i++;
        }
        Criteria notesUserCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), notesUserID, QueryConstants.IN);
        DataObject aaaUserDO = DataAccess.get("AaaUser", notesUserCrit);
        Iterator aaaIt = aaaUserDO.getRows("AaaUser");
        while (aaaIt.hasNext()) {
            Row aaaRow = (Row) aaaIt.next();
            Long userID = (Long) aaaRow.get("USER_ID");
            String userName = (String) aaaRow.get("FIRST_NAME");
            // Maps USER_ID to FIRST_NAME. Authors without an AaaUser row are absent, so lookups
            // for them return null.
            userNameHash.put(userID, userName);
        }
        return userNameHash;
    }

// method to fetch notes for Archive workorder view
    public List getNotesForWorkorder(Long woID) {
        // Any exception is logged and the list built so far is returned, so callers get an empty
        // or partial list instead of an error.
        ArrayList list = new ArrayList();
        try {
            Criteria notesForWO = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID, QueryConstants.EQUAL);
            DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get("Arc_WorkOrder_Notes", notesForWO);
            Hashtable notesUserNames = getNotesUserNames(dataObject);
            if (dataObject.containsTable("Arc_WorkOrder_Notes")) {

                Iterator hist = dataObject.getRows("Arc_WorkOrder_Notes");

                while (hist.hasNext()) {
                    Row curRow = (Row) hist.next();
                    HashMap map = new HashMap();

                    // The author name comes from the map built above, keyed by the note's USERID.
                    map.put("USERNAME", notesUserNames.get((Long) curRow.get("USERID")));
                    map.put("RECORDEDDATE", getTimeAsString((Long) curRow.get("NOTESDATE"), "N/A"));
                    map.put("DESCRIPTION", curRow.get("NOTESTEXT"));
                    map.put("NOTESID", curRow.get("NOTESID"));
                    // ISPUBLIC is unboxed to a boolean. true becomes the scope "Public" and
                    // anything else "Private".
                    boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
                    if (isPublic == true) {
                        map.put("SCOPE", "Public");
                    } else {
                        map.put("SCOPE", "Private");
                    }
                    list.add(map);
                }
            }
        } catch (Exception gnfaw) {
            logger.log(Level.SEVERE, "Exception occured while getting notes for Archive workorder " + woID, gnfaw);
        }
        return list;
    }

    /**
     * Returns defaultValue for null or 0. Otherwise it formats the time as day, short month, year
     * and 24-hour time in Locale.US, in the JVM's default time zone.
     */
    public String getTimeAsString(final Long time, final String defaultValue) {
        if (time != null && time != 0) {
            final SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy, HH:mm:ss", Locale.US);
            return format.format(new Date(time));
        }
        return defaultValue;
    }

    /**
     * Given a conversation id, returns the id of the archived request that owns it. When no
     * Arc_Conversation row matches, the id is returned unchanged, so callers can pass either kind
     * of id.
     */
    public Long getParentArchivedRequest(Long id) throws Exception {
        SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Arc_WorkOrder"));
        Join join1 = new Join("Arc_WorkOrder", "Arc_Conversation", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);

        sqlImpl.addSelectColumn(new Column("Arc_WorkOrder", "WORKORDERID"));
        sqlImpl.addSelectColumn(new Column("Arc_Conversation", "WORKORDERID"));
        sqlImpl.addSelectColumn(new Column("Arc_Conversation", "CONVERSATIONID"));
        sqlImpl.addJoin(join1);
        Criteria c = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), id, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        DataObject arcDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
        Long arcRequestId = null;
        if (!arcDO.isEmpty() && arcDO.containsTable("Arc_Conversation")) {
            arcRequestId = (Long) arcDO.getFirstValue("Arc_Conversation", "WORKORDERID");
        }
        if (arcRequestId != null) {
            return arcRequestId;
        } else {
            return id;
        }
    }

    /**
     * Runs the detail view query for one archived request, returning the Arc_WorkOrder row with
     * its resolution, custom fields and the aliased lookup tables.
     */
    public DataObject getArchiveWorkOrder(Long id) throws Exception {
        SelectQuery sq = getDetailViewQuery(id);
        DataObject arcDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        return arcDO;
    }

    /* Method to fetch recipient Addresses for archive workorder */
    public DataObject getTo_CC_AddressesForRequest(Long woID) {
        // Returns all recipient rows of the archived request. Any exception is logged at FINE and
        // null is returned.
        DataObject reqDO = null;
        try {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Arc_WorkOrder_Recipients"));
            Join join1 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
            sqlImpl.addSelectColumn(new Column("Arc_WorkOrder_Recipients", "*"));
            Criteria criteria = new Criteria(new Column("Arc_WorkOrder_Recipients", "WORKORDERID"), woID, QueryConstants.EQUAL);
            sqlImpl.setCriteria(criteria);
            reqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occured while fetchin TO_BCC address" + e);
        }
        return reqDO;
    }

    /**
     * Builds a table model of the archived charge rows of one request, sorted on REQUESTCHARGEID.
     * Each column gets the alias the view expects, and the technician name comes from a left join
     * to AaaUser. Failures are printed and rethrown.
     */
    public CVTableModel getCostCVModel(Long woID) throws Exception {
        CVTableModel model = null;
        try {
            Table tbl = Table.getTable("Arc_RequestCharges");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Column col = Column.getColumn("Arc_RequestCharges", "REQUESTCHARGEID");
            SortColumn sc = new SortColumn(col, true);
            sqi.addSortColumn(sc);
            Range range = new Range(1, 0);
            sqi.setRange(range);
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "WORKORDERID", "Workid"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "REQUESTCHARGEID", "Rchargeid"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "TECHNICIANID", "TechnicianIDArc"));
            String[] baseTblCol1 = new String[]{"TECHNICIANID"};
            String[] refTblCol1 = new String[]{"USER_ID"};
            Join join1 = new Join("Arc_RequestCharges", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sqi.addJoin(join1);
            sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "TechnicianNameArc"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "DESCRIPTION", "DescriptionArc"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "EXECUTEDTIME", "ExecutedTimeArc"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "CHARGETYPE", "BillingStatusArc"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "MM2COMPLETEREQUEST", "HHMMArc"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "AMOUNT", "AMTArc"));
            sqi.addSelectColumn(Column.getColumn("Arc_RequestCharges", "DATETIME", "DateTimeArc"));
            col = Column.getColumn("Arc_RequestCharges", "WORKORDERID");
            Criteria criteria = new Criteria(col, woID, QueryConstants.EQUAL);
            sqi.setCriteria(criteria);
            model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return model;
    }

    /**
     * Returns one Properties per archived approval stage, holding the stage id, the formatted sent
     * date and the status. It returns null when there are no stages. Sent dates go through
     * ServiceDeskUtil.getTimeAsString with the logged-in user's id.
     */
    public ArrayList getApprovalsForArcRequest(Long arcRequestId, HttpServletRequest request) throws Exception {
        ArrayList approvalsList = null;
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_ApprovalStage"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_ApprovalStage", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_ApprovalStage", "WORKORDERID"), arcRequestId, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        DataObject approvalsDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
        if (!approvalsDO.isEmpty() && approvalsDO.containsTable("Arc_ApprovalStage")) {
            Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            approvalsList = new ArrayList();
            Iterator approvalRows = approvalsDO.getRows("Arc_ApprovalStage");
            while (approvalRows.hasNext()) {
                Row approvalRow = (Row) approvalRows.next();
                Properties approvalProp = new Properties();
                String stageIdStr = approvalRow.get("APPROVAL_STAGEID").toString();
                String status = (String) approvalRow.get("STATUS");
                String sentOnDate = ServiceDeskUtil.getTimeAsString(loggedInUser, (Long) (approvalRow.get("SENT_DATE")), "N/A");
                approvalProp.setProperty("APPROVAL_STAGEID", stageIdStr);
                approvalProp.setProperty("SENT_DATE", sentOnDate);
                approvalProp.setProperty("STATUS", status);
                approvalsList.add(approvalProp);
            }
        } else {
            logger.log(Level.FINE, "Approvals List is empty");
        }
        return approvalsList;
    }

    /**
     * Returns the archived resolution text and its last-updated time, plus the resolver's id and
     * first name when an AaaUser row was joined. It returns null when no resolution exists.
     */
    public Hashtable getResolutionProp(Long woID) throws Exception {
        Hashtable resProp = null;
        try {
            Table tbl = Table.getTable("Arc_RequestResolution");
            SelectQueryImpl sq = new SelectQueryImpl(tbl);
            Column col = Column.getColumn("Arc_RequestResolution", "REQUESTID");
            sq.addSelectColumn(col);
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "RESOLUTION"));
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "LASTUPDATEDTIME"));
            sq.addSelectColumn(Column.getColumn("Arc_RequestResolution", "TECHNICIANID"));
            String[] baseTblCol1 = new String[]{"TECHNICIANID"};
            String[] refTblCol1 = new String[]{"USER_ID"};
            Join join1 = new Join("Arc_RequestResolution", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            Criteria criteria = new Criteria(col, woID, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject resDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            if (!resDO.isEmpty() && resDO.containsTable("Arc_RequestResolution")) {
                resProp = new Hashtable();
                Row resRow = resDO.getRow("Arc_RequestResolution");
                resProp.put("RESOLUTION", resRow.get("RESOLUTION"));
                resProp.put("LASTUPDATEDTIME", resRow.get("LASTUPDATEDTIME"));
                Row techRow = resDO.getRow("AaaUser");
                if (techRow != null) {
                    resProp.put("RESOLVERID", techRow.get("USER_ID"));
                    resProp.put("RESOLVER", techRow.get("FIRST_NAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return resProp;
    }

    /**
     * Builds one map holding both the replies or notifications and the archived conversations,
     * keyed by time. Both helpers put into the same TreeMap, so entries its comparator ranks equal
     * replace each other.
     */
    public TreeMap getConversationDetails(Long woID, boolean reqReplies, HttpServletRequest request) throws Exception {

        TreeMap treeMap = getRepliesSentToRequester(woID, reqReplies, request);
        treeMap = getThreadedReqDetails(treeMap, woID, reqReplies, request);
        return treeMap;
    }

    /**
     * Loads archived notifications of the request with their labels. When reqReplies is true, only
     * notifications of type REQREPLY with DISPLAYSTATUS true are kept. Each entry holds ids, the
     * sender name, a month-year date, the label and attachments, keyed by NOTIFICATIONDATE.
     */
    private TreeMap getRepliesSentToRequester(Long workOrderID, boolean reqReplies, HttpServletRequest request) throws Exception {
        TreeMap notificationMap = new TreeMap(new AlphabeticSortImpl());
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
        sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
        sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONDATE"), true));
        Criteria crit = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), workOrderID, QueryConstants.EQUAL);
        if (reqReplies) {
            Criteria c1 = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONTYPE"), "REQREPLY", QueryConstants.LIKE, false);
            c1 = c1.and(new Criteria(new Column("Arc_Notification", "DISPLAYSTATUS"), reqReplies, QueryConstants.EQUAL));
            crit = crit.and(c1);
        }
        Join join2 = new Join("Arc_Notification", "Arc_Notif_Label", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
        sqlImpl.addJoin(join2);
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notif_Label", "*"));
        sqlImpl.setCriteria(crit);
        DataObject reqNotifyDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
        if (reqNotifyDO.containsTable("Arc_Notification")) {
            // Label definitions are loaded once per call for the configured department and looked
            // up by LABEL_ID for each notification.
            Map labels_hash = AdminSelectQueryUtil.getInstance().getLabelDefintion(ServiceDeskUtil.getInstance().getSCPConfigDeptID());
            Iterator it = reqNotifyDO.getRows("Arc_Notification");
            while (it.hasNext()) {
                Row notifyRow = (Row) it.next();
                Long notifyID = (Long) notifyRow.get("NOTIFICATIONID");
                Long notifyTime = (Long) notifyRow.get("NOTIFICATIONDATE");
                Long senderID = (Long) notifyRow.get("SENDERID");
                String notifyType = (String) notifyRow.get("NOTIFICATIONTYPE");
                boolean ispublic = (Boolean) notifyRow.get("DISPLAYSTATUS");
                SimpleDateFormat nsd = new SimpleDateFormat("MMMyyyy", Locale.US);
                String nDate = nsd.format(notifyTime);
                Hashtable hash = new Hashtable();
                hash.put("NOTIFYID", notifyID.toString());
                hash.put("USERID", senderID.toString());
                hash.put("DISPLAYSTATUS", ispublic);
                hash.put("NOTIFICATIONDATE", nDate);
                if (notifyType != null) {
                    hash.put("NOTIFICATIONTYPE", notifyType);
                }
                String userName = null;
                // The request must carry a USERHASH attribute. Names not found there are looked up
                // through ServiceDeskUtil.
                Hashtable userHash = (Hashtable) request.getAttribute("USERHASH");
                if (userHash.containsKey(senderID)) {
                    userName = (String) userHash.get(senderID);
                } else {
                    userName = ServiceDeskUtil.getInstance().getUserName(senderID);
                }
                hash.put("USERNAME", userName);
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcNotification", notifyID);
                if (attDetails.size() > 0) {
                    hash.put("CONATTDETAILS", attDetails);
                    hash.put("HASATTACHMENTS", true);
                }
                // A notification with a label row gets its name and color from the label
                // definitions. The definition for that id must exist, or label_json is null.
                Row label_Row = reqNotifyDO.getRow("Arc_Notif_Label", new Criteria(Column.getColumn("Arc_Notif_Label", "NOTIFICATIONID"), notifyID, QueryConstants.EQUAL));
                if (label_Row != null) {
                    Long label_id = (Long) label_Row.get("LABEL_ID");
                    JSONObject label_json = (JSONObject) labels_hash.get(label_id);
                    hash.put("LABEL_ID", label_id);
                    hash.put("LABEL_NAME", (String) label_json.get("label_name"));
                    hash.put("LABEL_COLOR", (String) label_json.get("label_color"));
                }
                notificationMap.put(notifyTime, hash);
            }
        } else {
            // Reached when no notification passed the filter. It counts every notification linked
            // to the request, without the reply filter, and sets ISCONV to "true" when there is at
            // least one, otherwise to null.
            boolean isReqDtlsAvl = false;
            int size = 0;
            sqlImpl = new SelectQueryImpl(new Table("Arc_Notification"));
            Join join1 = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
            sqlImpl.addJoin(join1);
            sqlImpl.setCriteria(new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), workOrderID, QueryConstants.EQUAL));
            Column c = Column.getColumn("Arc_Notification", "NOTIFICATIONID").count();
            c.setColumnName("NOTIFICATIONTYPE");
            sqlImpl.addSelectColumn(c);
            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
            if (model != null) {
                Object obj = model.getValueAt(0, 0);
                size = (Integer) obj;
            }
            if (size > 0) {
                isReqDtlsAvl = true;
            }
            String isConv = null;
            if (isReqDtlsAvl) {
                isConv = "true";
            }
            request.setAttribute("ISCONV", isConv);
        }
        return notificationMap;
    }

    /**
     * Adds the request's archived conversations to the given map, keyed by CREATEDTIME. When
     * reqReplies is true and the converMode parameter is not "ReqReplies", only conversations with
     * DISPLAYSTATUS true are included.
     */
    private TreeMap getThreadedReqDetails(TreeMap treeMap, Long woID, boolean reqReplies, HttpServletRequest request) throws Exception {
        String converMode = request.getParameter("converMode");
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Arc_Conversation"));
        Join join4 = new Join("Arc_Conversation", "Arc_Conv_Label", new String[]{"CONVERSATIONID"}, new String[]{"CONVERSATIONID"}, Join.LEFT_JOIN);
        sqi.addJoin(join4);
        sqi.addSelectColumn(Column.getColumn("Arc_Conversation", "*"));
        sqi.addSelectColumn(Column.getColumn("Arc_Conv_Label", "*"));
        sqi.addSortColumn(new SortColumn(Column.getColumn("Arc_Conversation", "CREATEDTIME"), true));
        Criteria criteria = new Criteria(Column.getColumn("Arc_Conversation", "WORKORDERID"), woID, QueryConstants.EQUAL);
        if (reqReplies && !"ReqReplies".equals(converMode)) {
            criteria = criteria.and(new Criteria(Column.getColumn("Arc_Conversation", "DISPLAYSTATUS"), reqReplies, QueryConstants.EQUAL));
        }
        sqi.setCriteria(criteria);
        DataObject thdReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if (!thdReqDO.isEmpty() && thdReqDO.containsTable("Arc_Conversation")) {
            Map labels_hash = AdminSelectQueryUtil.getInstance().getLabelDefintion(ServiceDeskUtil.getInstance().getSCPConfigDeptID());
            Iterator it1 = thdReqDO.getRows("Arc_Conversation");
            while (it1.hasNext()) {
                Row convRow = (Row) it1.next();
                Long convId = (Long) convRow.get("CONVERSATIONID");
                Long createdTime = (Long) convRow.get("CREATEDTIME");
                SimpleDateFormat csd = new SimpleDateFormat("MMMyyyy", Locale.US);
                String cDate = csd.format(createdTime);
                String createdTimeStr = "-";
                if (createdTime > 0) {
                    createdTimeStr = createdTime + "";
                }
                Long userID = (Long) convRow.get("REQUESTERID");
                String userName = null;
                Hashtable userNameHash = (Hashtable) request.getAttribute("USERHASH");
                if (userNameHash.containsKey(userID)) {
                    userName = (String) userNameHash.get(userID);
                } else {
                    userName = ServiceDeskUtil.getInstance().getUserName(userID);
                }
                Hashtable hash = new Hashtable();
                hash.put("CREATEDTIME", cDate);
                hash.put("USERID", userID.toString());
                hash.put("USERNAME", userName);
                hash.put("THDWOID", convId.toString());
                boolean ispublic = (Boolean) convRow.get("DISPLAYSTATUS");
                hash.put("DISPLAYSTATUS", ispublic);
                Row label_Row = thdReqDO.getRow("Arc_Conv_Label", new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), convId, QueryConstants.EQUAL));
                if (label_Row != null) {
                    Long label_id = (Long) label_Row.get("LABEL_ID");
                    JSONObject label_json = (JSONObject) labels_hash.get(label_id);
                    hash.put("LABEL_ID", label_id);
                    hash.put("LABEL_NAME", (String) label_json.get("label_name"));
                    hash.put("LABEL_COLOR", (String) label_json.get("label_color"));
                }
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcConversation", convId);
                if (attDetails.size() > 0) {
                    hash.put("CONATTDETAILS", attDetails);
                    hash.put("HASATTACHMENTS", true);
                }
                // Conversations share the map with the notifications added earlier, so both appear
                // on one timeline ordered by the map's comparator.
                treeMap.put(createdTime, hash);
            }
        }
        return treeMap;
    }

    /**
     * Returns the request's archived notes keyed by NOTESID, each holding the author's first name,
     * the time in millis, the text with newlines turned into <br> tags, and the public flag.
     * Private notes are left out unless getAll is true.
     */
    public TreeMap getNotes(Long woID, boolean getAll) throws Exception {
        TreeMap treeMap = new TreeMap(new CompareImpl());
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_Notes"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "USERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESTEXT"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "ISPUBLIC"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"));
        SortColumn sc = new SortColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"), false);
        sq.addSortColumn(sc);

        String[] baseTblCol1 = new String[]{"USERID"};
        String[] refTblCol1 = new String[]{"USER_ID"};
        Join join1 = new Join("Arc_WorkOrder_Notes", "AaaUser", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID, QueryConstants.EQUAL);
        if (!getAll) {
            Criteria publicCriteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria.and(publicCriteria);
        }
        sq.setCriteria(criteria);
        DataObject noteDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        if (!noteDO.isEmpty() && noteDO.containsTable("Arc_WorkOrder_Notes")) {
            StringUtil strUtil = new StringUtil();
            Iterator it = noteDO.getRows("Arc_WorkOrder_Notes");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long time = (Long) row.get("NOTESDATE");
                String notesText = (String) row.get("NOTESTEXT");
                String isPublic = row.get("ISPUBLIC").toString();
                String userName = "";
                // The author row is taken from the joined AaaUser table for this note. The name
                // stays an empty string when there is none.
                Row userRow = noteDO.getFirstRow("AaaUser", row);
                if (userRow != null) {
                    userName = (String) userRow.get("FIRST_NAME");
                }
                Properties prop = new Properties();
                prop.put("USERNAME", userName);
                prop.put("NOTESDATE", time + "");
                prop.put("NOTESTEXT", strUtil.replaceSomeString(notesText, "\n", "<br>"));
                prop.put("ISPUBLIC", isPublic);
                treeMap.put((row.get("NOTESID")), prop);
            }
        }
        return treeMap;
    }

    /**
     * Every lookup table is joined under its own alias (ModeTable, CategoryTable, OwnerTable and
     * so on). getArcWOFieldDetails and getArcRequestSearchVector read names through those aliases,
     * so renaming one here breaks them.
     */
    public SelectQuery getDetailViewQuery(Long id) throws Exception { // data for Archived workorder
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Arc_WorkOrder"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "RESPONDEDTIME"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "DUEBYTIME"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "COMPLETEDTIME"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "TIMESPENTONREQ"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "OWNERID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "DEPARTMENTID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "FR_DUETIME"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "ISOVERDUE"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "IS_FR_OVERDUE"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "REQUESTERID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "CREATEDBYID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "CREATEDTIME"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "TITLE"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "DESCRIPTION"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "TEMPLATEID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "STATUSID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "PRIORITYID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "CATEGORYID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "ACCOUNTID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "SUBACCOUNTID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "CONTRACTID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "SUBCATEGORYID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "ITEMID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "LEVELID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "APPR_STATUSID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "QUEUEID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "MODEID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "PRODUCT_ID"));
        sq.addSelectColumn(new Column("Arc_WorkOrder", "ISFCR"));
        // fetch arc resolution corresponding to arc request
        String[] baseTableColumns1a = {"WORKORDERID"};
        String[] referencedTableColumns1a = {"REQUESTID"};
        // Joins the archived resolution by REQUESTID, so the detail view gets the resolution with
        // the request in one query.
        Join join1a = new Join("Arc_WorkOrder", "Arc_RequestResolution", baseTableColumns1a, referencedTableColumns1a, Join.LEFT_JOIN);
        sq.addJoin(join1a);
        sq.addSelectColumn(new Column("Arc_RequestResolution", "REQUESTID"));
        sq.addSelectColumn(new Column("Arc_RequestResolution", "TECHNICIANID"));
        sq.addSelectColumn(new Column("Arc_RequestResolution", "RESOLUTION"));
        sq.addSelectColumn(new Column("Arc_RequestResolution", "LASTUPDATEDTIME"));

        //for archive udf fields
        String[] baseTableColumns1 = {"WORKORDERID"};
        String[] referencedTableColumns1 = {"WORKORDERID"};
        Join join1 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Fields", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.addSelectColumn(new Column("Arc_WorkOrder_Fields", "*"));

        String[] baseTableColumns01 = {"MODEID"};
        String[] referencedTableColumns01 = {"MODEID"};
        Join join01 = new Join("Arc_WorkOrder", "ModeDefinition", baseTableColumns01, referencedTableColumns01, "Arc_WorkOrder", "ModeTable", Join.LEFT_JOIN);
        sq.addJoin(join01);
        sq.addSelectColumn(new Column("ModeTable", "MODEID"));
        sq.addSelectColumn(new Column("ModeTable", "MODENAME", "MODENAME"));

        String[] baseTableColumns03 = {"CATEGORYID"};
        String[] referencedTableColumns03 = {"CATEGORYID"};
        Join join03 = new Join("Arc_WorkOrder", "CategoryDefinition", baseTableColumns03, referencedTableColumns03, "Arc_WorkOrder", "CategoryTable", Join.LEFT_JOIN);
        sq.addJoin(join03);
        sq.addSelectColumn(new Column("CategoryTable", "CATEGORYID"));
        sq.addSelectColumn(new Column("CategoryTable", "CATEGORYNAME", "CATEGORYNAME"));

        String[] baseTableColumns04 = {"SUBCATEGORYID"};
        String[] referencedTableColumns04 = {"SUBCATEGORYID"};
        Join join04 = new Join("Arc_WorkOrder", "SubCategoryDefinition", baseTableColumns04, referencedTableColumns04, "Arc_WorkOrder", "SubCategoryTable", Join.LEFT_JOIN);
        sq.addJoin(join04);
        sq.addSelectColumn(new Column("SubCategoryTable", "SUBCATEGORYID"));
        sq.addSelectColumn(new Column("SubCategoryTable", "NAME", "SUBCATEGORYNAME"));

        String[] baseTableColumns05 = {"ITEMID"};
        String[] referencedTableColumns05 = {"ITEMID"};
        Join join05 = new Join("Arc_WorkOrder", "ItemDefinition", baseTableColumns05, referencedTableColumns05, "Arc_WorkOrder", "ItemTable", Join.LEFT_JOIN);
        sq.addJoin(join05);
        sq.addSelectColumn(new Column("ItemTable", "ITEMID"));
        sq.addSelectColumn(new Column("ItemTable", "NAME", "ITEMNAME"));

        String[] baseTableColumns06 = {"QUEUEID"};
        String[] referencedTableColumns06 = {"QUEUEID"};
        Join join06 = new Join("Arc_WorkOrder", "QueueDefinition", baseTableColumns06, referencedTableColumns06, "Arc_WorkOrder", "QueueTable", Join.LEFT_JOIN);
        sq.addJoin(join06);
        sq.addSelectColumn(new Column("QueueTable", "QUEUEID"));
        sq.addSelectColumn(new Column("QueueTable", "QUEUENAME", "QUEUENAME"));

        String[] baseTableColumns09 = {"LEVELID"};
        String[] referencedTableColumns09 = {"LEVELID"};
        Join join09 = new Join("Arc_WorkOrder", "LevelDefinition", baseTableColumns09, referencedTableColumns09, "Arc_WorkOrder", "LevelTable", Join.LEFT_JOIN);
        sq.addJoin(join09);
        sq.addSelectColumn(new Column("LevelTable", "LEVELID"));
        sq.addSelectColumn(new Column("LevelTable", "LEVELNAME", "LEVELNAME"));

        String[] baseTableColumns010 = {"APPR_STATUSID"};
        String[] referencedTableColumns010 = {"STATUSID"};
        Join join010 = new Join("Arc_WorkOrder", "ApprovalStatusDefinition", baseTableColumns010, referencedTableColumns010, "Arc_WorkOrder", "ApprovalTable", Join.LEFT_JOIN);
        sq.addJoin(join010);
        sq.addSelectColumn(new Column("ApprovalTable", "STATUSID"));
        sq.addSelectColumn(new Column("ApprovalTable", "STATUSNAME", "APPROVALSTATUSNAME"));

        // AaaUser is joined three times, once each for owner, requester and creator. Only the
        // aliases keep the three names apart.
        String[] baseTableColumns2 = {"OWNERID"};
        String[] referencedTableColumns2 = {"USER_ID"};
        Join join2 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns2, referencedTableColumns2, "Arc_WorkOrder", "OwnerTable", Join.LEFT_JOIN);
        sq.addJoin(join2);
        sq.addSelectColumn(new Column("OwnerTable", "USER_ID"));
        sq.addSelectColumn(new Column("OwnerTable", "FIRST_NAME", "OWNER_NAME"));

        String[] baseTableColumns3 = {"REQUESTERID"};
        String[] referencedTableColumns3 = {"USER_ID"};
        Join join3 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, "Arc_WorkOrder", "RequesterTable", Join.LEFT_JOIN);
        sq.addJoin(join3);
        sq.addSelectColumn(new Column("RequesterTable", "USER_ID"));
        sq.addSelectColumn(new Column("RequesterTable", "FIRST_NAME", "REQUESTER_NAME"));

        String[] baseTableColumns11 = {"CREATEDBYID"};
        String[] referencedTableColumns11 = {"USER_ID"};
        Join join11 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns11, referencedTableColumns11, "Arc_WorkOrder", "CreatorTable", Join.LEFT_JOIN);
        sq.addJoin(join11);
        sq.addSelectColumn(new Column("CreatorTable", "USER_ID"));
        sq.addSelectColumn(new Column("CreatorTable", "FIRST_NAME"));

        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
        sq.setCriteria(c);
        return sq;
    }

    /**
     * Returns one Properties per approver row of the stage, setting only the fields that are not
     * null. The action date is formatted for the logged-in user. Returns null when the stage has
     * no details.
     */
    public ArrayList getDetailsForApproval(Long approvalStageId, HttpServletRequest request) throws Exception {
        ArrayList detailsList = null;
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_ApprovalDetails"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_ApprovalDetails", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_ApprovalDetails", "APPROVAL_STAGEID"), approvalStageId, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        DataObject detailsDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
        if (!detailsDO.isEmpty() && detailsDO.containsTable("Arc_ApprovalDetails")) {
            Long loggedInUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            detailsList = new ArrayList();
            Iterator detailRows = detailsDO.getRows("Arc_ApprovalDetails");
            while (detailRows.hasNext()) {
                Row detailRow = (Row) detailRows.next();
                Properties detailProp = new Properties();
                String email = (String) detailRow.get("EMAIL");
                String status = (String) detailRow.get("STATUS");
                String comments = (String) detailRow.get("COMMENTS");
                Long actionDate = (Long) detailRow.get("ACTION_DATE");
                if (email != null) {
                    detailProp.setProperty("EMAIL", email);
                }
                if (status != null) {
                    detailProp.setProperty("STATUS", status);
                }
                if (comments != null) {
                    detailProp.setProperty("COMMENTS", comments);
                }
                if (actionDate != null) {
                    String actionDateStr = ServiceDeskUtil.getTimeAsString(loggedInUser, actionDate, "N/A");
                    detailProp.setProperty("ACTION_DATE", actionDateStr);
                }
                detailsList.add(detailProp);
            }
        } else {
            logger.log(Level.FINE, "Approvals List is empty");
        }
        return detailsList;
    }

    /**
     * Returns the title, message id and month-year date of one archived notification, along with
     * its recipients and attachments. TO and CC addresses are joined with "," and BCC addresses
     * with ", ". notificationID must parse as a long for the attachment lookup.
     */
    public HashMap getRequestConversationDetails(String notificationID) throws Exception {
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
        sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
        sqlImpl.addJoin(new Join("Arc_Notify_WorkOrder", "Arc_Notify_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        sqlImpl.addSelectColumn(Column.getColumn("Arc_Notify_Recipients", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"), notificationID, QueryConstants.EQUAL);
        sqlImpl.setCriteria(c);
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
        HashMap hash = new HashMap();
        if (dobj.containsTable("Arc_Notification")) {
            hash.put("TITLE", (String) dobj.getFirstValue("Arc_Notification", "NOTIFICATIONTITLE"));
            hash.put("MESSAGEID", (String) dobj.getFirstValue("Arc_Notification", "MESSAGEID"));
            Long notifyTime = (Long) dobj.getFirstValue("Arc_Notification", "NOTIFICATIONDATE");
            SimpleDateFormat nsd = new SimpleDateFormat("MMMyyyy", Locale.US);
            String nDate = nsd.format(notifyTime);
            hash.put("NOTIFICATIONDATE", nDate);
        }
        if (dobj.containsTable("Arc_Notify_Recipients")) {
            Iterator it = dobj.getRows("Arc_Notify_Recipients");
            String toAddress = null, ccAddress = null, bccAddress = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String type = (String) row.get("TO_CC_BCC");
                String mailID = (String) row.get("RECIPIENT_EMAIL");
                if (type != null && type.equals("TO")) {
                    if (toAddress != null) {
                        toAddress = toAddress + "," + mailID;
                    } else {
                        toAddress = mailID;
                    }
                } else if (type != null && type.equals("CC")) {
                    if (ccAddress != null) {
                        ccAddress = ccAddress + "," + mailID;
                    } else {
                        ccAddress = mailID;
                    }
                } else if (type != null && type.equals("BCC")) {
                    if (bccAddress != null) {
                        bccAddress = bccAddress + ", " + mailID;
                    } else {
                        bccAddress = mailID;
                    }
                }
            }
            if (toAddress != null) {
                hash.put("TOADDRESS", toAddress);
            }
            if (ccAddress != null) {
                hash.put("CCADDRESS", ccAddress);
            }
            if (bccAddress != null) {
                hash.put("BCCADDRESS", bccAddress);
            }
        }
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcNotification", new Long(notificationID));
        if (attDetails.size() > 0) {
            hash.put("CONATTDETAILS", attDetails);
        }
        return hash;
    }

    /**
     * Returns the archived history rows of one request with their diff rows joined by HISTORYID,
     * sorted on HISTORYID.
     */
    public DataObject getHistory(Long id) throws Exception {
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrderHistory"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrderHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrderHistoryDiff", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Arc_WorkOrderHistory", "HISTORYID"), false));
        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrderHistory", "WORKORDERID"), id, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);
        String[] baseColumns = {"HISTORYID"};
        String[] refColumns = {"HISTORYID"};
        Join j = new Join("Arc_WorkOrderHistory", "Arc_WorkOrderHistoryDiff", baseColumns, refColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j);

        DataObject arcHistoryDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        return arcHistoryDO;
    }

    /**
     * Returns the component name for the id, or null when no ComponentDefinition row matches.
     */
    public String getProductName(Integer productID) throws Exception {
        String productName = null;
        Column coln = new Column("ComponentDefinition", "COMPONENTID");
        DataObject proDO = DataAccess.get("ComponentDefinition", new Criteria(coln, productID, QueryConstants.EQUAL));
        if (!proDO.isEmpty() && proDO.containsTable("ComponentDefinition")) {
            Row row = proDO.getRow("ComponentDefinition");
            productName = (String) row.get("COMPONENTNAME");
        }
        return productName;
    }

    /**
     * Returns the title, attachments and comma-joined TO and CC addresses of an archived request.
     * BCC rows are ignored. woID must parse as a long for the attachment lookup.
     */
    public HashMap getRequestDetails(String woID) throws Exception {
        HashMap hash = new HashMap();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
        sqImpl.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder_Recipients", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);
        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        if (!dataObject.isEmpty() && dataObject.containsTable("Arc_WorkOrder")) {
            hash.put("TITLE", (String) dataObject.getFirstValue("Arc_WorkOrder", "TITLE"));
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcRequest", new Long(woID));
            if (attDetails.size() > 0) {
                hash.put("CONATTDETAILS", attDetails);
            }
        }
        if (!dataObject.isEmpty() && dataObject.containsTable("Arc_WorkOrder_Recipients")) {
            Iterator it = dataObject.getRows("Arc_WorkOrder_Recipients");
            String toAddress = null, ccAddress = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String type = (String) row.get("TO_CC_BCC");
                String mailID = (String) row.get("RECIPIENT_EMAIL");
                if (type != null && type.equals("TO")) {
                    if (toAddress != null) {
                        toAddress = toAddress + "," + mailID;
                    } else {
                        toAddress = mailID;
                    }
                } else if (type != null && type.equals("CC")) {
                    if (ccAddress != null) {
                        ccAddress = ccAddress + "," + mailID;
                    } else {
                        ccAddress = mailID;
                    }
                }
            }
            if (toAddress != null) {
                hash.put("TOADDRESS", toAddress);
            }
            if (ccAddress != null) {
                hash.put("CCADDRESS", ccAddress);
            }
        }
        return hash;
    }

    /**
     * Reads the rows of one table that match the criteria through DataAccess.get.
     */
    public DataObject get(String tableName, Criteria condition) throws DataAccessException, RemoteException {
        return DataAccess.get(tableName, condition);
    }

    /**
     * Returns the title, month-year creation date, attachments and comma-joined TO and CC
     * addresses of one archived conversation. Despite the parameter name, woID is matched against
     * CONVERSATIONID.
     */
    public HashMap getConversationDetails(String woID) throws Exception {
        HashMap hash = new HashMap();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Arc_Conversation"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_Conversation", "CONVERSATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_Conversation", "TITLE"));
        sqImpl.addSelectColumn(Column.getColumn("Arc_Conversation", "CREATEDTIME"));
        sqImpl.addJoin(new Join("Arc_Conversation", "Arc_Conv_Recipients", new String[]{"CONVERSATIONID"}, new String[]{"CONVERSATIONID"}, Join.LEFT_JOIN));
        sqImpl.addSelectColumn(Column.getColumn("Arc_Conv_Recipients", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), woID, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);
        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        if (!dataObject.isEmpty() && dataObject.containsTable("Arc_Conversation")) {
            hash.put("TITLE", (String) dataObject.getFirstValue("Arc_Conversation", "TITLE"));
            Long createdTime = (Long) dataObject.getFirstValue("Arc_Conversation", "CREATEDTIME");
            SimpleDateFormat csd = new SimpleDateFormat("MMMyyyy", Locale.US);
            String cDate = csd.format(createdTime);
            hash.put("CREATEDTIME", cDate);
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("ArcConversation", new Long(woID));
            if (attDetails.size() > 0) {
                hash.put("CONATTDETAILS", attDetails);
            }
        }
        if (!dataObject.isEmpty() && dataObject.containsTable("Arc_Conv_Recipients")) {
            Iterator it = dataObject.getRows("Arc_Conv_Recipients");
            String toAddress = null, ccAddress = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String type = (String) row.get("TO_CC_BCC");
                String mailID = (String) row.get("RECIPIENT_EMAIL");
                if (type != null && type.equals("TO")) {
                    if (toAddress != null) {
                        toAddress = toAddress + "," + mailID;
                    } else {
                        toAddress = mailID;
                    }
                } else if (type != null && type.equals("CC")) {
                    if (ccAddress != null) {
                        ccAddress = ccAddress + "," + mailID;
                    } else {
                        ccAddress = mailID;
                    }
                }
            }
            if (toAddress != null) {
                hash.put("TOADDRESS", toAddress);
            }
            if (ccAddress != null) {
                hash.put("CCADDRESS", ccAddress);
            }
        }
        return hash;
    }

    //***************ARCHIVED REQUEST DETAILSVIEW *******************
    /* 
     * This method is responsible for fetching the display values of the given view fields
     * from the archived workorder data object and sets them in a linked hash map
     */
    public LinkedHashMap getArcWOFieldDetails(Long woID, HttpServletRequest request, Boolean isTech, LinkedHashMap viewFields, Long loggedUserID, DataObject arc_FullDO) throws Exception {
        LinkedHashMap woDetails = new LinkedHashMap(); //  we use linked hash map because it maintins the ordering of the fields
        // Placeholder shown for unassigned lookup fields, taken from the request's resource
        // bundle.
        String defaultMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned");
        Iterator iterator;
        String aliasName = null;
        String udfValue = null;
        Long udf_longvalue = null;
        // Nothing is returned when the DataObject lacks Arc_WorkOrder. viewFields maps each field
        // key to its display label, and the result uses the label as key, in viewFields order.
        // Names come from the aliased tables of getDetailViewQuery, so arc_FullDO must be built by
        // that query.
        if (arc_FullDO.containsTable("Arc_WorkOrder")) {
            iterator = viewFields.keySet().iterator();
            while (iterator.hasNext()) {
                String fieldName = (String) iterator.next();                     // UDF_CHAR1   for eg
                String originalFName = (String) viewFields.get(fieldName);        //display name
                if (fieldName.equals("CATEGORYID")) {
                    Integer categoryID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "CATEGORYID");
                    if (categoryID != null && categoryID != 0) {
                        String categoryName = null;
                        if (arc_FullDO.containsTable("CategoryTable")) {
                            categoryName = (String) arc_FullDO.getFirstValue("CategoryTable", "CATEGORYNAME");
                        }
                        if (categoryName != null && !"".equals(categoryName)) {
                            woDetails.put(originalFName, categoryName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }
                // This field is left out of the result when there is no completion time. Most
                // other fields fall back to a placeholder instead.
                if (fieldName.equals("COMPLETEDTIME")) {
                    Long completedTime = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "COMPLETEDTIME");
                    if (completedTime != null && completedTime != 0L) {
                        String CompletedDate = ServiceDeskUtil.getTimeAsString(loggedUserID, new Long(completedTime), "N/A");
                        woDetails.put(originalFName, CompletedDate);
                    }
                }
                // The creator name comes from USERHASH when present, otherwise from
                // ServiceDeskUtil. A null creator id or a missing name gives "-".
                if (fieldName.equals("CREATEDBYID")) {
                    Long createdByID = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "CREATEDBYID");
                    String creatorName = null;
                    Hashtable userHash = (Hashtable) request.getAttribute("USERHASH");
                    if (createdByID != null) {
                        if (userHash != null && userHash.containsKey(createdByID)) {
                            creatorName = (String) userHash.get(createdByID);
                        } else {
                            creatorName = ServiceDeskUtil.getInstance().getUserName(createdByID);
                        }
                        if (creatorName != null && creatorName != "") {
                            woDetails.put(originalFName, creatorName);
                        } else {
                            woDetails.put(originalFName, "-");
                        }

                    } else {
                        woDetails.put(originalFName, "-");
                    }
                }
                if (fieldName.equals("CREATEDTIME")) {
                    Long createdTime = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "CREATEDTIME");
                    String createdDate = ServiceDeskUtil.getTimeAsString(loggedUserID, new Long(createdTime), "N/A");
                    woDetails.put(originalFName, createdDate);
                }
                if (fieldName.equals("DUEBYTIME")) {
                    // Due-by time is formatted for the logged-in user. A missing or zero value
                    // shows "-" instead of the unassigned placeholder.
                    Long dueByTime = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "DUEBYTIME");
                    if (dueByTime != null && dueByTime != 0L) {
                        String dueDate = ServiceDeskUtil.getTimeAsString(loggedUserID, new Long(dueByTime), "-");
                        woDetails.put(originalFName, dueDate);
                    } else {
                        woDetails.put(originalFName, "-");
                    }
                }
                // A queue id that is missing or zero, or a queue without a name, shows the
                // unassigned placeholder.
                if (fieldName.equals("QUEUEID")) {
                    Long queueID = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "QUEUEID");
                    if (queueID != null && queueID != 0L) {
                        String queueName = null;
                        if (arc_FullDO.containsTable("QueueTable")) {
                            queueName = (String) arc_FullDO.getFirstValue("QueueTable", "QUEUENAME");
                        }
                        if (queueName != null && queueName != "") {
                            woDetails.put(originalFName, queueName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }
                if (fieldName.equals("ITEMID")) {
                    Integer itemID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "ITEMID");
                    if (itemID != null && itemID != 0) {
                        String itemName = null;
                        if (arc_FullDO.containsTable("ItemTable")) {
                            itemName = (String) arc_FullDO.getFirstValue("ItemTable", "NAME");
                        }
                        if (itemName != null && itemName != "") {
                            woDetails.put(originalFName, itemName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }
                if (fieldName.equals("LEVELID")) {
                    Integer levelID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "LEVELID");
                    if (levelID != null && levelID != 0) {
                        String levelName = null;
                        if (arc_FullDO.containsTable("LevelTable")) {
                            levelName = (String) arc_FullDO.getFirstValue("LevelTable", "LEVELNAME");
                        }
                        if (levelName != null && levelName != "") {
                            woDetails.put(originalFName, levelName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }
                if (fieldName.equals("MODEID")) {
                    Integer modeID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "MODEID");
                    if (modeID != null && modeID != 0) {
                        String modeName = null;
                        if (arc_FullDO.containsTable("ModeTable")) {
                            modeName = (String) arc_FullDO.getFirstValue("ModeTable", "MODENAME");
                        }
                        if (modeName != null && modeName != "") {
                            woDetails.put(originalFName, modeName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }
                // Priority and status names are resolved through SDUtil by numeric id rather than
                // from a joined table.
                if (fieldName.equals("PRIORITYID")) {
                    Integer priorityID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "PRIORITYID");
                    if (priorityID != null && priorityID != 0) {
                        String priorityName = SDUtil.getPriorityName(priorityID, null);
                        if (priorityName != null && priorityName != "") {
                            woDetails.put(originalFName, priorityName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }
                // The field key is PRODUCTID, but the column read is PRODUCT_ID. The name is
                // looked up in ComponentDefinition with a separate query.
                if (fieldName.equals("PRODUCTID")) {
                    Integer productID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "PRODUCT_ID");
                    if (productID != null && productID != 0) {
                        Criteria productCrit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, QueryConstants.EQUAL);
                        String productName = (String) DBUtilities.getInstance().getResultObject("ComponentDefinition", productCrit, "COMPONENTNAME");
                        if (productName != null && productName != "") {
                            woDetails.put(originalFName, productName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }

                if (fieldName.equals("RESPONDEDTIME")) {
                    Long responedTime = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "RESPONDEDTIME");
                    if (responedTime != null && responedTime != 0L) {
                        String responsedDate = ServiceDeskUtil.getTimeAsString(loggedUserID, new Long(responedTime), "N/A");
                        woDetails.put(originalFName, responsedDate);

                    } else {
                        woDetails.put(originalFName, "-");
                    }

                }

                if (fieldName.equals("FR_DUETIME")) {
                    Long resDueByTime = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "FR_DUETIME");
                    if (resDueByTime != null && resDueByTime != 0L) {
                        String responseDueDate = ServiceDeskUtil.getTimeAsString(loggedUserID, new Long(resDueByTime), "-");
                        woDetails.put(originalFName, responseDueDate);
                    } else {
                        woDetails.put(originalFName, "-");
                    }
                }

                // A missing or zero status adds nothing, so the label is absent from the result.
                if (fieldName.equals("STATUSID")) {
                    Integer statusID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "STATUSID");
                    if (statusID != null && statusID != 0) {
                        String statusName = SDUtil.getStatusName(statusID, null);
                        if (statusName != null && statusName != "") {
                            woDetails.put(originalFName, statusName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    }
                }

                if (fieldName.equals("SUBCATEGORYID")) {
                    Integer subCategoryID = (Integer) arc_FullDO.getFirstValue("Arc_WorkOrder", "SUBCATEGORYID");
                    if (subCategoryID != null && subCategoryID != 0) {
                        String subCategoryName = null;
                        if (arc_FullDO.containsTable("SubCategoryTable")) {
                            subCategoryName = (String) arc_FullDO.getFirstValue("SubCategoryTable", "NAME");
                        }
                        if (subCategoryName != null && subCategoryName != "") {
                            woDetails.put(originalFName, subCategoryName);
                        } else {
                            woDetails.put(originalFName, defaultMessage);
                        }
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }

                // The support rep name is read from the first OwnerTable row whenever the request
                // has an owner id.
                if (fieldName.equals("OWNERID")) {
                    Long ownerID = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "OWNERID");
                    if (ownerID != null) {
                        Row ownerTableRow = arc_FullDO.getRow("OwnerTable");
                        String supportRepName = (String) ownerTableRow.get("FIRST_NAME");
                        woDetails.put(originalFName, supportRepName);
                    } else {
                        woDetails.put(originalFName, defaultMessage);
                    }
                }
                // Added only when time was logged. The millis are turned into display text by
                // WorkOrderUtil.getDisplayTime.
                if (fieldName.equals("TIMESPENTONREQ")) {
                    Long timeelapsed = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "TIMESPENTONREQ");
                    if (timeelapsed != null && timeelapsed != 0L) {
                        String timeSpentOnReq = WorkOrderUtil.getDisplayTime(timeelapsed, request);
                        woDetails.put(originalFName, timeSpentOnReq);
                    }
                }

                // UDF_DATE fields are formatted as times, UDF_LONG fields as numbers and every
                // other UDF as text. Empty values, or a DataObject without custom fields, show
                // "-".
                if (fieldName.startsWith("UDF")) {
                    if (!arc_FullDO.isEmpty() && arc_FullDO.containsTable("Arc_WorkOrder_Fields")) {

                        if (fieldName.startsWith("UDF_DATE") || fieldName.startsWith("UDF_LONG")) {
                            udf_longvalue = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder_Fields", fieldName);
                            if (udf_longvalue != null) {
                                if (fieldName.startsWith("UDF_DATE")) {
                                    String udf_date1 = ServiceDeskUtil.getTimeAsString(loggedUserID, new Long(udf_longvalue), "N/A");
                                    woDetails.put(originalFName, udf_date1);
                                } else {
                                    woDetails.put(originalFName, udf_longvalue.toString());
                                }
                            } else {
                                woDetails.put(originalFName, "-");
                            }

                        } else {
                            udfValue = (String) arc_FullDO.getFirstValue("Arc_WorkOrder_Fields", fieldName);
                            if (udfValue != null && udfValue != "") {
                                woDetails.put(originalFName, udfValue);
                            } else {
                                woDetails.put(originalFName, "-");
                            }
                        }
                    } else {
                        woDetails.put(originalFName, "-");
                    }
                }

            }

        }
        return woDetails;
    }

    /*
     * This method is responsible to retrieve all the tags related to a specific 
     * request
     * return Hashtable
     */
    public Hashtable getTagsForArcWO(String woID) throws Exception {
        // Returns tag names keyed by TAGID for the archived request. The filter is on the joined
        // Arc_WorkOrder_Tags table, so only tags linked to this request come back. woID must parse
        // as a long.
        Hashtable hash = new Hashtable();
        SelectQuery sql = new SelectQueryImpl(new Table("Tags"));
        Join tagJoin = new Join("Tags", "Arc_WorkOrder_Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, Join.LEFT_JOIN);
        Criteria cr = new Criteria(Column.getColumn("Arc_WorkOrder_Tags", "WORKORDERID"), new Long(woID), QueryConstants.EQUAL);
        sql.addSelectColumn(Column.getColumn("Arc_WorkOrder_Tags", "*"));
        sql.addSelectColumn(Column.getColumn("Tags", "*"));
        sql.addJoin(tagJoin);
        sql.setCriteria(cr);
        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        if (!dobj.isEmpty()) {
            Iterator it = dobj.getRows("Tags");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    Long tagId = (Long) row.get("TAGID");
                    String tagName = (String) row.get("TAGNAME");
                    hash.put(tagId, tagName);
                }
            }
        }
        return hash;
    }

    /**
     * Returns the follower list read from Arc_WorkOrder_CCList. On failure the trace is printed
     * and "-" is returned.
     */
    public String getCCListForArcWO(Long woID) throws Exception {
        String followersList = "-";
        try {

            followersList = ServiceDeskUtil.getInstance().getFollowersList(woID, null, null, null, "Arc_WorkOrder_CCList");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return followersList;
    }

  /*
     * retrieving task / event details of the archived workorder
     * for displaying it in the view of Arc_WorkOrder
     */

    public Hashtable getTaskListView(Long woID, String activityType, HttpServletRequest request) throws Exception {
        // Needs the ARC_FULLDO request attribute, which holds the archived request's DataObject,
        // to find its department.
        DataObject arc_FullDO = (DataObject) (request.getAttribute("ARC_FULLDO"));
        Long departmentID = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "DEPARTMENTID");
        Hashtable hashForActTask = new Hashtable();
        Hashtable hashForActEvent = new Hashtable();
        // activityType "TASK" selects tasks and "Events" selects events. The result maps the work
        // order id to the ordered activity map, or is null when the map is empty or the type is
        // neither.
        if ("TASK".equals(activityType)) {
            LinkedHashMap linkedHashMap = getActivityViewModel(woID, departmentID, "Tasks", request);
            if (!linkedHashMap.isEmpty()) {
                hashForActTask.put(new Long(woID), linkedHashMap);
                return hashForActTask;
            } else {
                return null;
            }
        } else if ("Events".equals(activityType)) {
            LinkedHashMap linkedHashMap = getActivityViewModel(woID, departmentID, "Events", request);
            if (!linkedHashMap.isEmpty()) {
                hashForActEvent.put(new Long(woID), linkedHashMap);
                return hashForActEvent;
            } else {
                return null;
            }

        }
        return null;

    }
  
  /**
   * Dispatches on "Tasks" or "Events" and returns null for any other type.
   */
  public LinkedHashMap getActivityViewModel(Long woID, Long departmentID, String activityType, HttpServletRequest request) throws Exception {
        LinkedHashMap linkedHashMap = null;
        if ("Tasks".equals(activityType)) {
            linkedHashMap = getSelectQueryForIndependentTaskView(woID, departmentID, request);
        } else if ("Events".equals(activityType)) {
            linkedHashMap = getSelectQueryForIndependentEventView(woID, departmentID, request);
        }
        return linkedHashMap;
    }
  
  /**
   * Lists archived tasks of one work order in one department, keyed by activity id in row order.
   * Each entry also needs its own lookups of the task definition, status, priority and owner name,
   * so each task costs several extra queries.
   */
  public LinkedHashMap getSelectQueryForIndependentTaskView(Long woID, Long departmentID, HttpServletRequest request) throws Exception {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("Arc_ActivityDefinition"));
        Range range = new Range(1, 0);
        sqi.setRange(range);
        //To get the task details corresponding to ACTIVITYID from Arc_TaskDefinition
        String[] joinCol3 = {"ACTIVITYID"};
        String[] joinCol4 = {"TASKID"};
        Join join2 = new Join("Arc_ActivityDefinition", "Arc_TaskDefinition", joinCol3, joinCol4, Join.LEFT_JOIN);
        sqi.addJoin(join2);
        Criteria crit = new Criteria(Column.getColumn("Arc_ActivityDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria crit1 = new Criteria(Column.getColumn("Arc_WorkOrder_Activity", "WORKORDERID"), woID, QueryConstants.EQUAL);
        crit = crit.and(crit1);
        //To get the WorkOrder details corresponding to the task from Arc_WorkOrder_Activity
        String[] joinCol1 = {"TASKID"};
        String[] joinCol2 = {"ACTIVITYID"};
        // The inner join to Arc_WorkOrder_Activity keeps only tasks linked to a work order, and
        // the criteria narrow them to this one.
        Join join1 = new Join("Arc_TaskDefinition", "Arc_WorkOrder_Activity", joinCol1, joinCol2, Join.INNER_JOIN);
        sqi.addJoin(join1);
        sqi.addSelectColumn(Column.getColumn("Arc_ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("Arc_ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("Arc_ActivityDefinition", "ASSOCIATED_KEY"));

        sqi.addSelectColumn(Column.getColumn("Arc_WorkOrder_Activity", "*"));
        sqi.setCriteria(crit);
        DataObject activityDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if (!activityDO.isEmpty()) {
            Iterator it = activityDO.getRows("Arc_ActivityDefinition");
            while (it.hasNext()) {
                Row activityDefinitionRow = (Row) it.next();
                Long actIdFromDb = (Long) activityDefinitionRow.get("ACTIVITYID");
                String title = (String) activityDefinitionRow.get("TITLE");
                Integer module = (Integer) activityDefinitionRow.get("ASSOCIATED_KEY");
                String associatedKey = "-";
                // ASSOCIATED_KEY values 1 to 4 map to localized request, contract, account and
                // requester labels. Any other value shows "-".
                if (module.equals(1)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesttemplate.request");
                } else if (module.equals(2)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.addrole.contract");
                } else if (module.equals(3)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.account");
                } else if (module.equals(4)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requester");
                }

                ActivityListViewForModules taskListViewForModules = new ActivityListViewForModules();
                Criteria critForTaskDetails = new Criteria(Column.getColumn("Arc_TaskDefinition", "TASKID"), actIdFromDb, QueryConstants.EQUAL);
                DataObject taskDO = DataAccess.get("Arc_TaskDefinition", critForTaskDetails);
                Row taskDefinitionRow = taskDO.getRow("Arc_TaskDefinition");
                Long dueByTime = (Long) taskDefinitionRow.get("DUEBYTIME");
                Long statusId = (Long) taskDefinitionRow.get("STATUSID");
                Long priorityId = (Long) taskDefinitionRow.get("PRIORITYID");
                Long ownerId = (Long) taskDefinitionRow.get("OWNERID");
                String dueDate = "-";
                if (dueByTime != null) {
                    Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                    dueDate = ServiceDeskUtil.getTimeAsString(userId, dueByTime, "-");
                }
                Criteria critForStatus = new Criteria(Column.getColumn("ActivityStatus", "STATUSID"), statusId, QueryConstants.EQUAL);
                DataObject actStatusDO = DataAccess.get("ActivityStatus", critForStatus);
                Row activityStatus = actStatusDO.getRow("ActivityStatus");
                String statusName = (String) activityStatus.get("STATUSNAME");

                Criteria critForPriority = new Criteria(Column.getColumn("ActivityPriority", "PRIORITYID"), priorityId, QueryConstants.EQUAL);
                DataObject actPriorityDO = DataAccess.get("ActivityPriority", critForPriority);
                Row activityPriority = actPriorityDO.getRow("ActivityPriority");
                String priorityName = (String) activityPriority.get("PRIORITYNAME");
                String assignedTo = null;
                Hashtable userHash = (Hashtable) request.getAttribute("USERHASH");
                if (ownerId != null) {
                    if (userHash.containsKey(ownerId)) {
                        assignedTo = (String) userHash.get(ownerId);
                    } else {
                        assignedTo = ServiceDeskUtil.getInstance().getUserName(ownerId);
                    }
                }
                taskListViewForModules.title = title;
                taskListViewForModules.associatedTo = associatedKey;
                taskListViewForModules.dueDate = dueDate;
                taskListViewForModules.status = statusName;
                taskListViewForModules.priority = priorityName;
                taskListViewForModules.assignedTo = assignedTo;
                linkedHashMap.put(actIdFromDb, taskListViewForModules);
            }
        }

        return linkedHashMap;
    }
  
  /*
     * Task definition  page Fields retrieval 
     */

    public Hashtable getArcTaskDetail(Long taskId, HttpServletRequest request, Long woID) throws Exception {
        // Returns the title, description, times, status, priority and owner name of one archived
        // task. The work order id is echoed back as text. The map stays empty when no activity row
        // matches.
        Hashtable hashForTaskDetails = new Hashtable();
        Criteria critAct = new Criteria(Column.getColumn("Arc_ActivityDefinition", "ACTIVITYID"), taskId, QueryConstants.EQUAL);
        DataObject activityDO = DataAccess.get("Arc_ActivityDefinition", critAct);
        if (!activityDO.isEmpty()) {
            Row activityDefinitionRow = activityDO.getRow("Arc_ActivityDefinition");
            String title = (String) activityDefinitionRow.get("TITLE");
            String desc = (String) activityDefinitionRow.get("DESCRIPTION");
            hashForTaskDetails.put("WORKORDERID", String.valueOf(woID));
            hashForTaskDetails.put("TITLE", title);
            hashForTaskDetails.put("DESCRIPTION", desc);
            Criteria critTaskDef = new Criteria(Column.getColumn("Arc_TaskDefinition", "TASKID"), taskId, QueryConstants.EQUAL);
            DataObject taskDO = DataAccess.get("Arc_TaskDefinition", critTaskDef);
            Row taskDefinitionRow = taskDO.getRow("Arc_TaskDefinition");
            Long ownerId = (Long) taskDefinitionRow.get("OWNERID");
            Long startTime = (Long) taskDefinitionRow.get("STARTTIME");
            // Start and due times are formatted with the task owner's id, not the logged-in user's
            // as in the list view.
            String sTime = ServiceDeskUtil.getTimeAsString(ownerId, new Long(startTime), "-");
            Long dueByTime = (Long) taskDefinitionRow.get("DUEBYTIME");
            String dueDate = null;
            if (dueByTime != null) {
                dueDate = ServiceDeskUtil.getTimeAsString(ownerId, new Long(dueByTime), "-");
            } else {
                dueDate = "-";
            }
            Long statusId = (Long) taskDefinitionRow.get("STATUSID");
            Long priorityId = (Long) taskDefinitionRow.get("PRIORITYID");
            Criteria critForStatus = new Criteria(Column.getColumn("ActivityStatus", "STATUSID"), statusId, QueryConstants.EQUAL);
            DataObject actStatusDO = DataAccess.get("ActivityStatus", critForStatus);
            Row activityStatus = actStatusDO.getRow("ActivityStatus");
            String statusName = (String) activityStatus.get("STATUSNAME");
            Criteria critForPriority = new Criteria(Column.getColumn("ActivityPriority", "PRIORITYID"), priorityId, QueryConstants.EQUAL);
            DataObject actPriorityDO = DataAccess.get("ActivityPriority", critForPriority);
            Row activityPriority = actPriorityDO.getRow("ActivityPriority");
            String priorityName = (String) activityPriority.get("PRIORITYNAME");
            hashForTaskDetails.put("STATUSNAME", statusName);
            hashForTaskDetails.put("PRIORITYNAME", priorityName);
            hashForTaskDetails.put("STARTTIME", sTime);
            hashForTaskDetails.put("ENDDATE", dueDate);

            String assignedTo = null;
            Hashtable userHash = (Hashtable) request.getAttribute("USERHASH");
            if (ownerId != null) {
                if (userHash != null && userHash.containsKey(ownerId)) {
                    assignedTo = (String) userHash.get(ownerId);
                } else {
                    assignedTo = ServiceDeskUtil.getInstance().getUserName(ownerId);
                }
            }
            hashForTaskDetails.put("OWNERNAME", assignedTo);

        }
        return hashForTaskDetails;
    }

  /*
     * Retrieving event details from Arc_EventDefinition
     * and displaying it in the view of WorkOrder
     */
  
   public LinkedHashMap getSelectQueryForIndependentEventView(Long custID, Long departmentID, HttpServletRequest request) throws Exception {
        // Lists archived events of one work order, keyed by activity id. custID is matched against
        // Arc_WorkOrder_Activity.WORKORDERID. Each entry needs separate lookups of the event
        // definition and the creator name, and the creator is shown as the assignee.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("Arc_ActivityDefinition"));
        Range range = new Range(1, 0);
        sqi.setRange(range);
        //Joining the EventId From the Arc_EventDefinition
        String[] joinCol3 = {"ACTIVITYID"};
        String[] joinCol4 = {"EVENT_ID"};
        Join join2 = new Join("Arc_ActivityDefinition", "Arc_EventDefinition", joinCol3, joinCol4, Join.LEFT_JOIN);
        sqi.addJoin(join2);
        Criteria crit = new Criteria(Column.getColumn("Arc_ActivityDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria crit1 = new Criteria(Column.getColumn("Arc_WorkOrder_Activity", "WORKORDERID"), custID, QueryConstants.EQUAL);
        crit = crit.and(crit1);
        //To get the WorkOrder details corresponding to the event from Arc_WorkOrder_Activity
        String[] joinCol1 = {"EVENT_ID"};
        String[] joinCol2 = {"ACTIVITYID"};
        // The inner join keeps only events linked to a work order through Arc_WorkOrder_Activity.
        Join join1 = new Join("Arc_EventDefinition", "Arc_WorkOrder_Activity", joinCol1, joinCol2, Join.INNER_JOIN);
        sqi.addJoin(join1);
        sqi.addSelectColumn(Column.getColumn("Arc_ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("Arc_ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("Arc_ActivityDefinition", "ASSOCIATED_KEY"));
        sqi.addSelectColumn(Column.getColumn("Arc_ActivityDefinition", "CREATEDBY"));
        sqi.addSelectColumn(Column.getColumn("Arc_WorkOrder_Activity", "*"));
        sqi.setCriteria(crit);
        DataObject activityDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if (!activityDO.isEmpty()) {
            Iterator it = activityDO.getRows("Arc_ActivityDefinition");
            while (it.hasNext()) {
                Row activityDefinitionRow = (Row) it.next();
                Long actIdFromDb = (Long) activityDefinitionRow.get("ACTIVITYID");
                String title = (String) activityDefinitionRow.get("TITLE");
                Long createdBy = (Long) activityDefinitionRow.get("CREATEDBY");
                Integer module = (Integer) activityDefinitionRow.get("ASSOCIATED_KEY");
                String associatedKey = "-";
                if (module.equals(1)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesttemplate.request");
                } else if (module.equals(2)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.addrole.contract");
                } else if (module.equals(3)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.account");
                } else if (module.equals(4)) {
                    associatedKey = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requester");
                }
                ActivityListViewForModules actListViewForModules = new ActivityListViewForModules();
                Criteria critForEventDetails = new Criteria(Column.getColumn("Arc_EventDefinition", "EVENT_ID"), actIdFromDb, QueryConstants.EQUAL);
                DataObject eventDO = DataAccess.get("Arc_EventDefinition", critForEventDetails);
                Row eventDefinitionRow = eventDO.getRow("Arc_EventDefinition");
                Long startTime = (Long) eventDefinitionRow.get("STARTTIME");
                Long endTime = (Long) eventDefinitionRow.get("ENDTIME");
                String location = (String) eventDefinitionRow.get("LOCATION");
                String startDate = "-";
                String endDate = "-";
                Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                if (startTime != null) {
                    startDate = ServiceDeskUtil.getTimeAsString(userId, startTime, "-");
                }
                if (endTime != null) {
                    endDate = ServiceDeskUtil.getTimeAsString(userId, endTime, "-");
                }
                String creator = null;
                Hashtable userHash = (Hashtable) request.getAttribute("USERHASH");
                if (createdBy != null) {
                    if (userHash.containsKey(createdBy)) {
                        creator = (String) userHash.get(createdBy);
                    } else {
                        creator = ServiceDeskUtil.getInstance().getUserName(createdBy);
                    }
                }
                actListViewForModules.title = title;
                actListViewForModules.associatedTo = associatedKey;
                actListViewForModules.startDate = startDate;
                actListViewForModules.dueDate = endDate;
                actListViewForModules.assignedTo = creator;
                actListViewForModules.location = location;
                linkedHashMap.put(actIdFromDb, actListViewForModules);
            }
        }
        return linkedHashMap;
    }
   
   /*
     * Event definition page Fields retrieval
     */

    public Hashtable getArcEventDetail(Long eventId, HttpServletRequest request, Long woID) throws Exception {
        // Returns the title, description, start and end times, location and creator name of one
        // archived event. Times are formatted with the creator's id. The map stays empty when no
        // activity row matches.
        Hashtable hashForEventDetails = new Hashtable();
        Criteria critAct = new Criteria(Column.getColumn("Arc_ActivityDefinition", "ACTIVITYID"), eventId, QueryConstants.EQUAL);
        DataObject activityDO = DataAccess.get("Arc_ActivityDefinition", critAct);
        if (!activityDO.isEmpty()) {
            Row activityDefinitionRow = activityDO.getRow("Arc_ActivityDefinition");
            String title = (String) activityDefinitionRow.get("TITLE");
            String desc = (String) activityDefinitionRow.get("DESCRIPTION");
            Long createdBy = (Long) activityDefinitionRow.get("CREATEDBY");
            hashForEventDetails.put("WORKORDERID", String.valueOf(woID));
            hashForEventDetails.put("TITLE", title);
            hashForEventDetails.put("DESCRIPTION", desc);
            Criteria critEventDef = new Criteria(Column.getColumn("Arc_EventDefinition", "EVENT_ID"), eventId, QueryConstants.EQUAL);
            DataObject eventDO = DataAccess.get("Arc_EventDefinition", critEventDef);
            Row eventDefinitionRow = eventDO.getRow("Arc_EventDefinition");
            Long startTime = (Long) eventDefinitionRow.get("STARTTIME");
            String sTime = ServiceDeskUtil.getTimeAsString(createdBy, new Long(startTime), "-");
            Long dueByTime = (Long) eventDefinitionRow.get("ENDTIME");
            String dueDate = null;
            if (dueByTime != null) {
                dueDate = ServiceDeskUtil.getTimeAsString(createdBy, new Long(dueByTime), "-");
            } else {
                dueDate = "-";
            }
            String location = (String) eventDefinitionRow.get("LOCATION");
            hashForEventDetails.put("STARTTIME", sTime);
            hashForEventDetails.put("ENDDATE", dueDate);
            hashForEventDetails.put("LOCATION", location);
            String creatorName = null;
            Hashtable userName = (Hashtable) request.getAttribute("USERHASH");
            if (createdBy != null) {
                if (userName != null && userName.containsKey(createdBy)) {
                    creatorName = (String) userName.get(createdBy);
                } else {
                    creatorName = ServiceDeskUtil.getInstance().getUserName(createdBy);
                }
            }
            hashForEventDetails.put("CREATEDBY", creatorName);

        }
        return hashForEventDetails;
    }

  /* 
     * This method is responsible to form an arraylist with the archived request ids the user
     * is permitted to view, according to the user's roles.
     * parameter : list of workorderIDs.
     */
    public ArrayList getArcRequestsForUser(ArrayList parentIDs, HttpServletRequest request) throws Exception {
        // Keeps only the archived ids the session user may view, in the input order. Without a
        // departmentRoleName session attribute, an empty list is returned.
        ArrayList newparentIDs = new ArrayList();
        if (parentIDs != null) {

            Long user_id = (Long) request.getSession().getAttribute("userID");
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            List roleName = (List) request.getSession().getAttribute("departmentRoleName");
            if (roleName != null) {
SelectQueryImpl sql = new SelectQueryImpl(new Table("Arc_WorkOrder"));
                Criteria crit = null;
                // Admin roles get the input list back unchanged, as the same list object.
                if (roleName.contains("SDAdmin") || roleName.contains("GlobalAdmin") || roleName.contains("DepartmentAdmin")) {
                    newparentIDs = parentIDs;
                } else {
                    // Sales reps see requests whose account is linked to them through
                    // Customer_Salesrep, joined under the alias custsales.
                    if (roleName.contains("SCPSalesRep")) {
                        Join join2 = new Join("Arc_WorkOrder", "Customer_Salesrep", new String[]{"ACCOUNTID"}, new String[]{"CUSTOMER_ID"}, "Arc_WorkOrder", "custsales", Join.LEFT_JOIN);
                        sql.addJoin(join2);
                        crit = new Criteria(new Column("custsales", "SALESREP_ID"), user_id, QueryConstants.EQUAL);
                    } else {
                        // Requesters see only requests they raised.
                        if (request.getSession().getAttribute("userType").equals("Requester")) {
                            Criteria criteria1 = new Criteria(new Column("Arc_WorkOrder", "REQUESTERID"), user_id, QueryConstants.EQUAL);
                            Boolean isVIP = WorkOrderUtil.getInstance().getUserStatusForContact(user_id, departmentID);
                            crit = criteria1;
                        } else {
                            // Technicians without ViewUnscopedReq see requests they own, plus,
                            // with ViewQueueReq, requests in their queues. With ViewUnscopedReq,
                            // or neither scope role, crit stays null and only the id filter below
                            // applies.
                            if (!roleName.contains("ViewUnscopedReq"))
                            {
                                Criteria crit_owner = new Criteria(new Column("Arc_WorkOrder", "OWNERID"), user_id, QueryConstants.EQUAL);
                                if (roleName.contains("ViewQueueReq")) {
                                    Criteria qTechCrit = null;
                                    Vector v = SelectQueryUtil.getInstance().getQueuesForTech(user_id, "queueid");
                                    qTechCrit = new Criteria(new Column("Arc_WorkOrder", "QUEUEID"), v.toArray(), QueryConstants.IN);
                                    if (qTechCrit != null) {
                                        crit_owner = qTechCrit.or(crit_owner);
                                    }
                                    crit = crit_owner;
                                } else if (roleName.contains("ViewScopedReq")) {
                                    crit = crit_owner;
                                }
                            }
                        }
                    }
                    // The id filter is always added, so only the given ids that exist in
                    // Arc_WorkOrder can come back.
                    if (crit != null) {
                        crit = crit.and(new Criteria(new Column("Arc_WorkOrder", "WORKORDERID"), parentIDs.toArray(), QueryConstants.IN));
                    } else {
                        crit = new Criteria(new Column("Arc_WorkOrder", "WORKORDERID"), parentIDs.toArray(), QueryConstants.IN);
                    }
                    sql.setCriteria(crit);
                    sql.addSelectColumn(new Column("Arc_WorkOrder", "WORKORDERID"));
                    DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                    ArrayList newArr = new ArrayList();
                    if (!dObject.isEmpty()) {
                        Iterator it = dObject.getRows("Arc_WorkOrder");
                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            Long woID = (Long) row.get("WORKORDERID");
                            newArr.add(woID);

                        }
                    }
                    // Walks the input list rather than the query result, so the output keeps the
                    // caller's order.
                    for (int i = 0; i < parentIDs.size(); i++) {
                        Long id = new Long(parentIDs.get(i).toString());
                        if (newArr.contains(id)) {                            
                            newparentIDs.add(id);
                        }
                    }
                }
            }
        }
        return newparentIDs;
    }

   /* 
     * This method is responsible to form a vector of hashtable with the archived request details and returns it.
     * parameter : list of workorderIDs and the index range to fetch.
     */
    public Vector getArcRequestSearchVector(ArrayList parentIDs, int startIndex, int lastIndex, HttpServletRequest request) throws Exception {

        // Builds display rows for a 1-based, inclusive window of the id list. Example: 45 ids with
        // start 41 and last 60 clip to i = 40..44, giving 5 rows. Ids without an archived row are
        // skipped.
        Vector vec = new Vector();
        int totalCount = 0;
        if (parentIDs != null) {
            totalCount = parentIDs.size();
            int lastCount = lastIndex;
            if (totalCount < lastIndex) {
                lastCount = totalCount;
            }
            for (int i = startIndex - 1; i < lastCount; i++) {
                Long woID = new Long(parentIDs.get(i).toString());
                 Hashtable reqHT1= new Hashtable();
                    DataObject woDO = getArchiveWorkOrder(woID);                
                if (!woDO.isEmpty()) {
                    String title = "", desc = "", priority = "", createdon = "", status = "", reqName = "";
                    Long reqID = null;
                    String techName = "";
                    if (woDO.containsTable("Arc_WorkOrder")) {
                        StringUtil strUtil = new StringUtil();
                        Row woRow = woDO.getFirstRow("Arc_WorkOrder");
                        Long createdTime = (Long) woRow.get("CREATEDTIME");
                        title = (String) woRow.get("TITLE");
                        desc = (String) woRow.get("DESCRIPTION");
                        // The description is passed through getTrimmedString with a limit of 150
                        // before being shown.
                        desc = strUtil.getTrimmedString(desc, 150);
                        Integer priorityID = (Integer) woRow.get("PRIORITYID");
                        Integer statusID = (Integer) woRow.get("STATUSID");
                        status = SDUtil.getStatusName(statusID, null);
                        priority = SDUtil.getPriorityName(priorityID, null);
                        priority = priority == null ? "" : priority;
                        createdon = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getLoggedInUserID(request), createdTime, "-");
                    }
                    if (woDO.containsTable("OwnerTable")) {
                        Row ownerTableRow = woDO.getRow("OwnerTable");
                        techName = (String) ownerTableRow.get("FIRST_NAME");
                    }
                    if (woDO.containsTable("RequesterTable")) {
                        Row requesterTableRow = woDO.getRow("RequesterTable");
                        reqName = (String) requesterTableRow.get("FIRST_NAME");
                        reqID = (Long) requesterTableRow.get("USER_ID");
                    }
                    // Each value is added only when it is not null, because Hashtable rejects null
                    // values.
                    reqHT1.put("requestID", woID);
                    if (title != null) {
                        reqHT1.put("title", title);
                    }
                    if (desc != null) {
                        reqHT1.put("desc", desc);
                    }
                    if (priority != null) {
                        reqHT1.put("priority", priority);
                    }
                    if (status != null) {
                        reqHT1.put("status", status);
                    }
                    if (createdon != null) {
                        reqHT1.put("createdon", createdon);
                    }
                    if (reqName != null) {
                        reqHT1.put("reqName", reqName);
                    }
                    if (reqID != null) {
                        reqHT1.put("reqID", reqID);
                    }
                    if (techName != null) {
                        reqHT1.put("techName", techName);
                    }
                    vec.add(reqHT1);
                }
            }
        }
        
        // The total is the full id count, not the window size, so the caller can page.
        request.setAttribute("arcreqTotalCount", totalCount);
        return vec;

    }

    /**
     * Returns, in input order, the ids whose current status is neither pending nor stop-clock.
     * Example: ids [10,11,12] where 11 is pending give [10,12]. Nothing is kept when the status
     * definitions lack StatusDefinition.
     */
    public Long[] checkForClosedReqs(Long[] selectedReqIDs) throws Exception
    {

        Vector closedRIDVec = new Vector(); 
        int selReqIDLen = selectedReqIDs.length;
        DataObject statusDO = ServiceDeskUtil.getInstance().getStatusDefinitionDO();
        for (int i = 0; i < selReqIDLen; i++) {
            Criteria wosCrit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), selectedReqIDs[i], QueryConstants.EQUAL);
            Integer statusID = (Integer) DBUtilities.getInstance().getResultObject("WorkOrderStates", wosCrit, "STATUSID");
            if (statusDO != null && statusDO.containsTable("StatusDefinition")) {
                Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL);
                // Both flags are unboxed to booleans, so each status needs a StatusDefinition row
                // with values in both columns.
                boolean isPending = (Boolean) statusDO.getValue("StatusDefinition", "ISPENDING", statusCrit);
                boolean isStatusStopClock = (Boolean) statusDO.getValue("StatusDefinition", "STATUSSTOPCLOCK", statusCrit);
                if (isPending || isStatusStopClock) {
                    continue;
                } else {
                    closedRIDVec.addElement(new Long(selectedReqIDs[i].longValue()));
                }
            }
        }
        // Copies the vector into an array of exactly the kept count, keeping its order.
        Long closedReqIDs[] = new Long[closedRIDVec.size()];
        Enumeration vEnum = closedRIDVec.elements();
        int i = 0;
        while (vEnum.hasMoreElements()) {
            closedReqIDs[i] = (Long) (vEnum.nextElement());
            i++;
        }

        return closedReqIDs;
    }

    /**
     * Returns the department of an archived request, read from Arc_WorkOrder.DEPARTMENTID.
     */
    public Long getDepartmentForARCWO(Long woID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        Long departmentID = (Long) DBUtilities.getInstance().getResultObject("Arc_WorkOrder", crit, "DEPARTMENTID");
        return departmentID;
    }

    /**
     * Reads the Archive/Count GlobalConfig value. It defaults to 50 when the row is missing or the
     * value is empty, and also when anything fails, including a non-numeric value, after printing
     * the trace. runWorkOrderArchive uses it as the fetch window and the exception-mode reset
     * threshold.
     */
    public int getGlobalConfigArcLoopCount() throws Exception {
        int loopCount = 50;
       try{
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Archive", QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Count", QueryConstants.EQUAL);
        DataObject dobj = DataAccess.get("GlobalConfig", c1.and(c2));
        if (!dobj.isEmpty()) {
            String count = (String) dobj.getFirstValue("GlobalConfig", "PARAMVALUE");
            if(count!=null&& ! "".equals(count))
            loopCount = Integer.parseInt(count);
        }
       }catch(Exception e){
           e.printStackTrace();
       }
        return loopCount;
    }
}
