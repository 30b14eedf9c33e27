package com.adventnet.servicedesk.lucene.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Maintains the file-based Lucene indexes under user.dir/../index by draining IndexDetailsQueue
 * rows in three passes per module: Delete, then Update, then Add. The writer is static, so every
 * instance shares it, and each batch opens it and closes it again.
 */
public class DocumentIndexer {

    private static Logger out = Logger.getLogger(DocumentIndexer.class.getName());
   
    private static IndexWriter writer;
    private static Analyzer analyzer = new StandardAnalyzer();

    /**
     * The Delete and Update passes share one try block, so an exception in the Delete pass skips
     * Update. The Add pass has its own try and still runs.
     */
    public void indexDetailsQueue(String moduleName) throws Exception {
      
        
            // DELETE Code   
        
        try {
            SelectQuery delSql = new SelectQueryImpl(Table.getTable("IndexDetailsQueue"));
            delSql.addSelectColumn(Column.getColumn("IndexDetailsQueue", "*"));
            Criteria delCrit1 = new Criteria(Column.getColumn("IndexDetailsQueue", "MODULENAME"), moduleName, 0);
            Criteria delCrit2 = new Criteria(Column.getColumn("IndexDetailsQueue", "ACTION"), "Delete", 0);
            Criteria delCrit3 = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), false, 0);
            delCrit1 = delCrit1.and(delCrit2).and(delCrit3);
            delSql.setCriteria(delCrit1);
            // Every pass re-reads the first 1000 matching rows. It moves on only because the rows
            // just handled are removed from the queue, here through deleteDocsFromIndex.
            Range delRange = new Range(0, 1000);
            delSql.setRange(delRange);
            DataObject delDocDO = DataAccess.get(delSql);
            while (delDocDO != null && !delDocDO.isEmpty()) {
                // All three arrays are index-aligned. Element i of each describes the same queue
                // row, and there are at most 1000 rows.
                Long[] delPrimaryIds = new Long[delDocDO.size("IndexDetailsQueue")];
                Long[] delDeptIds = new Long[delDocDO.size("IndexDetailsQueue")];
                String[] delTableNames = new String[delDocDO.size("IndexDetailsQueue")];
                Iterator delIt = delDocDO.getRows("IndexDetailsQueue");
                int i = 0;
                while (delIt.hasNext()) {
                    Row r1 = (Row) delIt.next();
                    delPrimaryIds[i] = (Long) r1.get("PRIMARYID");
                    delDeptIds[i] = (Long) r1.get("DEPARTMENTID");
                    delTableNames[i] = (String) r1.get("TABLENAME");
                    i++;
                }
                deleteDocsFromIndex(moduleName, "Delete", delPrimaryIds, delDeptIds, delTableNames, "IndexDetailsQueueTable");
                delRange = new Range(0, 1000);
                delSql.setRange(delRange);
                delDocDO = DataAccess.get(delSql);
            }
            if (delDocDO == null || delDocDO.isEmpty()) {
                out.log(Level.INFO, "Deleted {0}s index details has been deleted", moduleName);
            }


            //UPDATE Code  
            SelectQuery updateSql = new SelectQueryImpl(Table.getTable("IndexDetailsQueue"));
            updateSql.addSelectColumn(Column.getColumn("IndexDetailsQueue", "*"));
            Criteria modCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "MODULENAME"), moduleName, 0);
            Criteria acCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "ACTION"), "Update", 0);
            Criteria delCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), false, 0);
            modCrit = modCrit.and(acCrit).and(delCrit);
            updateSql.setCriteria(modCrit);
            Range updateRange = new Range(0, 1000);
            updateSql.setRange(updateRange);
            DataObject IndexDO = DataAccess.get(updateSql);
            while (IndexDO != null && !IndexDO.isEmpty()) {
                Long[] upPrimaryIds = new Long[IndexDO.size("IndexDetailsQueue")];
                Long[] upDeptIds = new Long[IndexDO.size("IndexDetailsQueue")];
                String[] upTableNames = new String[IndexDO.size("IndexDetailsQueue")];
                Iterator upIt = IndexDO.getRows("IndexDetailsQueue");
                int j = 0;
                while (upIt.hasNext()) {
                    Row r2 = (Row) upIt.next();
                    upPrimaryIds[j] = (Long) r2.get("PRIMARYID");
                    upDeptIds[j] = (Long) r2.get("DEPARTMENTID");
                    upTableNames[j] = (String) r2.get("TABLENAME");
                    j++;
                }
                // Old documents are removed first, so re-adding the row below leaves one copy in
                // the index. The Update queue rows are removed there as well, because this pass
                // never removes them itself.
                deleteDocsFromIndex(moduleName, "Update", upPrimaryIds, upDeptIds, upTableNames, "IndexDetailsQueueTable");
                try {
                    Iterator it = IndexDO.getRows("IndexDetailsQueue");
                    // This call can create the index and reassign and close the static writer. It
                    // must therefore come before the writer is opened below.
                    Directory dir = checkAndCreateIndexFile(moduleName, "Active", false);
                    out.log(Level.INFO, "File is "+dir);
                    // A leftover lock would make the IndexWriter constructor fail. Passing
                    // create=false appends to the index that checkAndCreateIndexFile guarantees
                    // exists.
                    if (dir.fileExists("write.lock")) {
                        dir.clearLock("write.lock");
                    }
                    writer = new IndexWriter(dir, analyzer, false);
                    Row rc = null;
                    Long primaryId = null;
                    Long departmentID = null;
                    String tableName = null;
                    while (it.hasNext()) {
                        rc = (Row) it.next();
                        primaryId = (Long) rc.get("PRIMARYID");
                        departmentID = (Long) rc.get("DEPARTMENTID");
                        tableName = (String) rc.get("TABLENAME");
                        if ("Request".equals(moduleName)) {
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if("Contact".equals(moduleName)) {
                            addContactDocumentToIndex(primaryId, departmentID, tableName);
                        } else if("Account".equals(moduleName)) {
                            addAccountDocumentToIndex(primaryId, departmentID, tableName);
                        } else if("Contract".equals(moduleName)) {
                            addContractDocumentToIndex(primaryId, departmentID, tableName); 
                        } else if("Product".equals(moduleName)) {
                            // The id is narrowed to int through its string form. A value above
                            // Integer.MAX_VALUE, such as 3000000000, throws NumberFormatException
                            // and ends the batch.
                            addProductDocumentToIndex((new Integer(primaryId.toString())), departmentID, tableName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeIndex();
                }
                updateRange = new Range(0, 1000);
                updateSql.setRange(updateRange);
                IndexDO = DataAccess.get(updateSql);
            }
            if (IndexDO == null || IndexDO.isEmpty()) {
                out.log(Level.INFO, "update {0}s details has been indexed successfully", moduleName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            
    //ADD CODE
            SelectQuery addSql = new SelectQueryImpl(Table.getTable("IndexDetailsQueue"));
            addSql.addSelectColumn(Column.getColumn("IndexDetailsQueue", "*"));
            Criteria addCrit1 = new Criteria(Column.getColumn("IndexDetailsQueue", "MODULENAME"), moduleName, 0);
            Criteria addCrit2 = new Criteria(Column.getColumn("IndexDetailsQueue", "ACTION"), "Add", 0);
            Criteria addCrit3 = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), false, 0);
            addCrit1 = addCrit1.and(addCrit2).and(addCrit3);
            addSql.setCriteria(addCrit1);
            Range addRange = new Range(0, 1000);
            addSql.setRange(addRange);
            DataObject IndexDO = DataAccess.get(addSql);
            while (IndexDO != null && !IndexDO.isEmpty()) {
                try {
                    Iterator it = IndexDO.getRows("IndexDetailsQueue");
                    // For modules other than Request and Archive_Request the type argument does
                    // not affect the path, so Active and Archive share index/<module>.
                    // Archive_Request writes into Request/Archive/<current year>.
                    Directory dir = checkAndCreateIndexFile(moduleName, "Archive", false);
                    out.log(Level.INFO, "File is "+dir);
                    if (dir.fileExists("write.lock")) {
                        dir.clearLock("write.lock");
                    }
                    writer = new IndexWriter(dir, analyzer, false);
                    Row rc = null;
                    Long primaryId = null;
                    Long departmentID = null;
                    String tableName = null;
                    while (it.hasNext()) {
                        rc = (Row) it.next();
                        primaryId = (Long) rc.get("PRIMARYID");
                        departmentID = (Long) rc.get("DEPARTMENTID");
                        tableName = (String) rc.get("TABLENAME");
                        if ("Request".equals(moduleName)) {
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Archive_Request".equals(moduleName)) {
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Solution".equals(moduleName)) {
                            addSolutionDocumentToIndex(primaryId, departmentID, tableName, false);
                        }else if ("Contact".equals(moduleName)) {
                            addContactDocumentToIndex(primaryId, departmentID, tableName);
                        }else if ("Account".equals(moduleName)) {
                            addAccountDocumentToIndex(primaryId, departmentID, tableName); 
                        }else if ("Contract".equals(moduleName)) {
                            addContractDocumentToIndex(primaryId, departmentID, tableName);
                        }else if ("Product".equals(moduleName)) {
                            addProductDocumentToIndex((new Integer(primaryId.toString())), departmentID, tableName);
                        }                        
                        // Each row leaves the queue only after its document was added. If an add
                        // throws, the rest of the batch stays queued and is fetched again on the
                        // next loop.
                        ServiceDeskUtil.getInstance().deleteIndexDetailsQueue(moduleName, tableName, primaryId, "Add", departmentID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeIndex();
                }
                addRange = new Range(0, 1000);
                addSql.setRange(addRange);
                IndexDO = DataAccess.get(addSql);
            }
            if (IndexDO == null || IndexDO.isEmpty()) {
                out.log(Level.INFO, "New {0}s details has been indexed successfully", moduleName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeIndex() throws Exception {
        // Passing false to both calls means Lucene does not wait for merges to finish.
        writer.optimize(false);
        writer.close(false);
    }

    /**
     * Clears bookkeeping without touching any index. checkTable chooses the queue table or the
     * IndexDetails table. A null primaryIds array does nothing.
     */
    private void deleteAllIndexDetails(String moduleName, String action, Long[] primaryIds, Long[] departmentIds, String[] tableNames, String checkTable) throws Exception {
        if (primaryIds != null) {
            int size = primaryIds.length;
            for (int i = 0; i < size; i++) {
                if ("IndexDetailsQueueTable".equals(checkTable)) {
                    ServiceDeskUtil.getInstance().deleteIndexDetailsQueue(moduleName, tableNames[i], primaryIds[i], action, departmentIds[i]);
                } else {
                    ServiceDeskUtil.getInstance().deleteIndexDetails(moduleName, tableNames[i], primaryIds[i], action, departmentIds[i]);
                }
            }
        }
    }
    /**
     * Request indexes are split into one subdirectory per year under Request/Active, so a delete
     * searches every year. All other modules use the single directory from
     * checkAndCreateIndexFile.
     */
    public void deleteDocsFromIndex(String moduleName, String action, Long[] primaryIds, Long[] departmentIds, String[] tableNames, String checkTable) throws Exception {
        try {
            if ("Request".equals(moduleName)) {
                int count = 0;
                String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index";
                File file = new File(index_file + File.separator + moduleName + File.separator + "Active");
                // list() returns null when the directory is missing or is not a directory. An
                // empty directory gives count 0, and then no queue rows are touched.
                String[] years = file.list();
                if (years != null) {
                    count = years.length;
                    if (count > 0) {
                        for (int j = 0; j < count; j++) {
                            String childDirName = years[j];
                            Directory dir = checkAndCreateIndexFileForRequest(moduleName, childDirName, "Active", false);
                            openDocsDir(dir, moduleName, action, primaryIds, departmentIds, tableNames, checkTable);
                        }
                    }
                } else {
                    // With no Request index directory there is nothing to delete, so Delete
                    // entries are cleared directly. Update entries stay queued.
                    if ("Delete".equals(action)) {
                        deleteAllIndexDetails(moduleName, action, primaryIds, departmentIds, tableNames, checkTable);
                    }
                }
            } else {
                Directory dir = checkAndCreateIndexFile(moduleName, "Active", false);
                openDocsDir(dir, moduleName, action, primaryIds, departmentIds, tableNames, checkTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openDocsDir(Directory dir, String moduleName, String action, Long[] primaryIds, Long[] departmentIds, String[] tableNames, String checkTable) throws Exception {
        boolean success = false;
        IndexSearcher searcher = null;
        String queryStr = null;
        IndexReader reader = null;
        try {
            if (dir.fileExists("write.lock")) {
                dir.clearLock("write.lock");
            }
            searcher = new IndexSearcher(dir);
            // Deletions go through this separate reader and are written when it closes in the
            // finally block. Hit ids from the searcher are used as reader document numbers.
            reader = IndexReader.open(dir);
            Query query = null;
            QueryParser parser = new QueryParser("primaryid", analyzer);
            String id = null;
            String deptId = null;
            String tableName = null;
            int size = primaryIds.length;
            for (int i = 0; i < size; i++) {               
                id = primaryIds[i].toString();
                deptId = departmentIds[i].toString();
                tableName = tableNames[i].toString();
                if ("IndexDetailsQueueTable".equals(checkTable)) {
                    // The queue table name is mapped before searching. The bookkeeping calls below
                    // still pass the unmapped tableNames[i].
                    tableName = getTableNameForActiveIndex(tableName);
                }
                queryStr = null;
                // WorkOrder, Notification, Notes and Conversation documents are matched on the
                // primaryid field, and all others on id. Example: dept 3, id 42, table Contact
                // gives "departmentid:3 AND id:42 AND table:Contact".
                if (!"WorkOrder".equals(tableName) && !"Notification".equals(tableName) && !"Notes".equals(tableName) && !"Conversation".equals(tableName)) {
                    queryStr = "departmentid:" + deptId + " AND id:" + id + " AND table:" + tableName;
                } else {
                    queryStr = "departmentid:" + deptId + " AND primaryid:" + id + " AND table:" + tableName;
                }
                query = parser.parse(queryStr);
                Hits hits = searcher.search(query);
                // Zero hits still count as success, so an entry with no indexed document is
                // cleared rather than retried.
                if (hits.length() == 0) {
                    success = true;
                }
                Iterator hitIterator = hits.iterator();
                Hit hit = null;
                int docId = -1;
                while (hitIterator.hasNext()) {
                    hit = (Hit) hitIterator.next();
                    docId = hit.getId();
                    reader.deleteDocument(docId);
                    success = true;
                }
                // The IndexDetails table is deleted from or updated by action. The queue table
                // always has its row removed.
                if (success && "IndexDetailsTable".equals(checkTable)) {
                    if ("Delete".equals(action)) {
                        ServiceDeskUtil.getInstance().deleteIndexDetails(moduleName, tableNames[i], primaryIds[i], "Delete",departmentIds[i]);
                    } else if ("Update".equals(action)) {
                        ServiceDeskUtil.getInstance().updateIndexDetails(moduleName, tableNames[i], primaryIds[i], "Update",departmentIds[i]);
                    }
                } else if (success && "IndexDetailsQueueTable".equals(checkTable)) {
                    ServiceDeskUtil.getInstance().deleteIndexDetailsQueue(moduleName, tableNames[i], primaryIds[i], action,departmentIds[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.close();
            searcher.close();
        }
    }
    private Directory checkAndCreateIndexFileForRequest(String module, String childDirName, String type, boolean isMig) throws Exception {
        String index_file = null;
        if (isMig) {
            index_file = System.getProperty("user.dir") + File.separator + "index";
        } else {
            index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index";
        }
        // Path is <index root>/<module>/<type>/<childDirName>. isMig selects user.dir/index
        // instead of user.dir/../index.
        File file = new File(index_file + File.separator + module + File.separator + type + File.separator + childDirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        Directory dir = FSDirectory.getDirectory(file, false);
        boolean indexExists = IndexReader.indexExists(file);
        if (!indexExists) {
            dir = FSDirectory.getDirectory(file, false);
            writer = new IndexWriter(dir, analyzer, true);
            Document doc = new Document();
            // A fresh index gets one placeholder document so that later opens with create=false
            // and IndexReader.open succeed. Index.NO keeps it out of search results.
            Field field = new Field("fs.indexstore", "a", Field.Store.YES, Field.Index.NO);
            doc.add(field);
            writer.addDocument(doc);
            closeIndex();
        }
        return dir;
    }
    /**
     * Same layout as checkAndCreateIndexFileForRequest, but Request and Archive_Request use the
     * current calendar year as the subdirectory.
     */
    private Directory checkAndCreateIndexFile(String module, String type, boolean isMig) throws Exception {
        String index_file = null;
        if (isMig) {
            index_file = System.getProperty("user.dir") + File.separator + "index";
        } else {
            index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index";
        }
        File file = null;
        if ("Request".equals(module)) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            file = new File(index_file + File.separator + module + File.separator + type + File.separator + year);
        }else if ("Archive_Request".equals(module)) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            file = new File(index_file + File.separator + "Request" + File.separator + type + File.separator + year);
        } else {
            file = new File(index_file + File.separator + module);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        Directory dir = FSDirectory.getDirectory(file, false);
        boolean indexExists = IndexReader.indexExists(file);
        if (!indexExists) {
            dir = FSDirectory.getDirectory(file, false);
            writer = new IndexWriter(dir, analyzer, true);
            Document doc = new Document();
            Field field = new Field("fs.indexstore", "a", Field.Store.YES, Field.Index.NO);
            doc.add(field);
            writer.addDocument(doc);
            closeIndex();
        }
        return dir;
    }
   

    private void addRequestDocumentToIndex(Long primaryId, Long departmentID, String tableName) throws Exception {
          
           
        // Live tables and Arc_ tables are checked in two separate chains. A name that matches
        // neither adds nothing.
        if ("WorkOrder".equals(tableName)) {
            DataObject woDetails = getWorkOrderDetails(null, null, null, null, primaryId);
            addRequestsToIndex(woDetails, false);
        } else if ("Conversation".equals(tableName)) {
            // Conversations are indexed only when the global setting ConversationIndex/Enabled is
            // exactly "true". A missing value skips them.
            if ("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
                DataObject conversationDobj = getConversationDetails(null, null, null, null, primaryId);
                addConversationToIndex(conversationDobj, false);
            }
        } else if ("Notes".equals(tableName)) {
            DataObject notesDobj = getNotesDetails(null, null, null, null, primaryId);
            addNotesToIndex(notesDobj);
        }
        if ("Arc_WorkOrder".equals(tableName)) {
            DataObject woDetails = getArchWODetails(null, null, null, null, primaryId);
            addArchRequestsToIndex(woDetails, false);
        } else if ("Arc_Conversation".equals(tableName)) {
            if ("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
                DataObject convDetails = getArchConversationDetails(null, null, null, null, primaryId);
                addArchConversationToIndex(convDetails, false);
            }
        } else if ("Arc_WorkOrder_Notes".equals(tableName)) {
            DataObject notesDobj = getArchNotesDetails(null, null, null, null, primaryId);
            addArchNotesToIndex(notesDobj);
        }
    }


   
    
}
