package com.adventnet.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

/**
 * Reads conversations and notes from the active and archive tables and adds one Lucene document
 * per record to the shared static writer.
 */
public class DocumentIndexer {

	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger(DocumentIndexer.class.getName());
	/**
	 * The add methods call addDocument on this writer, so it must be open before any of them runs.
	 */
	private static IndexWriter writer;
	

	/**
	 * primaryId wins: when it is non-null, only that conversation is fetched and the range
	 * arguments are ignored. Otherwise all four bounds must be non-null, or longValue throws a
	 * NullPointerException.
	 */
	private static DataObject getConversationDetails(Long x, Long y, Long woIdStart, Long woIdEnd, Long primaryId) throws Exception {

		Table tb = Table.getTable("Conversation");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		// The WorkOrder join takes a different join type from the others, which all share one
		// type.
		Join join1 = new Join("Conversation", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2); 
		sqImpl.addJoin(join1);
		Join join2 = new Join("Conversation", "AaaUser", new String[] { "REQUESTERID" }, new String[] { "USER_ID" }, 1);
		sqImpl.addJoin(join2);
		Join join3 = new Join("Conversation", "ConversationDescription", new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, 1);
		sqImpl.addJoin(join3);
		Join join4 = new Join("Conversation", "ConversationAttachment", new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, 1);
		sqImpl.addJoin(join4);
		Join join5 = new Join("ConversationAttachment", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 1);

		sqImpl.addJoin(join5);
		sqImpl.addSelectColumn(Column.getColumn("Conversation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ConversationAttachment", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
		Criteria crit = null;
		if (primaryId != null) {
			crit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), primaryId, 0);
		} else {
			// x and y bound CONVERSATIONID. woIdStart and woIdEnd bound CREATEDTIME, not a work
			// order ID, despite their names.
			Criteria startLimit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), new Long(x.longValue()), 4);
			Criteria endLimit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), new Long(y.longValue()), 6);
			Criteria startYearLimit = new Criteria(Column.getColumn("Conversation", "CREATEDTIME"), new Long(woIdStart.longValue()), 4);
			Criteria endYearLimit = new Criteria(Column.getColumn("Conversation", "CREATEDTIME"), new Long(woIdEnd.longValue()), 6);
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}

	/**
	 * Each Conversation row becomes one document. Rows whose CONVERSATIONID is null are read but
	 * never indexed.
	 */
	private void addConversationToIndex(DataObject woDobj, boolean isMig) throws Exception {
		if (woDobj != null && !woDobj.isEmpty()) {
			HashMap detailsMap = null;
			Iterator it = woDobj.getRows("Conversation");
			while (it.hasNext()) {
				// A fresh map per row keeps fields from one conversation out of the next one's
				// document.
				detailsMap =  new HashMap();
				Row woRow;
				Long createdTime = null;
				Long conversationID = null;
				Long woID = null;
				Long departmentID = null;
				Long requesterID = null;
				Long attachID =  null;
				String subject =  null;
				String createdBy = null;
				String  contactName =  null;
				String desc =  null;
				String attachmentName = null;
				String  attachmentNames = null;
				woRow = (Row) it.next();
				if (woRow != null) {
					conversationID = (Long) woRow.get("CONVERSATIONID");
					// The "woID" key holds the conversation ID, and "parentID" holds the owning
					// work order ID.
					detailsMap.put("woID", conversationID);
					woID = (Long) woRow.get("WORKORDERID");
					detailsMap.put("parentID", woID);
					createdTime = (Long) woRow.get("CREATEDTIME");
					detailsMap.put("createdTime", createdTime);
					subject = (String) woRow.get("TITLE");
					detailsMap.put("subject", subject);
					requesterID = (Long) woRow.get("REQUESTERID");
					// The description comes from the joined ConversationDescription row. Active
					// conversations never read an archive file.
					Row coDesRow = woDobj.getRow("ConversationDescription", new  Criteria(Column.getColumn("ConversationDescription","CONVERSATIONID"), conversationID, 0));
					if (coDesRow != null) {
						desc = (String) coDesRow.get("DESCRIPTION");
						desc = getText(desc);
						detailsMap.put("desc", desc);
					}
					if (woID != null) {
						Row conversation_Row = woDobj.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
						if (conversation_Row != null) {
							departmentID = (Long) conversation_Row.get("DEPARTMENTID");
							detailsMap.put("departmentID", departmentID);
						}
					}
					if (requesterID != null) {
						Row requester_Row = woDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterID, 0));
						if (requester_Row != null) {
							contactName = (String) requester_Row.get("FIRST_NAME");
							detailsMap.put("contactName", contactName);
						}
					}
					if (woDobj.containsTable("ConversationAttachment")) {
						Row woAttachRow;
						Iterator woAttachIt = woDobj.getRows("ConversationAttachment", new Criteria(  Column.getColumn("ConversationAttachment","CONVERSATIONID"), conversationID,0));
						while (woAttachIt.hasNext()) {
							woAttachRow = (Row) woAttachIt.next();
							if (woAttachRow != null) {
								attachID = (Long) woAttachRow.get("ATTACHMENTID");
								if (attachID != null) {
									Row attach_Row = woDobj.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, 0));
									if (attach_Row != null) {
										attachmentName = (String) attach_Row.get("ATTACHMENTNAME");
										attachmentName = getAttachmentName(attachmentName);
										// Names are joined with single spaces, extensions
										// stripped, e.g. "a.pdf" and "b.tar.gz" give "a b.tar".
										if (attachmentNames == null) {
											attachmentNames = attachmentName;
										} else {
											attachmentNames += " " + attachmentName;
										}
									}
								}
							}
						}
						// Once the table is present this key is stored even when the conversation
						// has no attachments, with a null value.
						detailsMap.put("attachmentNames", attachmentNames);
					}
				}
				if (conversationID != null) {
					Document  document  = createWorkOrderDocument(detailsMap, "Conversation");
					writer.addDocument(document);
				}
			}
		}
	}

	private static DataObject getArchConversationDetails(Long x, Long y, Long woIdStart, Long woIdEnd, Long primaryId) throws Exception {

		Table tb = Table.getTable("Arc_Conversation");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("Arc_Conversation", "Arc_WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2); 
		sqImpl.addJoin(join1);
		Join join2 = new Join("Arc_Conversation", "AaaUser", new String[] { "REQUESTERID" }, new String[] { "USER_ID" }, 1);
		sqImpl.addJoin(join2);
		Join join3 = new Join("Arc_Conversation", "Arc_Conv_Attachment", new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, 1);
		sqImpl.addJoin(join3);
		Join join4 = new Join("Arc_Conv_Attachment", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 1);
		sqImpl.addJoin(join4);
		sqImpl.addSelectColumn(Column.getColumn("Arc_Conversation", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_Conv_Attachment", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DEPARTMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
		Criteria crit = null;
		if (primaryId != null) {
			crit = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), primaryId, 0);
		} else {
			Criteria startLimit = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), new Long(x.longValue()), 4);
			Criteria endLimit = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), new Long(y.longValue()), 6);
			Criteria startYearLimit = new Criteria(Column.getColumn("Arc_Conversation", "CREATEDTIME"), new Long(woIdStart.longValue()), 4);
			Criteria endYearLimit = new Criteria(Column.getColumn("Arc_Conversation", "CREATEDTIME"), new Long(woIdEnd.longValue()), 6);
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}

	/**
	 * Same as addConversationToIndex, except that the description is read from the archive file on
	 * disk.
	 */
	private void addArchConversationToIndex(DataObject woDobj, boolean isMig) throws Exception {
		if (woDobj != null && !woDobj.isEmpty()) {
			HashMap detailsMap = null;
			Iterator it = woDobj.getRows("Arc_Conversation");
			while (it.hasNext()) {
				detailsMap =  new HashMap();
				Row woRow;
				Long createdTime = null;
				Long conversationID = null;
				Long woID = null;
				Long departmentID = null;
				Long requesterID = null;
				Long attachID =  null;
				String subject =  null;
				String createdBy = null;
				String  contactName =  null;
				String desc =  null;
				String attachmentName = null;
				String  attachmentNames = null;
				woRow = (Row) it.next();
				if (woRow != null) {
					conversationID = (Long) woRow.get("CONVERSATIONID");
					detailsMap.put("woID", conversationID);
					woID = (Long) woRow.get("WORKORDERID");
					detailsMap.put("parentID", woID);
					createdTime = (Long) woRow.get("CREATEDTIME");
					detailsMap.put("createdTime", createdTime);
					subject = (String) woRow.get("TITLE");
					detailsMap.put("subject", subject);
					requesterID = (Long) woRow.get("REQUESTERID");
					// The "arcConversation" folder name must match the directory layout that
					// getDescription builds.
					desc = getDescription(conversationID, "arcConversation", createdTime, isMig);
					// Cleanup runs only on non-empty text, so a missing file leaves an empty
					// description in the map.
					if (!"".equals(desc) && desc != null) {
						desc = getText(desc);
					}

					detailsMap.put("desc", desc);
					if (woID != null) {
						Row conversation_Row = woDobj.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, 0));
						if (conversation_Row != null) {
							departmentID = (Long) conversation_Row.get("DEPARTMENTID");
							detailsMap.put("departmentID", departmentID);
						}
					}
					if (requesterID != null) {
						Row requester_Row = woDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterID, 0));
						if (requester_Row != null) {
							contactName = (String) requester_Row.get("FIRST_NAME");
							detailsMap.put("contactName", contactName);
						}
					}
					if (woDobj.containsTable("Arc_Conv_Attachment")) {
						Row woAttachRow;
						Iterator woAttachIt = woDobj.getRows("Arc_Conv_Attachment", new Criteria(  Column.getColumn("Arc_Conv_Attachment","CONVERSATIONID"), conversationID,0));
						while (woAttachIt.hasNext()) {
							woAttachRow = (Row) woAttachIt.next();
							if (woAttachRow != null) {
								attachID = (Long) woAttachRow.get("ATTACHMENTID");
								if (attachID != null) {
									Row attach_Row = woDobj.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, 0));
									if (attach_Row != null) {
										attachmentName = (String) attach_Row.get("ATTACHMENTNAME");
										attachmentName = getAttachmentName(attachmentName);
										if (attachmentNames == null) {
											attachmentNames = attachmentName;
										} else {
											attachmentNames += " " + attachmentName;
										}
									}
								}
							}
						}
						detailsMap.put("attachmentNames", attachmentNames);
					}
				}
				if (conversationID != null) {
					 
					Document  document = createWorkOrderDocument(detailsMap, "Arc_Conversation");;
					writer.addDocument(document);
				}
			}
		}
	}

	/**
	 * Same range rules as getConversationDetails: NOTESID is bounded by x and y, NOTESDATE by
	 * woIdStart and woIdEnd.
	 */
	private static DataObject getArchNotesDetails(Long x, Long y, Long woIdStart, Long woIdEnd, Long primaryId) throws Exception {

		Table tb = Table.getTable("Arc_WorkOrder_Notes");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("Arc_WorkOrder_Notes", "Arc_WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		sqImpl.addJoin(join1);
		Join join2 = new Join("Arc_WorkOrder_Notes", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 1);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DEPARTMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		Criteria crit = null;
		if (primaryId != null) {
			crit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), primaryId, 0);
		} else {
			Criteria startLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), new Long(x.longValue()), 4);
			Criteria endLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), new Long(y.longValue()), 6);
			Criteria startYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"), new Long(woIdStart.longValue()), 4);
			Criteria endYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"), new Long(woIdEnd.longValue()), 6);
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;

	}

	private void addArchNotesToIndex(DataObject notesDobj) throws Exception {

		if (notesDobj != null && !notesDobj.isEmpty()) {
			Iterator it = notesDobj.getRows("Arc_WorkOrder_Notes");
			while (it.hasNext()) {
				Row notesRow;
				Long createdTime = null;
				Long  notesID  = null;
				Long  departmentID  = null;
				Long userID = null;
				Long woId = null;
				String notesText = null;
				String createdBy = null;
				// The row value replaces this default, so isPublic can still be null when the
				// column is null.
				Boolean isPublic = false;
				notesRow = (Row) it.next();
				if (notesRow != null) {
					notesID = (Long) notesRow.get("NOTESID");
					notesText = (String) notesRow.get("NOTESTEXT");
					woId = (Long) notesRow.get("WORKORDERID");
					createdTime = (Long) notesRow.get("NOTESDATE");
					userID = (Long)notesRow.get("USERID");
					isPublic = (Boolean) notesRow.get("ISPUBLIC");
				}
				if(woId != null){
					Row deptRow = notesDobj.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, 0));
					if(deptRow != null){
						departmentID = (Long)deptRow.get("DEPARTMENTID");
					}
				}
				if (userID != null) {
					Row userIDRow = notesDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0));
					if (userIDRow != null) {
						createdBy = (String) userIDRow.get("FIRST_NAME");
					}
				}
				// Indexing is gated on the work order ID, not on notesID. departmentID and
				// createdBy stay null when their lookup rows are missing.
				if(woId != null){
					
					
					Document document = createNotesDocument(departmentID, notesID, woId, createdTime, notesText, createdBy, isPublic, "archive");
					writer.addDocument(document);
				}
			}
		}
	}
	
	
	// Reads the archived description file (archive/<type>/<MMMyyyy>/<id>/<id>.html) of a record.
	private static String getDescription(Long id, String type, Long createdTime, boolean isMig) throws Exception {
		// Never null, so the method returns "" rather than null whenever the file is missing or
		// unreadable.
		StringBuffer fileDescbuf = new StringBuffer();
		String fileDesc = null;
		try {
			// Locale.US keeps the month abbreviation in the folder name independent of the
			// server's default locale.
			SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
			String date = sd.format(new Date(createdTime.longValue()));
			String jbossrootdir = System.getProperty("user.dir");
			// When isMig is true, paths resolve from the working directory; otherwise they resolve
			// from its parent.
			if (isMig) {
				jbossrootdir = System.getProperty("user.dir");
			} else {
				jbossrootdir = System.getProperty("user.dir") + File.separator + "..";
			}
			// For id 42 the path ends in archive/<type>/<MMMyyyy>/42/42.html.
			String descFilePath = jbossrootdir + File.separator + "archive" + File.separator + type + File.separator
					+ date + File.separator + id.toString() + File.separator + id.toString() + ".html";
			FileReader fin = null;
			BufferedReader bin = null;
			try {
				fin = new FileReader(descFilePath);
				bin = new BufferedReader(fin);
				
				String ch = null;
				while ((ch = bin.readLine()) != null) {
					// Lines are joined with no separator, so line breaks in the file are lost
					// before getText runs.
					fileDescbuf = fileDescbuf.append(ch);
				}
			} catch (Exception e) {
				out.log(Level.INFO, " Exception " + e.getMessage());
			} finally {
				try {
					if (fin != null) {
						fin.close();
						bin.close();
					}
				} catch (Exception e) {
					out.log(Level.INFO, " Exception e" + e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fileDescbuf != null) {
			fileDesc = fileDescbuf.toString();
		} 
		return fileDesc;
	}

	/**
	 * Maps archive table names to their active counterparts. Arc_Conversation maps to WorkOrder,
	 * not Conversation. Any other name is returned unchanged.
	 */
	private String getTableNameForActiveIndex(String tableName) throws Exception {
		if ("Arc_WorkOrder".equals(tableName) || "Arc_Conversation".equals(tableName)) {
			tableName = "WorkOrder";
		}
		else if ("Arc_Notification".equals(tableName)) {
			tableName = "Notification";
		} else if ("Arc_WorkOrder_Notes".equals(tableName)) {
			tableName = "Notes";
		}
		return tableName;
	}

	/**
	 * Only the last extension is removed: "report.final.pdf" gives "report.final", ".bashrc" gives
	 * "", and a name with no dot is unchanged.
	 */
	private String getAttachmentName(String attachmentName) throws Exception {
		int ind = attachmentName.lastIndexOf(".");
		if (ind != -1) {
			attachmentName = attachmentName.substring(0, ind);
		}
		return attachmentName;
	}

	/**
	 * Order matters. Whitespace is collapsed first, so the comment and head patterns, which do not
	 * match across line breaks, still catch multi-line blocks. <br> becomes a newline before the
	 * generic tag strip would turn it into a space. Entities are replaced only after tags are
	 * gone. Example: "<p>Hi&nbsp;there</p>" gives " Hi there\n".
	 */
	private String getText(String content) throws Exception {
		content = content.replaceAll("\\s+", " ");
		content = content.replaceAll("<!--.*?-->", "");
		content = content.replaceAll("<head>.*?<?head>", "");
		content = content.replaceAll("<br>", "\n");
		content = content.replaceAll("<.*?>", " ");
		content = content.replaceAll("^\\s+", " ");
		content = content.replaceAll("\\s+$", "\n");
		content = content.replaceAll("&nbsp;", " ");
		content = content.replaceAll("&lt|&gt", "");

		return content;
	}

	private String getDomainName(String email) throws Exception {
		String domainName = null;
		if (email.indexOf("@") > 0) {
			domainName = email.substring(email.indexOf("@") + 1, email.length());
		}
		return domainName;
	}

	

}
