package com.adventnet.servicedesk.lucene.util;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

// Builds Lucene documents for work orders, notifications, notes and solutions from the
// supplied detail maps.
public class DocumentIndexer {

	private Document createWorkOrderDocument(HashMap detailsMap, String... arch_cnv) throws Exception {

		Document doc = new Document();

		// Only the exact strings "Archive", "Arc_Conversation" and "Conversation" pick a branch;
		// an empty argument list, a null or any other value indexes a live work order.
		if (arch_cnv.length > 0 && arch_cnv[0] != null && arch_cnv[0].equals("Archive")) {

			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_WorkOrder", Field.Store.YES, Field.Index.TOKENIZED));

			// Archived work orders store woID as "id" and add no "primaryid", unlike the other
			// three branches.
			doc.add(new Field("id", detailsMap.get("woID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		else if (arch_cnv.length > 0 && arch_cnv[0] != null && arch_cnv[0].equals("Arc_Conversation")) {

			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_Conversation", Field.Store.YES, Field.Index.TOKENIZED));

			// For conversations, woID becomes "primaryid" and parentID becomes "id".
			doc.add(new Field("primaryid", detailsMap.get("woID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

			doc.add(new Field("id", detailsMap.get("parentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		}
		else if (arch_cnv.length > 0 && arch_cnv[0] != null && arch_cnv[0].equals("Conversation")) {

			doc.add(new Field("module", "Request", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Conversation", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("primaryid", detailsMap.get("woID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

			doc.add(new Field("id", detailsMap.get("parentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		}
		else {
			doc.add(new Field("module", "Request", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "WorkOrder", Field.Store.YES, Field.Index.TOKENIZED));

			// Outside the Archive branch the map must hold woID and parentID, or toString throws
			// NullPointerException.
			doc.add(new Field("primaryid", detailsMap.get("woID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

			doc.add(new Field("id", detailsMap.get("parentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}

		// departmentID is required in every branch; a missing entry throws NullPointerException.
		doc.add(new Field("departmentid", detailsMap.get("departmentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		// Time values go through toString, so any type is accepted; each is stored as one
		// untokenized term.
		if(detailsMap.get("createdTime")!=null)
			doc.add(new Field("createdtime", detailsMap.get("createdTime").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		// The map key completedTime is indexed under the field name "completeddate".
		if(detailsMap.get("completedTime")!=null)
			doc.add(new Field("completeddate", detailsMap.get("completedTime").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(detailsMap.get("dueByTime")!=null)
			doc.add(new Field("duebytime", detailsMap.get("dueByTime").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(detailsMap.get("lastUpdated")!=null)
			doc.add(new Field("lastupdated", detailsMap.get("lastUpdated").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		// The text fields below are cast to String, so a non-String value throws
		// ClassCastException. A null or absent key just leaves the field out.
		if ((String) detailsMap.get("subject") != null)
			doc.add(new Field("subject", (String) (detailsMap.get("subject")),Field.Store.YES, Field.Index.TOKENIZED));

		if ((String) detailsMap.get("desc") != null)
			doc.add(new Field("desc", (String) (detailsMap.get("desc")), Field.Store.YES, Field.Index.TOKENIZED));

		if ((String) detailsMap.get("createdBy") != null)
			doc.add(new Field("createdby", (String) (detailsMap.get("createdBy")), Field.Store.YES, Field.Index.TOKENIZED));
		if ((String) detailsMap.get("contactName") != null)
			doc.add(new Field("contact", (String) (detailsMap.get("contactName")), Field.Store.YES, Field.Index.TOKENIZED));

		if ((String) detailsMap.get("contactEmail") != null)
			doc.add(new Field("email", (String) (detailsMap.get("contactEmail")), Field.Store.YES, Field.Index.TOKENIZED));

		if ((String) detailsMap.get("accountName") != null)
			doc.add(new Field("account", (String) (detailsMap.get("accountName")), Field.Store.YES, Field.Index.TOKENIZED));

		if ((String) detailsMap.get("productName") != null)
			doc.add(new Field("product", (String) (detailsMap.get("productName")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("woRecipients") != null)
			doc.add(new Field("recipient", (String) (detailsMap.get("woRecipients")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("supportRep") != null)
			doc.add(new Field("supportrep", (String) (detailsMap.get("supportRep")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("resolution") != null)
			doc.add(new Field("resolution", (String) (detailsMap.get("resolution")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if (detailsMap.get("attachmentNames") != null) {
			doc.add(new Field("attachment", (String) (detailsMap.get("attachmentNames")), Field.Store.YES, Field.Index.TOKENIZED));
		}
		
		if ((String) detailsMap.get("categoryName") != null)
			doc.add(new Field("category", (String) (detailsMap.get("categoryName")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("subCategoryName") != null)
			doc.add(new Field("subcategory", (String) (detailsMap.get("subCategoryName")), Field.Store.YES, Field.Index.TOKENIZED));

		if ((String) detailsMap.get("itemName") != null)
			doc.add(new Field("item", (String) (detailsMap.get("itemName")), Field.Store.YES, Field.Index.TOKENIZED));

		if ((String) detailsMap.get("statusName") != null)
			doc.add(new Field("status", (String) (detailsMap.get("statusName")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("priorityName") != null)
			doc.add(new Field("priority", (String) (detailsMap.get("priorityName")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("levelName") != null)
			doc.add(new Field("level", (String) (detailsMap.get("levelName")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("groupName") != null)
			doc.add(new Field("group", (String) (detailsMap.get("groupName")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("woTimeEntryType") != null)
			doc.add(new Field("timeentrytype", (String) (detailsMap.get("woTimeEntryType")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("woTimeEntryDesc") != null)
			doc.add(new Field("timeentrydesc", (String) (detailsMap.get("woTimeEntryDesc")), Field.Store.YES, Field.Index.TOKENIZED));
		
		if ((String) detailsMap.get("tagNames") != null)
			doc.add(new Field("tag", (String) (detailsMap.get("tagNames")), Field.Store.YES, Field.Index.TOKENIZED));
		
		// WOFIELDSMAP holds extra fields whose map keys become the Lucene field names unchanged.
		HashMap woFieldsMap = (HashMap) detailsMap.get("WOFIELDSMAP");
		if(woFieldsMap != null && woFieldsMap.size() > 0)
		{
			Iterator iter = woFieldsMap.keySet().iterator();
			while (iter.hasNext()) 
			{
				String key = (String) iter.next();
				// Any key that contains "udfchar" is indexed as tokenized text. Every other key
				// must map to a Long, or the cast throws ClassCastException.
				if(key.indexOf("udfchar")>=0)
				{
					String val = (String)woFieldsMap.get(key);
					// Null and empty strings are skipped, so an empty text field adds nothing to
					// the document.
					if(val != null && !"".equals(val))
						doc.add(new Field(key, val , Field.Store.YES, Field.Index.TOKENIZED));
				}
				else
				{
					Long val = (Long)woFieldsMap.get(key);
					if(val != null && !"".equals(val))
						doc.add(new Field(key, val.toString() , Field.Store.YES, Field.Index.UN_TOKENIZED));
				}
			}
		}
		

		return doc;
	}
	

	private Document createNotificationDocument(Long departmentID, Long primaryId, Long parentID, Long createdTime, String subject, String notDesc, String createdBy,String attachmentNames,String notRecipients, String... archive) throws Exception {

		Document doc = new Document();

		// Any non-null first argument selects the archive table, whatever its value. This is
		// looser than the exact string match in createWorkOrderDocument.
		if (archive.length > 0 && archive[0] != null) {
			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_Notification", Field.Store.YES, Field.Index.TOKENIZED));
		}
		else {
			doc.add(new Field("module", "Request", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Notification", Field.Store.YES, Field.Index.TOKENIZED));

		}

		// departmentID, primaryId and parentID must be non-null, or toString throws
		// NullPointerException.
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("primaryid", primaryId.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("id", parentID.toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));

		if (createdTime != null) {
			doc.add(new Field("createdtime", createdTime.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		}
		
		if (subject != null)
			doc.add(new Field("subject", subject, Field.Store.YES,Field.Index.TOKENIZED));

		// The notification body is indexed as "reply", not "desc".
		if (notDesc != null)
			doc.add(new Field("reply", notDesc, Field.Store.YES,Field.Index.TOKENIZED));
		
		if (createdBy != null)
			doc.add(new Field("createdby", createdBy, Field.Store.YES,Field.Index.TOKENIZED));
			
		if (attachmentNames != null)
			doc.add(new Field("attachment", attachmentNames, Field.Store.YES, Field.Index.TOKENIZED));
		
		if (notRecipients != null)
			doc.add(new Field("recipient", notRecipients, Field.Store.YES, Field.Index.TOKENIZED));

		return doc;

	}

	private Document createNotesDocument(Long departmentID, Long primaryId, Long parentID, Long createdTime, String notesText, String createdBy, boolean isPublic,
			String... archive) throws Exception {

		Document doc = new Document();

		// As with notifications, any non-null first argument selects Arc_WorkOrder_Notes.
		if (archive.length > 0 && archive[0] != null) {
			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_WorkOrder_Notes", Field.Store.YES, Field.Index.TOKENIZED));
		}
		else {
			doc.add(new Field("module", "Request", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Notes", Field.Store.YES, Field.Index.TOKENIZED));
		}

		// departmentID, primaryId and parentID are required here as well.
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("primaryid", primaryId.toString(), Field.Store.YES,
				Field.Index.UN_TOKENIZED));

		doc.add(new Field("id", parentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		if (createdTime != null) {
			doc.add(new Field("createdtime", createdTime.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		
		if (notesText != null)
			doc.add(new Field("notes", notesText, Field.Store.YES,Field.Index.TOKENIZED));

		if (createdBy != null)
			doc.add(new Field("createdby", createdBy, Field.Store.YES,Field.Index.TOKENIZED));

		return doc;
	}
		
	private Document createSolutionDocument(HashMap detailsMap) throws Exception {

		Document doc = new Document();

		doc.add(new Field("module", "Solution", Field.Store.YES, Field.Index.TOKENIZED));

		doc.add(new Field("table", "Solution", Field.Store.YES, Field.Index.TOKENIZED));

		// departmentID, solId and topicId must be present in the map, or toString throws
		// NullPointerException.
		doc.add(new Field("departmentid", detailsMap.get("departmentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("id", detailsMap.get("solId").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		doc.add(new Field("topicid", detailsMap.get("topicId").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if (detailsMap.get("subject") != null)
			doc.add(new Field("subject",detailsMap.get("subject").toString(), Field.Store.YES,Field.Index.TOKENIZED));
		
		// The solution description is indexed as "desc", the same field name work orders use.
		if (detailsMap.get("description") != null)
			doc.add(new Field("desc", detailsMap.get("description").toString(), Field.Store.YES,Field.Index.TOKENIZED));
		
		if (detailsMap.get("topicName") != null)						
			doc.add(new Field("topic", detailsMap.get("topicName").toString(), Field.Store.YES, Field.Index.TOKENIZED));

		if (detailsMap.get("soKeywords") != null)								
			doc.add(new Field("keyword", detailsMap.get("soKeywords").toString(), Field.Store.YES, Field.Index.TOKENIZED));
			
		// The creator is stored as "author" here, where the other builders use "createdby".
		if (detailsMap.get("createdBy") != null)								
			doc.add(new Field("author", detailsMap.get("createdBy").toString(), Field.Store.YES, Field.Index.TOKENIZED));

		if (detailsMap.get("createdTime") != null)								
			doc.add(new Field("createdtime", detailsMap.get("createdTime").toString().toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		if (detailsMap.get("attachmentNames") != null)
			doc.add(new Field("attachment", detailsMap.get("attachmentNames").toString(), Field.Store.YES, Field.Index.TOKENIZED));

		// SOLFIELDSMAP follows the same rules as WOFIELDSMAP: "udfchar" keys become text and all
		// other keys must map to a Long.
		HashMap solFieldsMap = (HashMap) detailsMap.get("SOLFIELDSMAP");
		if(solFieldsMap != null && solFieldsMap.size() > 0)
		{
			Iterator iter = solFieldsMap.keySet().iterator();
			while (iter.hasNext()) 
			{
				String key = (String) iter.next();
				if(key.indexOf("udfchar")>=0)
				{
					String val = (String)solFieldsMap.get(key);
					if(val != null && !"".equals(val))							
						doc.add(new Field(key, val , Field.Store.YES, Field.Index.TOKENIZED));
				}
				else
				{
					Long val = (Long)solFieldsMap.get(key);
					if(val != null && !"".equals(val))							
						doc.add(new Field(key, val.toString() , Field.Store.YES, Field.Index.UN_TOKENIZED));
				}
			}			
		}
		return doc;		
	}
}
