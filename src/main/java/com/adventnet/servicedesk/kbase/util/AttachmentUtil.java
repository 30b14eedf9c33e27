/*
 * Keeps each module's file attachments on disk and in the SDeskAttachment table, linked to their
 * record through the module's link table from LINKS. addAttachments moves uploads from the user's
 * upload folder into a per-record folder and writes one attachment row plus one link row per file.
 * getAttachmentDO and getAttachments read them back, and deleteAttachments removes the file, its
 * links and its row. ATTACHMENTPATH is stored with a leading "..", and resolve turns it into a
 * real folder on every read, so changing the attachment root needs no row updates; the background
 * mover then shifts old files and drops rows whose file is gone.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Attachments of every module. An upload waits in bin/Attachments/&lt;module&gt;/&lt;userID&gt;;
 * addAttachments moves it to &lt;attachment path&gt;/fileAttachments/&lt;module&gt;/&lt;MMMyyyy&gt;/&lt;id&gt;,
 * records it in SDeskAttachment (ATTACHMENTPATH keeps ".." for the attachment path) and links it
 * to its record through the module's link table.
 */
public class AttachmentUtil {

    private static final Logger logger = Logger.getLogger(AttachmentUtil.class.getName());

    /**
     * Created on the first getInstance call; the class keeps no per-instance state, so every
     * caller shares this one object.
     */
    private static AttachmentUtil instance = null;

    /** Module to {link table, id column}. */
    private static final Map<String, String[]> LINKS = new HashMap<String, String[]>();

    static {
        // Two pairs of modules share a link table: Request and SRequest use WorkOrderAttachment,
        // and Notifications and ArcNotification use Notify_Attachments.
        LINKS.put("Request", new String[]{"WorkOrderAttachment", "WORKORDERID"});
        LINKS.put("Conversation", new String[]{"ConversationAttachment", "CONVERSATIONID"});
        LINKS.put("Solutions", new String[]{"SolutionsAttachment", "SOLUTIONID"});
        LINKS.put("ServiceContract", new String[]{"ServiceCTR_Attachment", "CONTRACTINFOID"});
        LINKS.put("Customer", new String[]{"CustomerAttachment", "CUSTOMERID"});
        LINKS.put("Notifications", new String[]{"Notify_Attachments", "NOTIFICATIONID"});
        LINKS.put("Product", new String[]{"ProductAttachment", "PRODUCTID"});
        LINKS.put("ArcNotification", new String[]{"Notify_Attachments", "NOTIFICATIONID"});
        LINKS.put("SRequest", new String[]{"WorkOrderAttachment", "WORKORDERID"});
    }

    public static synchronized AttachmentUtil getInstance() {
        if (instance == null) {
            instance = new AttachmentUtil();
        }
        return instance;
    }

    private static String[] link(String module) {
        String[] link = LINKS.get(module);
        // addAttachments fails here before touching disk or database, while getAttachmentDO checks
        // LINKS itself and returns an empty result instead.
        if (link == null) {
            throw new IllegalArgumentException("No attachments for module " + module);
        }
        return link;
    }

    /** The folder that ".." in ATTACHMENTPATH stands for. */
    private static File resolve(String storedPath) {
        String root = ServiceDeskUtil.getInstance().getAttachmentPath();
        // Every ".." in the stored path is replaced, so "../fileAttachments/Request/<MMMyyyy>/42"
        // under root "/data" becomes "/data/fileAttachments/Request/<MMMyyyy>/42".
        File file = new File(storedPath.replace("..", root));
        // A file not yet moved from the server folder is still found there until
        // moveAttachsToDesiredPath shifts it.
        if (!file.exists() && System.getProperty("server.dir") != null) {
            File old = new File(storedPath.replace("..", System.getProperty("server.dir")));
            if (old.exists()) {
                return old;
            }
        }
        return file;
    }

    /**
     * Records the uploaded files ("##scp##" separated names and sizes) against the record. A file
     * still in the user's upload folder is moved into the record's folder first.
     */
    public void addAttachments(String attachments, String attSize, String module, Long userID, Long moduleID, long createdTime) throws Exception {
        addAttachments(attachments, attSize, module, userID, moduleID, Long.valueOf(createdTime), null, null);
    }

    public void addAttachments(String attachments, String attSize, String module, Long userID, Long moduleID, Long createdTime) throws Exception {
        // A null createdTime throws NullPointerException when it is unboxed for the long
        // parameter.
        addAttachments(attachments, attSize, module, userID, moduleID, createdTime, null, null);
    }

    public void addAttachments(String attachments, String attSize, String module, Long userID, Long moduleID, long createdTime, Object unused, String source) throws Exception {
        // Null or blank input returns before the module is checked, so even an unknown module
        // passes silently here.
        if (attachments == null || attachments.trim().length() == 0) {
            return;
        }
        String[] link = link(module);
        // Names and sizes are paired by position, so the size list must follow the same order as
        // the names.
        String[] names = attachments.split("##scp##");
        String[] sizes = attSize == null ? new String[0] : attSize.split("##scp##");
        // Locale.US keeps the month abbreviation in the folder name the same whatever the server's
        // default locale.
        String date = new SimpleDateFormat("MMMyyyy", Locale.US).format(new Date(createdTime));
        String path = ".." + File.separator + "fileAttachments" + File.separator + module + File.separator + date + File.separator + moduleID;
        File dir = resolve(path);
        dir.mkdirs();
        // Uploads are looked up under jboss.home.dir, or under the working directory when that
        // property is unset.
        File uploads = new File(System.getProperty("jboss.home.dir", "."), "bin" + File.separator + "Attachments" + File.separator + module + File.separator + userID);
        for (int i = 0; i < names.length; i++) {
            // getName drops any folder part of the submitted name, so "x/report.pdf" is stored and
            // looked up as "report.pdf".
            String name = new File(names[i].trim()).getName();
            File upload = new File(uploads, name);
            // A name with no matching upload is still recorded, pointing at whatever file may
            // already be in the record's folder.
            if (upload.exists()) {
                Files.move(upload.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            DataObject dobj = new WritableDataObject();
            Row att = new Row("SDeskAttachment");
            att.set("ATTACHMENTNAME", name);
            att.set("ATTACHMENTPATH", path);
            // A size is taken only when it is all digits; with sizes "120##scp##abc", the first
            // file records 120 and the second its length on disk, which is 0 if that file is
            // missing.
            att.set("ATTACHMENTSIZE", i < sizes.length && sizes[i].trim().matches("\\d+") ? Long.valueOf(sizes[i].trim()) : Long.valueOf(new File(dir, name).length()));
            dobj.addRow(att);
            Row ln = new Row(link[0]);
            ln.set(link[1], moduleID);
            ln.set("ATTACHMENTID", att.get("ATTACHMENTID"));
            dobj.addRow(ln);
            // Each file is added on its own, so a failure part way through leaves the earlier
            // files recorded and linked.
            DataAccess.add(dobj);
        }
        // Only "Request" refreshes the HASATTACHMENTS flag; "SRequest" records share the same link
        // table but skip this step.
        if ("Request".equals(module)) {
            WorkOrderUtil.getInstance().updateHasValuesForViewWorkOrder("WorkOrderAttachment", "HASATTACHMENTS", moduleID);
        }
    }

    /** The record's attachments with their SDeskAttachment rows; none for a module without attachments (drafts). */
    public DataObject getAttachmentDO(String module, Long moduleID) throws Exception {
        String[] link = LINKS.get(module);
        if (link == null) {
            return new WritableDataObject();
        }
        SelectQueryImpl sq = new SelectQueryImpl(new Table("SDeskAttachment"));
        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        sq.addSelectColumn(Column.getColumn(link[0], "*"));
        // The inner join keeps only attachments linked to this record; a record with none yields
        // an empty DataObject.
        sq.addJoin(new Join("SDeskAttachment", link[0], new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn(link[0], link[1]), moduleID, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    /** Attachment id to [file name, size (Integer), full file path, download key]. */
    public Hashtable getAttachments(String module, Long moduleID) throws Exception {
        Hashtable result = new Hashtable();
        DataObject dobj = getAttachmentDO(module, moduleID);
        if (dobj.containsTable("SDeskAttachment")) {
            for (Iterator it = dobj.getRows("SDeskAttachment"); it.hasNext();) {
                Row row = (Row) it.next();
                String name = (String) row.get("ATTACHMENTNAME");
                Number size = (Number) row.get("ATTACHMENTSIZE");
                ArrayList list = new ArrayList();
                list.add(name);
                // A null size becomes 0; intValue truncates sizes beyond the Integer range.
                list.add(Integer.valueOf(size == null ? 0 : size.intValue()));
                list.add(new File(resolve((String) row.get("ATTACHMENTPATH")), name).getPath());
                list.add(String.valueOf(row.get("ATTACHMENTID")));
                // The key is the id object as read from the row, while index 3 holds the same id
                // as a String.
                result.put(row.get("ATTACHMENTID"), list);
            }
        }
        return result;
    }

    /** Deletes the attachment's file, its links and its record. */
    public void deleteAttachments(Long attachmentID) throws Exception {
        DataObject dobj = DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL));
        if (!dobj.containsTable("SDeskAttachment")) {
            return;
        }
        Row row = dobj.getFirstRow("SDeskAttachment");
        // The file goes first and the result of delete is ignored; the link rows are then removed
        // before the SDeskAttachment row they refer to.
        new File(resolve((String) row.get("ATTACHMENTPATH")), (String) row.get("ATTACHMENTNAME")).delete();
        // Every link table is tried whatever the module; the shared tables are visited twice, and
        // the second delete finds nothing.
        for (String[] link : LINKS.values()) {
            try {
                DataAccess.delete(link[0], new Criteria(Column.getColumn(link[0], "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL));
            } catch (Exception e) {
                // a link table that this database does not hold has no links to delete
            }
        }
        DataAccess.delete("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL));
    }

    public void copyAttachment(File from, File to) throws Exception {
        // getAbsoluteFile gives a bare relative file name a parent folder to create.
        to.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies the folder with everything under it; answers whether all was copied. */
    public boolean copyDirectory(File from, File to) {
        try {
            // Recurses through the tree; a source that does not exist counts as copied, and the
            // first failure stops the walk and leaves a partial copy.
            if (from.isDirectory()) {
                to.mkdirs();
                // If list returns null, the loop throws NullPointerException, which the catch
                // turns into false.
                String[] children = from.list();
                for (String child : children) {
                    if (!copyDirectory(new File(from, child), new File(to, child))) {
                        return false;
                    }
                }
            } else if (from.exists()) {
                copyAttachment(from, to);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Removes the user's earlier profile picture (files named &lt;userID&gt;.*) from the folder. */
    public void deleteUserProfileImage(String userID, String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // The "." in the prefix keeps user 12 from removing 123.png.
                if (file.getName().startsWith(userID + ".")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Starts, once and in the background, the work of MoveAttachmentTask: a minute later, when the
     * new attachment path is saved, the files are moved to it and the records of files gone from
     * disk are dropped.
     */
    public void setMoveAttachemntSchedule() {
        // Each call starts its own thread; after a 60-second wait it moves the files first, so the
        // cleanup that follows checks them at their final place.
        Thread mover = new Thread(() -> {
            try {
                Thread.sleep(60000L);
                moveAttachsToDesiredPath();
                handleIsdeletedAttachments();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Attachments could not be moved to the new path", e);
            }
        }, "MoveAttachments");
        // As a daemon, the thread does not keep the JVM alive; any exception is logged and the
        // thread ends.
        mover.setDaemon(true);
        mover.start();
    }

    /** Moves files still under the server folder into the configured attachment path. */
    public void moveAttachsToDesiredPath() throws Exception {
        String serverDir = System.getProperty("server.dir");
        DataObject dobj = DataAccess.get("SDeskAttachment", (Criteria) null);
        // Without server.dir there is no old location to move from, so nothing happens.
        if (serverDir == null || !dobj.containsTable("SDeskAttachment")) {
            return;
        }
        String root = ServiceDeskUtil.getInstance().getAttachmentPath();
        for (Iterator it = dobj.getRows("SDeskAttachment"); it.hasNext();) {
            Row row = (Row) it.next();
            String path = (String) row.get("ATTACHMENTPATH");
            String name = (String) row.get("ATTACHMENTNAME");
            File old = new File(path.replace("..", serverDir), name);
            File target = new File(path.replace("..", root), name);
            // A file already present at the target is left where it is rather than overwritten,
            // and the row keeps pointing at the target.
            if (old.exists() && !target.exists()) {
                target.getParentFile().mkdirs();
                Files.move(old.toPath(), target.toPath());
            }
        }
    }

    /** Drops the records of attachments whose file is gone from disk. */
    public void handleIsdeletedAttachments() throws Exception {
        DataObject dobj = DataAccess.get("SDeskAttachment", (Criteria) null);
        if (!dobj.containsTable("SDeskAttachment")) {
            return;
        }
        // Ids are collected first and deleted after the loop, so deletion does not run while the
        // rows are being iterated.
        ArrayList gone = new ArrayList();
        for (Iterator it = dobj.getRows("SDeskAttachment"); it.hasNext();) {
            Row row = (Row) it.next();
            // resolve also looks under server.dir, so a file that is only in the old location
            // still counts as present.
            if (!new File(resolve((String) row.get("ATTACHMENTPATH")), (String) row.get("ATTACHMENTNAME")).exists()) {
                gone.add(row.get("ATTACHMENTID"));
            }
        }
        for (Object id : gone) {
            // deleteAttachments fetches each row again, attempts the already missing file, then
            // removes its links and its row.
            deleteAttachments((Long) id);
        }
    }
}
