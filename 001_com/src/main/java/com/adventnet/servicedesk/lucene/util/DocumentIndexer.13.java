package com.adventnet.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

public class DocumentIndexer {
    /**
     * This writer is static, so all DocumentIndexer instances write to the same index.
     */
    private static IndexWriter writer;

    
    /*
     * If too many index records are marked as deleted, remove them
     */
	private void deleteOldRecords(String tableName) throws Exception {
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));            
        Criteria crit = new Criteria(Column.getColumn(tableName, "ISDELETED"), true, 0);
        sq.setCriteria(crit);
        // Only INDEXID is selected because the rows are used here just to count how many are
        // marked deleted.
        sq.addSelectColumn(Column.getColumn(tableName, "INDEXID"));

        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // A null result skips cleanup without error.
        if(dobj != null){
            int count = dobj.size(tableName);
            // Rows are removed only when more than 3000 are marked deleted. At 3000 nothing
            // happens; at 3001 every marked row matching the criteria is deleted in one call.
            if (count > 3000) {
                DataAccessUtil.getInstance().delete(crit);
            }
        }
    }

	private void addProductDocumentToIndex(Integer productId, Long departmentID , String tableName) throws Exception {
		Long proFieldsLong1 = null;
		Long proFieldsLong2 = null;
		Long proFieldsLong3 = null;
		Long proFieldsLong4 = null;
		Long proFieldsDate1 = null;
		Long proFieldsDate2 = null;
		Long proFieldsDate3 = null;
		Long proFieldsDate4 = null;
		Long deptId = null;
		String name = null;
		String productTypeName = null;
		String description = null;
		String partNo = null;
		String proFields1  = null;
		String proFields2  = null;
		String proFields3  = null;
		String proFields4  = null;
		String proFields5  = null;
		String proFields6  = null;
		String proFields7  = null;
		String proFields8  = null;
		String proFields9  = null;
		String proFields10 = null;
		String proFields11 = null;
		String proFields12 = null;
		int compTypeId = 0;
		Integer warrantyPeriod = null; 
		Double unitPrice = null;
		DataObject productDO = getProductDetail(productId, departmentID);
		if (productDO.containsTable("ComponentDefinition")) {
		    name = (String) productDO.getFirstValue("ComponentDefinition", "COMPONENTNAME");
			description = (String) productDO.getFirstValue("ComponentDefinition", "COMMENTS");
			partNo = (String) productDO.getFirstValue("ComponentDefinition", "PARTNO");
			unitPrice = (Double) productDO.getFirstValue("ComponentDefinition", "UNIT_PRICE");
			// The cast unboxes into an int, so COMPONENTTYPEID must not be null whenever
			// ComponentDefinition is present. Without that table, compTypeId stays 0.
			compTypeId = (Integer)productDO.getFirstValue("ComponentDefinition", "COMPONENTTYPEID");
			warrantyPeriod = (Integer) productDO.getFirstValue("ComponentDefinition", "WARRANTY_PERIOD"); 
			// The department written to the document comes from the product row, not from the
			// departmentID argument. It stays null when ComponentDefinition is missing.
			deptId = (Long) productDO.getFirstValue("ComponentDefinition", "DEPARTMENTID");
		}
		if (productDO.containsTable("ComponentType")) {
			Iterator compNameIt = productDO.getRows("ComponentType", new Criteria(Column.getColumn("ComponentType",
							"COMPONENTTYPEID"), new Integer(compTypeId), 0));
			Row compType = null;
			// If several ComponentType rows match, the name from the last row wins.
			while (compNameIt.hasNext()) {
				compType = (Row) compNameIt.next();
				if (compType != null) {
					productTypeName = (String)compType.get("COMPONENTTYPENAME");
				}
			}
		}
		if (productDO.containsTable("Product_Fields")) {
			// Only the first Product_Fields row is read.
			Row proFields = productDO.getRow("Product_Fields");
			// A null UDF value leaves the matching variable null, so absent fields reach the
			// document as null.
			if((String) proFields.get("UDF_CHAR1") != null){
				proFields1 = (String) proFields.get("UDF_CHAR1");
			}
			if((String) proFields.get("UDF_CHAR2") != null){
				proFields2 = (String) proFields.get("UDF_CHAR2");
			}
			if((String) proFields.get("UDF_CHAR3") != null){
				proFields3 = (String) proFields.get("UDF_CHAR3");
			}
			if((String) proFields.get("UDF_CHAR4") != null){
				proFields4 = (String) proFields.get("UDF_CHAR4");
			}
			if((String) proFields.get("UDF_CHAR5") != null){
				proFields5 = (String) proFields.get("UDF_CHAR5");
			}
			if((String) proFields.get("UDF_CHAR6") != null){
				proFields6 = (String) proFields.get("UDF_CHAR6");
			}
			if((String) proFields.get("UDF_CHAR7") != null){
				proFields7 = (String) proFields.get("UDF_CHAR7");
			}
			if((String) proFields.get("UDF_CHAR8") != null){
				proFields8 = (String) proFields.get("UDF_CHAR8");
			}
			if((String) proFields.get("UDF_CHAR9") != null){
				proFields9 = (String) proFields.get("UDF_CHAR9");
			}
			if((String) proFields.get("UDF_CHAR10") != null){
				proFields10 = (String) proFields.get("UDF_CHAR10");
			}
			if((String) proFields.get("UDF_CHAR11") != null){
				proFields11 = (String) proFields.get("UDF_CHAR11");
			}
			if((String) proFields.get("UDF_CHAR12") != null){
				proFields12 = (String) proFields.get("UDF_CHAR12");
			}
			if((Long) proFields.get("UDF_LONG1") != null){
				proFieldsLong1 = (Long) proFields.get("UDF_LONG1");
			}
			if((Long) proFields.get("UDF_LONG2")  != null){
				proFieldsLong2 = (Long) proFields.get("UDF_LONG2");
			}
			if((Long) proFields.get("UDF_LONG3")  != null){
				proFieldsLong3 = (Long) proFields.get("UDF_LONG3");
			}
			if((Long) proFields.get("UDF_LONG4")  != null){
				proFieldsLong4 = (Long) proFields.get("UDF_LONG4");
			}
			if((Long) proFields.get("UDF_DATE1")  != null){
				proFieldsDate1 = (Long) proFields.get("UDF_DATE1");
			}
			if((Long) proFields.get("UDF_DATE2")  != null){
				proFieldsDate2 = (Long) proFields.get("UDF_DATE2");
			}
			if((Long) proFields.get("UDF_DATE3")  != null){
				proFieldsDate3 = (Long) proFields.get("UDF_DATE3");
			}
			if((Long) proFields.get("UDF_DATE4")  != null){
				proFieldsDate4 = (Long) proFields.get("UDF_DATE4");
			}
		}
		// The document is built even when some tables are absent, with those fields left null.
		Document doc = createProductDocument(deptId,productId,name,description,partNo,unitPrice,warrantyPeriod,proFields1,proFields2,proFields3,
				proFields4,proFields5,proFields6,proFields7,proFields8,proFields9,proFields10,proFields11,proFields12,proFieldsLong1,
				proFieldsLong2,proFieldsLong3,proFieldsLong4,proFieldsDate1,proFieldsDate2,proFieldsDate3,proFieldsDate4,productTypeName);
		// The shared static writer must be opened before this call. Every call adds a new
		// document.
		writer.addDocument(doc);
	}

	private static DataObject getArchWODetails(Long startWorkOrderId, Long endWorkOrderId, Long woIdStart, Long woIdEnd, Long woId) throws Exception
	{
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		
		// AaaOrganization is joined twice, once per account column. The "accName" and "subAccName"
		// aliases keep the two joins apart so the select columns below can name each one.
		Join join8 = new Join("Arc_WorkOrder", "AaaOrganization", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, "Arc_WorkOrder", "accName", 1);
		sqImpl.addJoin(join8);
		
		Join join11 = new Join("Arc_WorkOrder", "AaaOrganization", new String[] {"SUBACCOUNTID"}, new String[] {"ORG_ID"}, "Arc_WorkOrder", "subAccName", 1);
		sqImpl.addJoin(join11);
		
		Join join4 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
		sqImpl.addJoin(join4);
		
		// AaaUser is joined three times, for creator, requester and owner. Each join needs its own
		// alias so the FIRST_NAME columns can be told apart.
		Join join6 = new Join("Arc_WorkOrder", "AaaUser", new String[] {"CREATEDBYID"}, new String[] {"USER_ID"}, "Arc_WorkOrder","createdUser", 1);
		sqImpl.addJoin(join6);
		
		Join join7 = new Join("Arc_WorkOrder", "AaaUser", new String[] {"REQUESTERID"}, new String[] {"USER_ID"}, "Arc_WorkOrder","requesterName", 1);
		sqImpl.addJoin(join7);
		
		Join join10 = new Join("Arc_WorkOrder", "Arc_RequestResolution", new String[] {"WORKORDERID"}, new String[] {"REQUESTID"}, 1);
		sqImpl.addJoin(join10);

        Join join12 = new Join("Arc_WorkOrder", "AaaUser", new String[] {"OWNERID"}, new String[] {"USER_ID"}, "Arc_WorkOrder","supportRep", 1);
        sqImpl.addJoin(join12);
        
        Join join14 = new Join("Arc_WorkOrder", "ComponentDefinition", new String[] {"PRODUCT_ID"}, new String[] {"COMPONENTID"}, 1);
        sqImpl.addJoin(join14);
        
        Join join19 = new Join("Arc_WorkOrder", "CategoryDefinition", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, 1);
        sqImpl.addJoin(join19);
        
        Join join20 = new Join("Arc_WorkOrder", "SubCategoryDefinition", new String[] {"SUBCATEGORYID"}, new String[] {"SUBCATEGORYID"}, 1);
        sqImpl.addJoin(join20);
        
        Join join21 = new Join("Arc_WorkOrder", "ItemDefinition", new String[] {"ITEMID"}, new String[] {"ITEMID"}, 1);
        sqImpl.addJoin(join21);
        
        Join join22 = new Join("Arc_WorkOrder", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, 1);
        sqImpl.addJoin(join22);
        
        Join join23 = new Join("Arc_WorkOrder", "PriorityDefinition", new String[] {"PRIORITYID"}, new String[] {"PRIORITYID"}, 1);
        sqImpl.addJoin(join23);
        
        Join join24 = new Join("Arc_WorkOrder", "LevelDefinition", new String[] {"LEVELID"}, new String[] {"LEVELID"}, 1);
        sqImpl.addJoin(join24);
        
        Join join28 = new Join("Arc_WorkOrder", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, 1);
        sqImpl.addJoin(join28);
        
        // This join starts from the "requesterName" alias of AaaUser, so the SDUser, contact info
        // and email columns selected below belong to the requester, not to the creator or the
        // support rep.
        Join join29 = new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, "requesterName", "SDUser", 1);
        sqImpl.addJoin(join29);
        
        Join join30 = new Join("SDUser", "AaaUserContactInfo", new String[] {"USERID"}, new String[] {"USER_ID"}, 1);
        sqImpl.addJoin(join30);
        
        Join join31 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 1);
        sqImpl.addJoin(join31);
        
		sqImpl.addSelectColumn(new Column("Arc_WorkOrder", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder_Fields", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("createdUser","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("requesterName","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("supportRep","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("supportRep","FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("createdUser","FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("requesterName","FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("accName","ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("accName","NAME"));
		sqImpl.addSelectColumn(Column.getColumn("subAccName","ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("subAccName","NAME"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_RequestResolution","REQUESTID"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_RequestResolution","RESOLUTION"));
		sqImpl.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
		sqImpl.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));
		sqImpl.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
		sqImpl.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
		sqImpl.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
		sqImpl.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));
		sqImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSID"));
		sqImpl.addSelectColumn(Column.getColumn("StatusDefinition","STATUSNAME"));
		sqImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYID"));
		sqImpl.addSelectColumn(Column.getColumn("PriorityDefinition","PRIORITYNAME"));
		sqImpl.addSelectColumn(Column.getColumn("LevelDefinition","LEVELID"));
		sqImpl.addSelectColumn(Column.getColumn("LevelDefinition","LEVELNAME"));
		sqImpl.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
		sqImpl.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME"));		
		sqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
		
		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
		
		// Either one work order, or a range bounded by id and creation time
		Criteria crit=null;
		if(woId != null )
		{
			// A given woId takes precedence, and the four range arguments are then ignored.
			crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, 0);
		}
		else
		{   
			// This branch runs only when woId is null, and then all four bounds must be non-null
			// because longValue() is called on each.
			Criteria startLimit = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), new Long(startWorkOrderId.longValue()), 4 );
			Criteria endLimit = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), new Long(endWorkOrderId.longValue()), 6);
			Criteria startYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder","CREATEDTIME"), new Long(woIdStart.longValue()), 4 );
			Criteria endYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder","CREATEDTIME"), new Long(woIdEnd.longValue()), 6);		
			// A row must satisfy both the id range and the creation-time range, since the four
			// limits are joined with and.
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}
}
