package com.adventnet.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.sql.Connection;

/**
 * Read-only lookups. Each method builds one select query and returns either the fetched DataObject
 * or a single aggregate value read through a raw connection.
 */
public class DocumentIndexer {

  /**
   * Fetches one contract together with its customer organisation, creator, products, attachments,
   * services, status and support plan. Several linked rows per table may come back for the one
   * contract.
   */
  private DataObject getContractDetails(Long contractID) throws Exception {


	  Table tb = Table.getTable("ServiceCTR");
	  SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
	  // Each join starts from the base table or from a table an earlier join brought in. The chain
	  // only resolves if that order is kept when joins are added or moved.
	  Join join1 = new Join("ServiceCTR","Customer",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},1);
	  sqImpl.addJoin(join1);
	  // The customer id is matched against ORG_ID, so a customer links to the organisation row
	  // carrying the same id.
	  Join join2 = new Join("Customer","AaaOrganization",new String[]{"CUSTOMER_ID"},new String[]{"ORG_ID"},1);
	  sqImpl.addJoin(join2);
	  Join join3 = new Join("ServiceCTR","ServiceCTR_Ref",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},1);
	  sqImpl.addJoin(join3);
	  // Products, attachments and services all hang off ServiceCTRInfo, which is reached only
	  // through ServiceCTR_Ref. Dropping join3 or join4 cuts off all three.
	  Join join4 = new Join("ServiceCTR_Ref","ServiceCTRInfo",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},1);
	  sqImpl.addJoin(join4);
	  Join join5 = new Join("ServiceCTRInfo","AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},1);
	  sqImpl.addJoin(join5);
	  Join join6 = new Join("ServiceCTRInfo","ServiceCTR_Product",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},1);
	  sqImpl.addJoin(join6);
	  Join join7 = new Join("ServiceCTR_Product","ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},1);
	  sqImpl.addJoin(join7);
	  Join join8 = new Join("ServiceCTR","ServiceContractStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},1);
	  sqImpl.addJoin(join8);
	  Join join9 = new Join("ServiceCTR","SupportPlanDefinition",new String[]{"SUPPORTPLAN_ID"},new String[]{"SUPPORTPLAN_ID"},1);
	  sqImpl.addJoin(join9);
	  Join join10 = new Join("ServiceCTRInfo","ServiceCTR_Attachment",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},1);
	  sqImpl.addJoin(join10);
	  Join join11 = new Join("ServiceCTR_Attachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},1);
	  sqImpl.addJoin(join11);
	  Join join12 = new Join("ServiceCTRInfo","ServiceCTR_Services",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},1);
	  sqImpl.addJoin(join12);
	  Join join13 = new Join("ServiceCTR_Services","ServiceDefinition",new String[]{"SERVICEID"},new String[]{"SERVICEID"},1);
	  sqImpl.addJoin(join13);
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CUSTOMER_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNUMBER"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "STATUSID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "SUPPORTPLAN_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "DESCRIPTION"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "DEPARTMENTID"));
	  // "*" brings in every column of the link tables, so the DataObject holds their whole rows
	  // rather than selected fields.
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CREATEDBY"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CREATEDDATE"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "FROM_DATE"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "TO_DATE"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "TOTALCOST"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR_Product", "*"));
	  sqImpl.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
	  sqImpl.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR_Attachment", "*"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR_Services", "*"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICENAME"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
	  sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
	  sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
	  sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	  sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
	  sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceContractStatus", "STATUSID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceContractStatus", "STATUSNAME"));
	  sqImpl.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));	  
	  // The contract id is the only filter, and it is applied to the whole joined result.
	  Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, 0);
	  sqImpl.setCriteria(crit);
	  DataObject dObj = DataAccess.get(sqImpl);
	  return dObj;
  }
  
  /**
   * Fetches one product with its type name and the user-defined fields kept in Product_Fields.
   */
  public DataObject getProductDetail(Integer productID,Long departmentID) throws Exception{
	    Criteria crit=new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"), productID,0);
	    SelectQuery sq= new SelectQueryImpl(new Table("ComponentDefinition"));
	    String joinCol1[] = {"COMPONENTTYPEID"};
	    String joinCol2[] = {"COMPONENTTYPEID"};
	    Join join1 = new Join("ComponentDefinition", "ComponentType", joinCol1, joinCol2, 2);
	    sq.addJoin(join1);
	    String joinCol3[] = {"COMPONENTID"};
	    String joinCol4[] = {"PRODUCTID"};
	    // Product_Fields keys its rows by PRODUCTID, which holds the component id. It uses a
	    // different join type from the ComponentType join above.
	    Join join2 = new Join("ComponentDefinition", "Product_Fields", joinCol3, joinCol4, 1);
	    sq.addJoin(join2);
	   
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","COMPONENTID"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","COMPONENTNAME"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","MANUFACTURERNAME"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","COMPONENTTYPEID"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","PARTNO"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","COMMENTS"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","WARRANTY_PERIOD"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","PRODUCT_CODE"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","UNIT_PRICE"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentDefinition","DEPARTMENTID"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentType","COMPONENTTYPEID"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ComponentType","COMPONENTTYPENAME"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","PRODUCTID"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR1"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR2"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR3"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR4"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR5"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR6"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR7"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR8"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR9"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR10"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR11"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_CHAR12"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_LONG1"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_LONG2"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_LONG3"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_LONG4"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_DATE1"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_DATE2"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_DATE3"));
	    sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("Product_Fields","UDF_DATE4"));
	    sq.setCriteria(crit);
		DataObject prodDO=DataAccess.get(sq);
		return prodDO;
	    
	}
  /**
   * Fetches every column of the ErrorLog row whose ERRORLOGID matches.
   */
  private DataObject getErrorLogDetails(Long errorLogId) throws Exception {


	  SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ErrorLog"));
	  sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "*"));
	  sqImpl.setCriteria(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), errorLogId, 0));
	  DataObject dObj = DataAccess.get(sqImpl);
	  return dObj;
}
  /**
   * Method to fecth min or max work order created within the given time range
   * @param isMax boolean value indicating to fetch the max or min value
   */
  	public Long getMaxAndMinWorkOrderForYear(String tableName, Long woIdStart, Long woIdEnd, boolean isMax) throws Exception {
			// Despite their names, woIdStart and woIdEnd are compared against CREATEDTIME, not
			// WORKORDERID, so they must be in that column's units. tableName must have both a
			// WORKORDERID and a CREATEDTIME column. Returns null when no row falls in the range.
			Long woid = null;
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
			if (isMax) {
				sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKORDERID").maximum());
			} else {
				sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKORDERID").minimum());
			}
			// Both limits apply to the same column and are combined with and, so only rows between
			// the two bounds feed the aggregate.
			Criteria startLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), woIdStart, 4);
			Criteria endLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), woIdEnd, 6);
			startLimit = startLimit.and(endLimit);
			sqImpl.setCriteria(startLimit);

			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sqImpl, conn);
			// The aggregate yields one row, and the loop keeps its non-null value. A MAX or MIN
			// over no matching rows leaves the result null. The cast throws ClassCastException if
			// the value comes back as a type other than Long.
			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					woid = (Long) value;
				}
			}
			ds.close();
			if (conn != null) {
				conn.close();
			}
			return woid;
	}

	/**
	 * Method to fecth the max contact user id
	 */
	private Long getMaxUserID() throws Exception {
		// Largest DEPARTMENTUSERID among rows whose USERTYPE equals "Contact". Returns null when
		// no such row exists.
		Long userID = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("DepartmentUser"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID").maximum());
		Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", 0);
		sqImpl.setCriteria(conCrit);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		conn = relapi.getConnection();
		ds = relapi.executeQuery(sqImpl, conn);
		while (ds.next()) {
			Object value = ds.getValue(1);
			if (value != null) {
				userID = (Long) value;
			}
		}
		ds.close();
		if (conn != null) {
			conn.close();
		}
		return userID;
	}

	/**
	 * Method to fecth min or max Notification within the given time range
	 * 
	 * @param isMax
	 *            boolean value indicating to fetch the max or min value
	 */
	private Long getMaxAndMinNotificationForYear(Long woIdStart, Long woIdEnd, boolean isMax) throws Exception {
		// Same range aggregate as the work order lookup, but over NOTIFICATIONDATE and
		// NOTIFICATIONID on the fixed Notification table.
		Long notId = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Notification"));
		if (isMax) {
			sqImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID").maximum());
		}
		else {
			sqImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID").minimum());
		}
		Criteria startLimit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), woIdStart, 4);
		Criteria endLimit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), woIdEnd, 6);
		startLimit = startLimit.and(endLimit);
		sqImpl.setCriteria(startLimit);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		conn = relapi.getConnection();
		ds = relapi.executeQuery(sqImpl, conn);
		while (ds.next()) {
			Object value = ds.getValue(1);
			if (value != null) {
				notId = (Long) value;
			}
		}
		ds.close();
		if (conn != null) {
			conn.close();
		}
		return notId;
	}

	/**
	 * Method to fecth min or max Notes within the given time range
	 * 
	 * @param isMax
	 *            boolean value indicating to fetch the max or min value
	 */
	private Long getMaxAndMinNotesForYear(String tableName, Long woIdStart, Long woIdEnd, boolean isMax) throws Exception {
		// Same range aggregate over NOTESDATE and NOTESID. tableName must carry both columns.
		Long notesId = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		if (isMax) {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "NOTESID").maximum());
		}
		else {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "NOTESID").minimum());
		}
		Criteria startLimit = new Criteria(Column.getColumn(tableName, "NOTESDATE"), woIdStart, 4);
		Criteria endLimit = new Criteria(Column.getColumn(tableName, "NOTESDATE"), woIdEnd, 6);
		startLimit = startLimit.and(endLimit);
		sqImpl.setCriteria(startLimit);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		conn = relapi.getConnection();
		ds = relapi.executeQuery(sqImpl, conn);
		while (ds.next()) {
			Object value = ds.getValue(1);
			if (value != null) {
				notesId = (Long) value;
			}
		}
		ds.close();
		if (conn != null) {
			conn.close();
		}
		return notesId;
	}

	/**
	 * Method to fecth min or max Conversation within the given time range
	 * 
	 * @param isMax
	 *            boolean value indicating to fetch the max or min value
	 */
	private Long getMaxAndMinConversationForYear(String tableName, Long woIdStart, Long woIdEnd, boolean isMax) throws Exception {
		// Same range aggregate over CREATEDTIME and CONVERSATIONID. Unlike the sibling methods, it
		// does not pass query errors on to the caller.
		Long conversationID = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		if (isMax) {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "CONVERSATIONID").maximum());
		}
		else {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "CONVERSATIONID").minimum());
		}

		Criteria startLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), woIdStart, 4);
		Criteria endLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), woIdEnd, 6);
		startLimit = startLimit.and(endLimit);
		sqImpl.setCriteria(startLimit);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sqImpl, conn);
			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					conversationID = (Long) value;
				}
			}
			ds.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The connection is closed whether or not the query succeeded. A failure in close
			// itself still propagates to the caller.
			if (conn != null) {
				conn.close();
			}
		}
		return conversationID;
	}

	/**
	 * Earliest CREATEDTIME over the whole table. No criteria is set, so every row is considered,
	 * and an empty table gives null.
	 */
	public Long getFirstWorkOrderCreatedTime(String tableName) throws Exception {
		Long createdTime = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME").minimum());
		Criteria crit = null;
		sqImpl.setCriteria(crit);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		conn = relapi.getConnection();
		ds = relapi.executeQuery(sqImpl, conn);
		while (ds.next()) {
			Object value = ds.getValue(1);
			if (value != null) {
				createdTime = (Long) value;
			}
		}
		ds.close();
		if (conn != null) {
			conn.close();
		}
		return createdTime;
	}
}
