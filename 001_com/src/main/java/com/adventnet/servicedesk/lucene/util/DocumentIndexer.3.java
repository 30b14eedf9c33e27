package com.adventnet.servicedesk.lucene.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class DocumentIndexer {

    private static Logger out = Logger.getLogger(DocumentIndexer.class.getName());
    private static IndexWriter writer;
    private static Analyzer analyzer = new StandardAnalyzer();

    /**
     * Sets the running flags, indexes pending IndexDetails rows module by module, then the queued
     * Active and Archive rows, and finally clears the flags. An exception jumps to the catch and
     * skips the reset, leaving ISLUCENETHREADSTARTS set to TRUE.
     */
    public void getIndexDetails(Hashtable indexDetails) throws Exception {

        try {

            // Mark the indexing thread as running while the pending records are processed
            indexDetails.remove("ISLUCENETHREADSTARTS");
            indexDetails.remove("LUCENETHREADSTARTSON");
            indexDetails.put("ISLUCENETHREADSTARTS", "TRUE");
            Long currentTime = new Long(System.currentTimeMillis());
            // The start time is stored as epoch milliseconds in string form.
            indexDetails.put("LUCENETHREADSTARTSON", currentTime.toString());
            updateDocIndexDetails(indexDetails, false);

            deleteOldRecords("IndexDetails");

            Table indexDetailsTb = Table.getTable("IndexDetails");
            SelectQueryImpl indexDetailsSqImpl = new SelectQueryImpl(indexDetailsTb);
            Column indexDetailsCol1 = Column.getColumn("IndexDetails", "MODULENAME");
            indexDetailsSqImpl.addSelectColumn(indexDetailsCol1);
            // The per-module count is selected but never read; only column 0, the module name, is
            // used below.
            Column indexDetailsCol2 = Column.getColumn("IndexDetails", "INDEXID").count();
            indexDetailsCol2.setColumnName("Count");
            indexDetailsSqImpl.addSelectColumn(indexDetailsCol2);
            List indexDetailsList = new ArrayList(1);
            indexDetailsList.add(indexDetailsCol1);
            GroupByClause indexDetailsGBC = new GroupByClause(indexDetailsList);
            indexDetailsSqImpl.setGroupByClause(indexDetailsGBC);

            Criteria indexDetailsDelCrit = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), 0);

            indexDetailsSqImpl.setCriteria(indexDetailsDelCrit);

            CVTableModelImpl indexDetailsModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(indexDetailsSqImpl);
            out.log(Level.INFO, " indexDetailsModel::: " + indexDetailsModel);
            if (indexDetailsModel != null) {
                int indexDetailscount = indexDetailsModel.getRowCount();
                if (indexDetailscount > 0) {
                    // Grouping by MODULENAME gives each module with at least one non-deleted row
                    // exactly once, so each module is processed once per run.
                    for (int i = 0; i < indexDetailscount; i++) {
                        String moduleName = (String) indexDetailsModel.getValueAt(i, 0);
                        out.log(Level.INFO, " moduleName " + moduleName);
                        indexDetails(moduleName);

                    }
                }
            }

            // Queued records of Active or Archive type
            deleteOldRecords("IndexDetailsQueue");
            Table indexDetailsQueueTb = Table.getTable("IndexDetailsQueue");
            SelectQueryImpl indexDetailsQueueSqImpl = new SelectQueryImpl(indexDetailsQueueTb);
            Column indexDetailsQueueCol1 = Column.getColumn("IndexDetailsQueue", "MODULENAME");
            indexDetailsQueueSqImpl.addSelectColumn(indexDetailsQueueCol1);
            Column indexDetailsQueueCol2 = Column.getColumn("IndexDetailsQueue", "INDEXID").count();
            indexDetailsQueueCol2.setColumnName("Count");
            indexDetailsQueueSqImpl.addSelectColumn(indexDetailsQueueCol2);

            Criteria indexDetailsQueueCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "TYPE"), "Active", 0);
            indexDetailsQueueCrit = indexDetailsQueueCrit.or(new Criteria(Column.getColumn("IndexDetailsQueue", "TYPE"), "Archive", 0));

            Criteria indexDetailsQueueDelCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), Boolean.valueOf(false), 0);

            // The OR is built first, so the ISDELETED filter applies to both Active and Archive
            // rows.
            indexDetailsQueueCrit = indexDetailsQueueCrit.and(indexDetailsQueueDelCrit);
            indexDetailsQueueSqImpl.setCriteria(indexDetailsQueueCrit);

            List indexDetailsQueueList = new ArrayList(1);
            indexDetailsQueueList.add(indexDetailsQueueCol1);
            GroupByClause indexDetailsQueueGBC = new GroupByClause(indexDetailsQueueList);
            indexDetailsQueueSqImpl.setGroupByClause(indexDetailsQueueGBC);

            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(indexDetailsQueueSqImpl);
            out.log(Level.INFO, " indexDetailsQueuemodel::: " + model);
            if (model != null) {
                int count = model.getRowCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        String moduleName = (String) model.getValueAt(i, 0);
                        out.log(Level.INFO, " moduleName " + moduleName);
                        indexDetailsQueue(moduleName);
                    }
                }
            }


            indexDetails.remove("ISLUCENETHREADSTARTS");
            indexDetails.remove("LUCENETHREADSTARTSON");
            indexDetails.put("ISLUCENETHREADSTARTS", "FALSE");
            // An empty start time goes with the FALSE flag to mark that no run is in progress.
            indexDetails.put("LUCENETHREADSTARTSON", "");
            updateDocIndexDetails(indexDetails, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void indexDetails(String moduleName) throws Exception {
        try {
            //For Delete
            SelectQuery delSql = new SelectQueryImpl(Table.getTable("IndexDetails"));
            delSql.addSelectColumn(Column.getColumn("IndexDetails", "*"));
            Criteria delCrit1 = new Criteria(Column.getColumn("IndexDetails", "MODULENAME"), moduleName, 0);
            Criteria delCrit2 = new Criteria(Column.getColumn("IndexDetails", "ACTION"), "Delete", 0);
            Criteria delCrit3 = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), 0);
            delCrit1 = (delCrit1.and(delCrit2)).and(delCrit3);
            delSql.setCriteria(delCrit1);
            Range delRange = new Range(0, 1000);
            delSql.setRange(delRange);
            DataObject delDocDO = DataAccess.get(delSql);
            // Each pass reads from offset 0 again, so the loop ends only once the rows just
            // handled stop matching the Delete criteria; a row that keeps matching is read on
            // every pass.
            while (delDocDO != null && !delDocDO.isEmpty()) {

                // These arrays are sized to this batch's row count, at most 1000, and are filled
                // in iterator order.
                Long[] delPrimaryIds = new Long[delDocDO.size("IndexDetails")];
                Long[] delDeptIds = new Long[delDocDO.size("IndexDetails")];
                String[] delTableNames = new String[delDocDO.size("IndexDetails")];
                Iterator delIt = delDocDO.getRows("IndexDetails");
                int i = 0;
                while (delIt.hasNext()) {
                    Row r1 = (Row) delIt.next();
                    delPrimaryIds[i] = (Long) r1.get("PRIMARYID");
                    delDeptIds[i] = (Long) r1.get("DEPARTMENTID");
                    delTableNames[i] = (String) r1.get("TABLENAME");
                    i++;
                }
                deleteDocsFromIndex(moduleName, "Delete", delPrimaryIds, delDeptIds, delTableNames, "IndexDetailsTable");
                // The range is reset rather than advanced because handled rows are expected to
                // drop out of the result, moving the next batch of up to 1000 to the front.
                delRange = new Range(0, 1000);
                delSql.setRange(delRange);
                delDocDO = DataAccess.get(delSql);
            }//End of while
            // This check always passes once the loop exits normally, because the loop stops only
            // on a null or empty result.
            if (delDocDO == null || delDocDO.isEmpty()) {

                out.log(Level.INFO, "Deleted {0}s index details has been deleted", moduleName);
            }

            //For Update
            SelectQuery updateSql = new SelectQueryImpl(Table.getTable("IndexDetails"));
            updateSql.addSelectColumn(Column.getColumn("IndexDetails", "*"));
            Criteria upCrit1 = new Criteria(Column.getColumn("IndexDetails", "MODULENAME"), moduleName, 0);
            Criteria upCrit2 = new Criteria(Column.getColumn("IndexDetails", "ACTION"), "Update", 0);
            Criteria upCrit3 = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), 0);
            upCrit1 = (upCrit1.and(upCrit2)).and(upCrit3);
            updateSql.setCriteria(upCrit1);
            Range updateRange = new Range(0, 1000);
            updateSql.setRange(updateRange);
            DataObject upDocDO = DataAccess.get(updateSql);
            while ((upDocDO != null) && (!upDocDO.isEmpty())) {

                Long[] upPrimaryIds = new Long[upDocDO.size("IndexDetails")];
                Long[] upDeptIds = new Long[upDocDO.size("IndexDetails")];
                String[] upTableNames = new String[upDocDO.size("IndexDetails")];
                Iterator upIt = upDocDO.getRows("IndexDetails");
                int j = 0;
                while (upIt.hasNext()) {
                    Row r2 = (Row) upIt.next();
                    upPrimaryIds[j] = (Long) r2.get("PRIMARYID");
                    upDeptIds[j] = (Long) r2.get("DEPARTMENTID");
                    upTableNames[j] = (String) r2.get("TABLENAME");
                    j++;
                }
                deleteDocsFromIndex(moduleName, "Update", upPrimaryIds, upDeptIds, upTableNames, "IndexDetailsTable");
                updateRange = new Range(0, 1000);
                updateSql.setRange(updateRange);
                upDocDO = DataAccess.get(updateSql);
            }//End of while
            if (upDocDO == null || upDocDO.isEmpty()) {

                out.log(Level.INFO, "update {0}s details has been indexed successfully", moduleName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adding runs in its own try, so a failure while deleting or updating still lets new
        // documents be indexed.
        try {
            //For adding new documents
            SelectQuery addSql = new SelectQueryImpl(Table.getTable("IndexDetails"));
            addSql.addSelectColumn(Column.getColumn("IndexDetails", "*"));
            Criteria addCrit1 = new Criteria(Column.getColumn("IndexDetails", "MODULENAME"), moduleName, 0);
            Criteria addCrit2 = new Criteria(Column.getColumn("IndexDetails", "ACTION"), "Add", 0);
            Criteria addCrit3 = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), 0);
            addCrit1 = (addCrit1.and(addCrit2)).and(addCrit3);
            addSql.setCriteria(addCrit1);
            Range addRange = new Range(0, 1000);
            addSql.setRange(addRange);
            DataObject IndexDO = DataAccess.get(addSql);
            // As with Delete and Update, progress depends on handled rows leaving the result; here
            // that happens through the deleteIndexDetails call for each row.
            while ((IndexDO != null) && (!IndexDO.isEmpty())) {
                try {
                    Iterator it = IndexDO.getRows("IndexDetails");
                    // Make sure the index files exist before opening a writer on them
                    Directory dir = checkAndCreateIndexFile(moduleName, "Active", false);
                    out.log(Level.INFO, "File is " + dir);
                    // A leftover write.lock is cleared so the writer below can open on this
                    // directory. Rows from IndexDetails always go to the Active index.
                    if (dir.fileExists("write.lock")) {
                        dir.clearLock("write.lock");
                    }
                    // Passing false opens the existing index for appending instead of recreating
                    // it. One writer is opened per batch of up to 1000 rows and is held in the
                    // static field, which the finally block closes even when a row fails.
                    writer = new IndexWriter(dir, analyzer, false);
                    while (it.hasNext()) {
                        Row rc = (Row) it.next();
                        Long primaryId = (Long) rc.get("PRIMARYID");
                        Long departmentID = (Long) rc.get("DEPARTMENTID");
                        String tableName = (String) rc.get("TABLENAME");
                        if ("Request".equals(moduleName)) {
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Solution".equals(moduleName)) {
                            addSolutionDocumentToIndex(primaryId, departmentID, tableName, false);
                        } else if ("Contact".equals(moduleName)) {
                            addContactDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Account".equals(moduleName)) {
                            addAccountDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Contract".equals(moduleName)) {
                            addContractDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Product".equals(moduleName)) {
                            // Product ids are converted to Integer through their string form. A
                            // PRIMARYID outside the int range throws NumberFormatException, which
                            // ends this batch at the catch below.
                            addProductDocumentToIndex(new Integer(primaryId.toString()), departmentID, tableName);
                        }
                        // The queue row is removed only after its document is added. If an add
                        // throws, this row and the rest of the batch stay queued and are read
                        // again on the next pass. Modules not matched above still have their rows
                        // removed without being indexed.
                        ServiceDeskUtil.getInstance().deleteIndexDetails(moduleName, tableName, primaryId, "Add", departmentID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeIndex();
                }
                addRange = new Range(0, 1000);
                addSql.setRange(addRange);
                IndexDO = DataAccess.get(addSql);
            }//End of while
            if (IndexDO == null || IndexDO.isEmpty()) {

                out.log(Level.INFO, "New {0}s details has been indexed successfully", moduleName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
