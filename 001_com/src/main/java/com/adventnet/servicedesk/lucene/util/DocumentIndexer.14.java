package com.adventnet.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

/**
 * Builds Lucene documents from archived work order rows, and reads and writes the IndexDetails.txt
 * key=value file. The writer is static, so every instance adds to the same index.
 */
public class DocumentIndexer {
	private static Logger out = Logger.getLogger(DocumentIndexer.class.getName());
	private static IndexWriter writer;

	/**
	 * Adds one document per Arc_WorkOrder row that has a non-null WORKORDERID. A null or empty
	 * DataObject returns without touching the writer. Lookup tables such as createdUser, accName
	 * and QueueDefinition must already be in woDobj, because they are read from it rather than
	 * fetched.
	 */
	private void addArchRequestsToIndex(DataObject woDobj, boolean isMig)
			throws Exception {
		if ((woDobj == null) || (woDobj.isEmpty())) {
			return;
		}
		Iterator it = woDobj.getRows("Arc_WorkOrder");
		while (it.hasNext()) {
			// A fresh map and fresh locals for each row keep one work order's names, tags or
			// charges out of the next work order's document.
			HashMap detailsMap = new HashMap();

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
			Long customerID = null;
			Long parentID = null;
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
			// These start as "" rather than null, so an absent account or sub-account adds an
			// empty part to accountName instead of the text "null".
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
			String woRecipients = null;
			String recipients = null;
			String attachmentName = null;
			String attachmentNames = null;
			String tagNames = null;
			String tagName = null;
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

			Row woRow = (Row) it.next();
			if (woRow != null) {
				woID = (Long) woRow.get("WORKORDERID");
				detailsMap.put("woID", woID);

				departmentID = (Long) woRow.get("DEPARTMENTID");
				detailsMap.put("departmentID", departmentID);

				createdTime = (Long) woRow.get("CREATEDTIME");
				detailsMap.put("createdTime", createdTime);

				subject = (String) woRow.get("TITLE");
				detailsMap.put("subject", subject);

				createdByID = (Long) woRow.get("CREATEDBYID");
				requesterID = (Long) woRow.get("REQUESTERID");

				completedTime = (Long) woRow.get("COMPLETEDTIME");
				detailsMap.put("completedTime", completedTime);

				lastUpdated = (Long) woRow.get("LASTUPDATED");
				detailsMap.put("lastUpdated", lastUpdated);

				dueByTime = (Long) woRow.get("DUEBYTIME");
				detailsMap.put("dueByTime", dueByTime);

				ownerID = (Long) woRow.get("OWNERID");

				desc = (String) woRow.get("DESCRIPTION");

				categoryID = (Integer) woRow.get("CATEGORYID");
				subCategoryID = (Integer) woRow.get("SUBCATEGORYID");
				itemID = (Integer) woRow.get("ITEMID");
				statusID = (Integer) woRow.get("STATUSID");
				priorityID = (Integer) woRow.get("PRIORITYID");
				levelID = (Integer) woRow.get("LEVELID");

				queueID = (Long) woRow.get("QUEUEID");

				// This replaces the DESCRIPTION value read from the row above, so only the
				// getDescription result is indexed.
				desc = getDescription(woID, "arcDescription", createdTime, isMig);

				// getText runs only on a non-empty, non-null description. Null and "" are stored
				// as they are.
				if (!"".equals(desc) && desc != null) {
					desc = getText(desc);
				}

				detailsMap.put("desc", desc);

				if (woID != null) {
					Row woRes = woDobj.getRow("Arc_RequestResolution",
							new Criteria(Column.getColumn(
									"Arc_RequestResolution", "REQUESTID"),
									woID, 0));
					if (woRes != null) {
						resolution = (String) woRes.get("RESOLUTION");
					}

					// The key is set whenever woID is present, with a null value if there is no
					// resolution row.
					detailsMap.put("resolution", resolution);
				}

				if (createdByID != null) {
					Row createdBy_Row = woDobj.getRow("createdUser",
							new Criteria(Column.getColumn("createdUser",
									"USER_ID"), createdByID, 0));
					if (createdBy_Row != null) {
						createdBy = (String) createdBy_Row.get("FIRST_NAME");

						detailsMap.put("createdBy", createdBy);
					}

				}

				if (requesterID != null) {
					Row requester_Row = woDobj.getRow("requesterName",
							new Criteria(Column.getColumn("requesterName",
									"USER_ID"), requesterID, 0));
					if (requester_Row != null) {
						contactName = (String) requester_Row.get("FIRST_NAME");
						detailsMap.put("contactName", contactName);
					}
					Row coEmail_Row = woDobj
							.getRow("AaaUserContactInfo",
									new Criteria(Column.getColumn(
											"AaaUserContactInfo", "USER_ID"),
											requesterID, 0));
					// contactEmail goes into the map only when a contact info link row exists. It
					// may still be null if the linked AaaContactInfo row is missing.
					if (coEmail_Row != null) {
						Long aaauserID = (Long) coEmail_Row
								.get("CONTACTINFO_ID");
						Row coEmail_Row1 = woDobj
								.getRow("AaaContactInfo",
										new Criteria(Column.getColumn(
												"AaaContactInfo",
												"CONTACTINFO_ID"),
												aaauserID, 0));
						if (coEmail_Row1 != null) {
							contactEmail = (String) coEmail_Row1.get("EMAILID");
							if ((contactEmail != null)
									&& (!"".equals(contactEmail))) {
								String domainName = getDomainName(contactEmail);
								contactEmail = contactEmail + " " + domainName;
							}
						}

						detailsMap.put("contactEmail", contactEmail);
					}

				}

				if (ownerID != null) {
					Row woSup_Row = woDobj.getRow("supportRep",
							new Criteria(Column.getColumn("supportRep",
									"USER_ID"), ownerID, 0));
					if (woSup_Row != null) {
						supportRep = (String) woSup_Row.get("FIRST_NAME");
					}

					detailsMap.put("supportRep", supportRep);
				}

				customerID = (Long) woRow.get("ACCOUNTID");
				subCustomerID = (Long) woRow.get("SUBACCOUNTID");
				if (customerID != null) {
					Row cust_Row = woDobj.getRow("accName",
							new Criteria(
									Column.getColumn("accName", "ORG_ID"),
									customerID, 0));
					if (cust_Row != null) {
						custName = (String) cust_Row.get("NAME");
					}
				}

				if (subCustomerID != null) {
					Row subCust_Row = woDobj.getRow("subAccName",
							new Criteria(Column.getColumn("subAccName",
									"ORG_ID"), subCustomerID, 0));
					if (subCust_Row != null) {
						subCustName = (String) subCust_Row.get("NAME");
					}

				}

				// accountName is always set. With neither account found it is a single space, and
				// with only a customer "X" it is "X ".
				accountName = custName + " " + subCustName;
				detailsMap.put("accountName", accountName);

				productID = (Integer) woRow.get("PRODUCT_ID");

				if (productID != null) {
					Row pro_Row = woDobj
							.getRow("ComponentDefinition",
									new Criteria(Column.getColumn(
											"ComponentDefinition",
											"COMPONENTID"),
											productID, 0));
					if (pro_Row != null) {
						productName = (String) pro_Row.get("COMPONENTNAME");
					}

					detailsMap.put("productName", productName);
				}

				if (categoryID != null) {
					Row category_Row = woDobj
							.getRow("CategoryDefinition",
									new Criteria(Column.getColumn(
											"CategoryDefinition", "CATEGORYID"),
											categoryID, 0));
					if (category_Row != null) {
						categoryName = (String) category_Row
								.get("CATEGORYNAME");
					}

					detailsMap.put("categoryName", categoryName);
				}

				if (subCategoryID != null) {
					Row subcategory_Row = woDobj.getRow(
							"SubCategoryDefinition",
							new Criteria(Column.getColumn(
									"SubCategoryDefinition", "SUBCATEGORYID"),
									subCategoryID, 0));
					if (subcategory_Row != null) {
						subCategoryName = (String) subcategory_Row.get("NAME");
					}

					detailsMap.put("subCategoryName", subCategoryName);
				}

				if (itemID != null) {
					Row woItem_Row = woDobj.getRow("ItemDefinition",
							new Criteria(Column.getColumn("ItemDefinition",
									"ITEMID"), itemID, 0));
					if (woItem_Row != null) {
						itemName = (String) woItem_Row.get("NAME");
					}

					detailsMap.put("itemName", itemName);
				}

				if (statusID != null) {
					Row woStatus_Row = woDobj.getRow("StatusDefinition",
							new Criteria(Column.getColumn("StatusDefinition",
									"STATUSID"), statusID, 0));
					if (woStatus_Row != null) {
						statusName = (String) woStatus_Row.get("STATUSNAME");
					}

					detailsMap.put("statusName", statusName);
				}

				if (priorityID != null) {
					Row woPriority_Row = woDobj
							.getRow("PriorityDefinition",
									new Criteria(Column.getColumn(
											"PriorityDefinition", "PRIORITYID"),
											priorityID, 0));
					if (woPriority_Row != null) {
						priorityName = (String) woPriority_Row
								.get("PRIORITYNAME");
					}

					detailsMap.put("priorityName", priorityName);
				}

				if (levelID != null) {
					Row woLevel_Row = woDobj.getRow("LevelDefinition",
							new Criteria(Column.getColumn("LevelDefinition",
									"LEVELID"), levelID, 0));
					if (woLevel_Row != null) {
						levelName = (String) woLevel_Row.get("LEVELNAME");
					}

					detailsMap.put("levelName", levelName);
				}

				if (queueID != null) {
					Row woGroup_Row = woDobj.getRow("QueueDefinition",
							new Criteria(Column.getColumn("QueueDefinition",
									"QUEUEID"), queueID, 0));
					if (woGroup_Row != null) {
						groupName = (String) woGroup_Row.get("QUEUENAME");
					}

					detailsMap.put("groupName", groupName);
				}

				Row woFields = woDobj
						.getRow("Arc_WorkOrder_Fields",
								new Criteria(Column.getColumn(
										"Arc_WorkOrder_Fields", "WORKORDERID"),
										woID, 0));

				HashMap woFieldsMap = new HashMap();

				if (woFields != null) {
					Vector woFieldsVector = getUDFCharNLongFieldsVector(
							"WorkOrder_Fields", departmentID, isMig);
					// The column names come from the WorkOrder_Fields definition for this
					// department. Values come from the matching Arc_WorkOrder_Fields row.
					for (int i = 0; i < woFieldsVector.size(); i++) {
						String columnName = (String) woFieldsVector.get(i);
						// the UDF_CHAR / UDF_LONG prefix is 8 characters; the rest is the field number
						String columnNumber = columnName.substring(8,
								columnName.length());
						// Any column that is not UDF_CHAR is read as a Long. For example,
						// UDF_CHAR12 becomes key udfchar12 and UDF_LONG3 becomes udflong3.
						if (columnName.indexOf("UDF_CHAR") >= 0) {
							if (woFields.get(columnName) != null) {
								String value = (String) woFields
										.get(columnName);
								woFieldsMap.put("udfchar" + columnNumber, value);
							}
						} else if (woFields.get(columnName) != null) {
							Long value = (Long) woFields.get(columnName);
							woFieldsMap.put("udflong" + columnNumber, value);
						}
					}

				}

				// The map is always added, and it is empty when no fields row or no non-null
				// values exist.
				detailsMap.put("WOFIELDSMAP", woFieldsMap);

				DataObject arcWOTags = getARCWOTags(woID);
				if (arcWOTags.containsTable("Arc_WorkOrder_Tags")) {
					Iterator woTagIt = arcWOTags.getRows("Arc_WorkOrder_Tags");
					while (woTagIt.hasNext()) {
						Row woTagRow = (Row) woTagIt.next();
						if (woTagRow != null) {
							tagID = (Long) woTagRow.get("TAGID");
							if (tagID != null) {
								Row tag_Row = arcWOTags.getRow("Tags",
										new Criteria(
												Column.getColumn("Tags", "TAGID"),
												tagID, 0));
								if (tag_Row != null) {
									tagName = (String) tag_Row.get("TAGNAME");
									// Names are joined with single spaces. Tags "a" and "b" give
									// "a b". The key is set only when the tag table is present.
									if (tagNames == null) {
										tagNames = tagName;
									} else {
										tagNames = tagNames + " " + tagName;
									}
								}
							}
						}
					}

					detailsMap.put("tagNames", tagNames);
				}

				DataObject arcWORecipients = getARCWORecipients(woID);

				if (arcWORecipients
						.containsTable("Arc_WorkOrder_Recipients")) {
					Iterator woRecIt = arcWORecipients
							.getRows("Arc_WorkOrder_Recipients");
					while (woRecIt.hasNext()) {
						Row woRocRow = (Row) woRecIt.next();
						if (woRocRow != null) {
							recipients = (String) woRocRow
									.get("RECIPIENT_EMAIL");
							// Recipient addresses are joined with single spaces in row order.
							if (woRecipients == null) {
								woRecipients = recipients;
							} else {
								woRecipients = woRecipients + " " + recipients;
							}
						}
					}

					detailsMap.put("woRecipients", woRecipients);
				}

				DataObject arcWOAttachments = getARCWOAttachments(woID);

				if (arcWOAttachments
						.containsTable("Arc_WorkOrderAttachment")) {
					Iterator woAttachIt = arcWOAttachments
							.getRows("Arc_WorkOrderAttachment");
					while (woAttachIt.hasNext()) {
						Row woAttachRow = (Row) woAttachIt.next();
						if (woAttachRow != null) {
							attachID = (Long) woAttachRow.get("ATTACHMENTID");
							if (attachID != null) {
								Row attach_Row = arcWOAttachments.getRow(
										"SDeskAttachment",
										new Criteria(
												Column.getColumn(
														"SDeskAttachment",
														"ATTACHMENTID"),
												attachID, 0));
								if (attach_Row != null) {
									attachmentName = (String) attach_Row
											.get("ATTACHMENTNAME");
									// Each stored name goes through getAttachmentName before it is
									// joined.
									attachmentName = getAttachmentName(attachmentName);
									if (attachmentNames == null) {
										attachmentNames = attachmentName;
									} else {
										attachmentNames = attachmentNames + " "
												+ attachmentName;
									}
								}
							}
						}
					}

					detailsMap.put("attachmentNames", attachmentNames);
				}

				DataObject arcWORequestCharges = getARCWORequestCharges(woID);

				if (arcWORequestCharges.containsTable("Arc_RequestCharges")) {
					Iterator woReqchargeIt = arcWORequestCharges
							.getRows("Arc_RequestCharges");

					while (woReqchargeIt.hasNext()) {
						Row woReChargeRow = (Row) woReqchargeIt.next();

						if (woReChargeRow != null) {
							timeEntryDesc = (String) woReChargeRow
									.get("DESCRIPTION");
							requestChargeTypeID = (Long) woReChargeRow
									.get("REQUESTCHARGETYPEID");
							if (requestChargeTypeID != null) {
								Row reqchType = arcWORequestCharges
										.getRow("RequestChargeType",
												new Criteria(
														Column.getColumn(
																"RequestChargeType",
																"REQUESTCHARGETYPEID"),
														requestChargeTypeID,
														0));
								if (reqchType != null) {
									timeEntryType = (String) reqchType
											.get("REQUESTCHARGETYPENAME");
								}
							}
						}
						// Description and type are appended once for every charge row, including
						// rows that were null.
						if (woTimeEntryDesc == null)
							woTimeEntryDesc = timeEntryDesc;
						else {
							woTimeEntryDesc = woTimeEntryDesc + " "
									+ timeEntryDesc;
						}

						if (woTimeEntryType == null)
							woTimeEntryType = timeEntryType;
						else {
							woTimeEntryType = woTimeEntryType + " "
									+ timeEntryType;
						}
					}
					detailsMap.put("woTimeEntryType", woTimeEntryType);
					detailsMap.put("woTimeEntryDesc", woTimeEntryDesc);
				}
			}

			// The document is written only when the row had a WORKORDERID. A null row leaves woID
			// null and is skipped.
			if (woID != null) {
				Document document = createWorkOrderDocument(detailsMap,
						"Archive");
				// The static writer must be open before this is called. This method only adds
				// documents and never commits or closes the writer.
				writer.addDocument(document);
			}
		}
	}

	/**
	 * Reads Search/IndexCount from GlobalConfig and falls back to 50. A missing row, an empty
	 * value, a non-numeric value or any lookup failure all leave 50, because the exception is
	 * caught before loopCount is assigned.
	 */
	public int getGlobalConfigLoopCount() throws Exception {
		int loopCount = 50;
		try {
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig",
					"CATEGORY"), "Search", 0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig",
					"PARAMETER"), "IndexCount", 0);
			DataObject dobj = DataAccess.get("GlobalConfig", c1.and(c2));
			if (!dobj.isEmpty()) {
				String count = (String) dobj.getFirstValue("GlobalConfig",
						"PARAMVALUE");
				if (count != null && !"".equals(count)) {
					loopCount = Integer.parseInt(count);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loopCount;
	}

	/**
	 * Returns "" when no row matches or when the lookup throws. It returns null if the row exists
	 * but PARAMVALUE is null.
	 */
	private String getGlobalConfigValue(String category, String parameter)
			throws Exception {
		try {
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig",
					"CATEGORY"), category, 0);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig",
					"PARAMETER"), parameter, 0);
			DataObject dobj = DataAccess.get("GlobalConfig", c1.and(c2));
			if (dobj.isEmpty()) {
				return "";
			}
			return (String) dobj.getFirstValue("GlobalConfig", "PARAMVALUE");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while getting global config value");
			out.log(Level.INFO, "Error: " + e.getMessage());
			e.printStackTrace();
		}return "";
	}

	/**
	 * Writes the five keys with both flags FALSE and empty timestamps, with no trailing newline.
	 * Write errors are logged and not thrown.
	 */
	private void writeDefaultDetails(File fileName) throws Exception {
		try {
			String content = "ISLUCENETHREADSTARTS=FALSE\nLUCENETHREADSTARTSON=\nISLUCENEBATCHFILESTARTS=FALSE\nLUCENEUISTARTSON=\nLUCENEUIENDSON=";

			FileWriter fw = new FileWriter(fileName.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);

			bw.close();
		} catch (Exception e) {
			out.log(Level.INFO, "Error: " + e.getMessage());
		}
	}

	/**
	 * Reads IndexDetails.txt into a Hashtable. In migration mode the path starts at user.dir,
	 * otherwise at its parent. For example, user.dir /x/bin gives /x/bin/../applications/... .
	 */
	public Hashtable getDocIndexDetails(boolean isMig) throws Exception {
		String fileName = null;
		if (isMig)
			fileName = System.getProperty("user.dir") + File.separator;
		else {
			fileName = System.getProperty("user.dir") + File.separator + ".."
					+ File.separator;
		}
		fileName = fileName + "applications" + File.separator + "extracted"
				+ File.separator + "AdventNetSupportCenter.eear"
				+ File.separator + "AdventNetServiceDeskWC.ear"
				+ File.separator + "AdventNetServiceDesk.war" + File.separator
				+ "conf-files" + File.separator + "IndexDetails.txt";

		File file = new File(fileName);
		// On first use the file is created and filled with defaults. createNewFile sits outside
		// the try, so a missing directory surfaces as an IOException from this method.
		if (!file.exists()) {
			file.createNewFile();
			writeDefaultDetails(file);
		}
		Hashtable hash = new Hashtable();
		String line = null;
		try {
			FileReader fileReader = new FileReader(fileName);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String detailsLine = null;
			String[] temp = null;
			while ((line = bufferedReader.readLine()) != null) {
				detailsLine = line;
				// "KEY=" splits to one part and is stored as "". A blank line stores "" under "".
				// A value that itself contains "=" splits into more than two parts and is also
				// stored as "".
				temp = detailsLine.split("=");
				if (temp.length == 2) {
					hash.put(temp[0], temp[1]);
				} else {
					hash.put(temp[0], "");
				}
			}
			bufferedReader.close();
		} catch (FileNotFoundException ex) {
			out.log(Level.INFO, "Unable to open file '" + fileName + "'");
		} catch (IOException ex) {
			out.log(Level.INFO, "Error reading file '" + fileName + "'");
		}

		// If the file cannot be read, the table is returned with whatever was read before the
		// error, possibly nothing.
		return hash;
	}

	/**
	 * Rewrites the file with exactly these five keys in a fixed order, dropping any other keys.
	 * The path must match the one built in getDocIndexDetails. Errors are logged, not thrown.
	 */
	public void updateDocIndexDetails(Hashtable hash, boolean isMig)
			throws Exception {
		try {
			String fileName = null;
			if (isMig)
				fileName = System.getProperty("user.dir") + File.separator;
			else {
				fileName = System.getProperty("user.dir") + File.separator
						+ ".." + File.separator;
			}
			fileName = fileName + "applications" + File.separator + "extracted"
					+ File.separator + "AdventNetSupportCenter.eear"
					+ File.separator + "AdventNetServiceDeskWC.ear"
					+ File.separator + "AdventNetServiceDesk.war"
					+ File.separator + "conf-files" + File.separator
					+ "IndexDetails.txt";

			// A key missing from hash is written as the text "null", and getDocIndexDetails reads
			// it back as the string "null".
			String content = "ISLUCENETHREADSTARTS="
					+ hash.get("ISLUCENETHREADSTARTS")
					+ "\n"
					+ "LUCENETHREADSTARTSON="
					+ hash.get("LUCENETHREADSTARTSON")
					+ "\n"
					+ "ISLUCENEBATCHFILESTARTS="
					+ hash.get("ISLUCENEBATCHFILESTARTS")
					+ "\n"
					+ "LUCENEUISTARTSON="
					+ hash.get("LUCENEUISTARTSON")
					+ "\n" + "LUCENEUIENDSON=" + hash.get("LUCENEUIENDSON");

			File file = new File(fileName);

			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);

			bw.close();

		} catch (Exception e) {
			out.log(Level.INFO, "Error: " + e.getMessage());
		}
	}
}
