package com.adventnet.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;

public class DocumentIndexer {

	/**
	 * Shared by every instance. addSolCommentsToIndex writes into it, so it must hold an open
	 * IndexWriter before that method runs.
	 */
	private static IndexWriter writer;
	
	/**
	 * Reads the request charges of one work order with their charge type names. Unlike the queries
	 * below, it starts from RequestCharges rather than WorkOrder.
	 */
	private DataObject getWOTimeEntryDO(Long woID) throws Exception {
		Table tb = Table.getTable("RequestCharges");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join=new Join("RequestCharges", "RequestChargeType", new String[]{"REQUESTCHARGETYPEID"}, new String[]{"REQUESTCHARGETYPEID"}, 1);
		sqImpl.addJoin(join);
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGETYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "DESCRIPTION"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPENAME"));
		Criteria crit=new Criteria(Column.getColumn("RequestCharges", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	/**
	 * Reads the recipient emails of one work order.
	 */
	private DataObject getWORecipientsDO(Long woID) throws Exception {
		Table tb = Table.getTable("WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join=new Join("WorkOrder", "WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL"));
		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	
	
	//Atachments for workorder
	private DataObject getWOAttachmenstDO(Long woID) throws Exception {
		Table tb = Table.getTable("WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("WorkOrder", "WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join1);
		Join join2=new Join("WorkOrderAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 1);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));

		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	
	//Tags for work orders
	private DataObject getWOTags(Long woID) throws Exception {
		Table tb = Table.getTable("WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("WorkOrder", "WorkOrder_Tags", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join1);
		Join join2=new Join("WorkOrder_Tags", "Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, 1);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDER_TAGID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "TAGID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("Tags", "TAGID"));
		sqImpl.addSelectColumn(Column.getColumn("Tags", "TAGNAME"));

		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	
	/**
	 * Only the first matching row is changed, and with no match nothing is written. Any failure is
	 * printed and not rethrown, so the caller cannot tell whether the value was saved.
	 */
	public void updateSCPGlobalConfigValues(String category,String paramValue)throws Exception {
		try{
			Criteria c=new Criteria(Column.getColumn("SCPGlobalConfig", "CATEGORY"), category, 2);
			Criteria c1=new Criteria(Column.getColumn("SCPGlobalConfig", "PARAMETER"), category, 2);
			c=c.and(c1);
			DataObject dObj=DataAccess.get("SCPGlobalConfig", c);
			if(dObj.containsTable("SCPGlobalConfig")){
				Row row=dObj.getRow("SCPGlobalConfig");
				row.set("PARAMVALUE", paramValue);
				dObj.updateRow(row);
				DataAccess.update(dObj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Archive counterpart of getWOTags. It reads from the Arc_ tables but shares the Tags table
	 * with live work orders.
	 */
	private DataObject getARCWOTags(Long woID) throws Exception {
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_WorkOrder_Tags", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join1);
		Join join2=new Join("Arc_WorkOrder_Tags", "Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, 1);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_WorkOrder_Tags", "*"));
		sqImpl.addSelectColumn(new Column("Tags", "*"));
		Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	/**
	 * Archive counterpart of getWORecipientsDO.
	 */
	private DataObject getARCWORecipients(Long woID) throws Exception {
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join1);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_WorkOrder_Recipients", "*"));
		Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	/**
	 * Archive counterpart of getWOAttachmenstDO. Attachment names still come from SDeskAttachment.
	 */
	private DataObject getARCWOAttachments(Long woID) throws Exception {
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join1);
		Join join2=new Join("Arc_WorkOrderAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 1);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_WorkOrderAttachment", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME")); 
		Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
/**
 * Archive counterpart of getWOTimeEntryDO. Charge type names still come from RequestChargeType.
 */
private DataObject getARCWORequestCharges(Long woID) throws Exception {
		
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_RequestCharges", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join1);
		Join join2=new Join("Arc_RequestCharges", "RequestChargeType", new String[]{"REQUESTCHARGETYPEID"}, new String[]{"REQUESTCHARGETYPEID"}, 1);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_RequestCharges", "*"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPENAME")); 
Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, 0);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}

/**
 * Returns the COLUMNNAME of each alias row for tableName whose type is not date/time, in row
 * order. The vector is empty when none match.
 */
private Vector getUDFCharNLongFieldsVector(String tableName,Long depID,boolean isMig)throws Exception{
	
	Vector udfFieldsVector = new Vector();
	DataObject columnAliasDO=null;
	// The migration path queries only this department and table. Otherwise the department's alias
	// DataObject comes from ServiceDeskUtil, and the TABLENAME filter below narrows it to this
	// table.
	if(isMig)
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASID"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","TABLENAME"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","FIELD_TYPE"));
	 Criteria migCrit = new Criteria(Column.getColumn("ColumnAliases","DEPARTMENTID"), depID, 0);
	 sql.setCriteria(migCrit.and(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), tableName, 0)));
	 columnAliasDO = DataAccess.get(sql);
	}
	else
	{
		columnAliasDO=ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
	}
	 // every field of the table except date/time fields
	 Criteria c1=new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
	 c1=c1.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Date/Time Field", 1));
	   Iterator it=columnAliasDO.getRows("ColumnAliases", c1);
	   while(it.hasNext()){
		   	Row row=(Row)it.next();
			String columnName =(String)row.get("COLUMNNAME");
			 udfFieldsVector.add(columnName);
		   }
	 
	return udfFieldsVector;
}

	/**
	 * primaryId takes precedence over solID. With both null no criteria is set, so every solution
	 * comment is read.
	 */
	private DataObject getSolCommentDetails(Long solID,Long primaryId)throws Exception{
		SelectQueryImpl sqImpl=new SelectQueryImpl(new Table("SolutionComments"));
		Join join1=new Join("SolutionComments", "AaaUser",new String[]{"USERID"}, new String[]{"USER_ID"}, 1);
		sqImpl.addJoin(join1);
		if(primaryId !=null){
			Criteria crit=new Criteria(Column.getColumn("SolutionComments", "COMMENTID"), primaryId, 0);
			sqImpl.setCriteria(crit);
		}
		else if(solID !=null){
			Criteria crit=new Criteria(Column.getColumn("SolutionComments", "SOLUTIONID"), solID, 0);
			sqImpl.setCriteria(crit);
		}
		sqImpl.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionComments", "SOLUTIONID"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionComments", "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTTEXT"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionComments", "COMMENTDATE"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionComments", "ISPUBLIC"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	
	}
	
	/**
	 * Adds one index document per comment row. Rows without a SOLUTIONID are read but not indexed.
	 */
	private void addSolCommentsToIndex(Long solID,Long primaryID,Long departmentID)throws Exception {
		DataObject commentDobj=getSolCommentDetails(solID, primaryID);
		if(commentDobj !=null && !commentDobj.isEmpty()){
			Iterator it=commentDobj.getRows("SolutionComments");
			while(it.hasNext()){
				HashMap detailsMap=new HashMap();
				// Declared inside the loop so an author, text or time from the previous comment
				// never carries over to the next one.
				Long createdTime=null,commentID=null,userID=null,solId=null;
				String commentText=null,createdBy=null;
				Boolean isPublic=false;
				Row commentRow=(Row)it.next();
				if(commentRow !=null){
					commentID=(Long)commentRow.get("COMMENTID");
					commentText=(String)commentRow.get("COMMENTTEXT");
					solId=(Long)commentRow.get("SOLUTIONID");
					createdTime=(Long)commentRow.get("COMMENTDATE");
					userID=(Long)commentRow.get("USERID");
					isPublic=(Boolean)commentRow.get("ISPUBLIC");
							 
					detailsMap.put("solId", solId);
					detailsMap.put("primaryid", commentID);
					detailsMap.put("commentText", commentText);
					detailsMap.put("createdTime", createdTime);
					detailsMap.put("departmentID", departmentID);
					
				}
				if(userID !=null){
					// The author name comes from the AaaUser rows fetched together with the
					// comments, matched on USER_ID. Without a match the commentBy field is left
					// out of the document.
					Row userIDRow=commentDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0));
					if(userIDRow !=null){
						createdBy=(String)userIDRow.get("FIRST_NAME"); 
						detailsMap.put("createdBy", createdBy);
						 
					}
				}
				if(solId !=null){
					Document document=createSolCommentsDocument(detailsMap);
					writer.addDocument(document);
				}
			}
		}
	}
	
	private Document createSolCommentsDocument(HashMap detailsMap)  throws Exception
    {
        Document doc = new Document();
        // module and table tag each document so solution comments can be told apart from other
        // rows in the same index.
        doc.add(new Field("module", "Solution",Field.Store.YES,Field.Index.TOKENIZED));
        doc.add(new Field("table", "SolutionComments",Field.Store.YES,Field.Index.TOKENIZED));
        // departmentID, primaryid and solId are required here, since a null value makes toString
        // throw NullPointerException. The caller only checks solId.
        doc.add(new Field("departmentid", detailsMap.get("departmentID").toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));
        // Ids are indexed untokenized so they match only as whole values.
        doc.add(new Field("primaryid", detailsMap.get("primaryid").toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));
        doc.add(new Field("id", detailsMap.get("solId").toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));
        if(detailsMap.get("commentText") !=null){
        	doc.add(new Field("commentText", detailsMap.get("commentText").toString(), Field.Store.YES, Field.Index.TOKENIZED));
        }
        if(detailsMap.get("createdBy") !=null){
        	doc.add(new Field("commentBy", detailsMap.get("createdBy").toString(), Field.Store.YES, Field.Index.TOKENIZED));
        
        }
        if(detailsMap.get("createdTime") !=null){
        	// The date is indexed as the decimal string of the stored Long.
        	doc.add(new Field("commentDate", detailsMap.get("createdTime").toString(), Field.Store.YES, Field.Index.TOKENIZED));
        }
        return doc;	
	}
	
// customer products and sales fields	
	private DataObject getCustomerAssociatedProducts(Long custId,Long departmentID)throws Exception{
		
		Table tb=Table.getTable("AaaOrganization");
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
		Join join9 = new Join("AaaOrganization","Customer_Product",new String[]{"ORG_ID"}, new String[]{"CUSTOMER_ID"}, 1);
		sqImpl.addJoin(join9);
		Join join10 = new Join("Customer_Product","ComponentDefinition",new String[]{"PRODUCT_ID"}, new String[]{"COMPONENTID"}, 1);
		sqImpl.addJoin(join10);
		// Sales fields are matched on SALESID equal to CUSTOMER_PRODUCT_ID, so they belong to a
		// customer and product pairing rather than to the product alone.
		Join join11 = new Join("Customer_Product","Sales_Fields",new String[]{"CUSTOMER_PRODUCT_ID"}, new String[]{"SALESID"}, 1);
		sqImpl.addJoin(join11);
		
		sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
		sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("Sales_Fields", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
		Criteria crit=new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), custId, 0);
		// Filters on both the organisation and the product's department, so products defined under
		// other departments are left out.
		crit=crit.and(new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, 0));
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
		
	}
	
	/**
	 * Joins the values of every column whose name contains UDF_CHAR or UDF_LONG, in getColumns
	 * order, separated by single spaces. Other columns and null values are skipped. For UDF_CHAR1
	 * "gold" and UDF_LONG1 42 the result is "gold 42". Returns null when no such column has a
	 * value.
	 */
	private String getSalesFieldsString(Row  sales_fields_row) throws Exception 
	{
		List rowColums = sales_fields_row.getColumns();
		int size = rowColums.size();
		String returnStr = null;
		for(int i=0;i<size;i++)
		{
			String column = (String)rowColums.get(i);
			String value = null;
			if(column.indexOf("UDF_CHAR")>=0)
			{
				// A UDF_CHAR column must hold a String and a UDF_LONG column a Long, or the cast
				// throws ClassCastException.
				value = (String)sales_fields_row.get(column);
			}
			else if(column.indexOf("UDF_LONG")>=0)
			{
				Long long_value = (Long)sales_fields_row.get(column);
				if(long_value!=null)
				{
					value = long_value.toString();
				}
			}
			// Starting from null keeps the first value from gaining a leading space.
			if(returnStr==null && value!=null)
			{
				returnStr = value;
			}
			else if(returnStr!=null && value!=null)
			{
				returnStr = returnStr + " " + value;
			}
		}
		return returnStr;
	}
	
}
