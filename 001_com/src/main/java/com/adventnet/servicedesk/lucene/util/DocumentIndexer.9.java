package com.adventnet.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class DocumentIndexer {

	/**
	 * Builds one Lucene document for a product. departmentID and productId must not be null
	 * because toString() is called on both. Every other argument is optional, and a null value
	 * leaves its field out of the document. Every field is stored, so search hits can show the
	 * values without a second database read.
	 */
	private Document createProductDocument(Long departmentID,Integer productId,String name,String description,String partNo,Double unitPrice,Integer warrantyPeriod ,String proFields1, String proFields2, String proFields3, String proFields4, String proFields5, String proFields6, String proFields7, String proFields8, String proFields9, String proFields10, String proFields11, String proFields12, Long proFieldsLong1, Long proFieldsLong2, Long proFieldsLong3, Long proFieldsLong4, Long proFieldsDate1, Long proFieldsDate2, Long proFieldsDate3, Long proFieldsDate4,String productTypeName ) throws Exception{
		Document doc = new Document();
		// These two constant fields go on every product document, so a search can limit hits to
		// products. They are tokenized, so a query has to go through the same analyzer as the
		// indexed text.
		doc.add(new Field("module","Product", Field.Store.YES, Field.Index.TOKENIZED));	
		doc.add(new Field("table","ComponentDefinition", Field.Store.YES, Field.Index.TOKENIZED));	
		// UN_TOKENIZED indexes the whole value as one term, so department 12 matches only the
		// exact term "12" and never part of a longer number.
		doc.add(new Field("departmentid",departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));	
		// The id is kept as a single exact term so one product's document can be found by its id
		// alone.
		doc.add(new Field("id",productId.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));	
		if(name!=null){
			doc.add(new Field("product",name, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(description!=null){
			doc.add(new Field("desc",description, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(partNo!=null){
			doc.add(new Field("partno",partNo, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(unitPrice!=null){
			// Double.toString gives the indexed text, so 12.5 becomes "12.5" and 100 becomes
			// "100.0". A query for "100" will not match that term.
			doc.add(new Field("unitprice",unitPrice.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(warrantyPeriod!=null){
			doc.add(new Field("warrantyperiod",warrantyPeriod.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(productTypeName!=null){
			doc.add(new Field("producttypename",productTypeName.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		// Custom text fields are skipped when null or empty, so no empty udfchar field is ever
		// added. Each value is tokenized, so single words inside it can match.
		if(proFields1!=null && !"".equals(proFields1)){
			doc.add(new Field("udfchar1",proFields1.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields2!=null && !"".equals(proFields2)){
			doc.add(new Field("udfchar2",proFields2.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields3!=null && !"".equals(proFields3)){
			doc.add(new Field("udfchar3",proFields3.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields4!=null && !"".equals(proFields4)){
			doc.add(new Field("udfchar4",proFields4.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields5!=null && !"".equals(proFields5)){
			doc.add(new Field("udfchar5",proFields5.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields6!=null && !"".equals(proFields6)){
			doc.add(new Field("udfchar6",proFields6.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields7!=null && !"".equals(proFields7)){
			doc.add(new Field("udfchar7",proFields7.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields8!=null && !"".equals(proFields8)){
			doc.add(new Field("udfchar8",proFields8.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields9!=null && !"".equals(proFields9)){
			doc.add(new Field("udfchar9",proFields9.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields10!=null && !"".equals(proFields10)){
			doc.add(new Field("udfchar10",proFields10.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields11!=null && !"".equals(proFields11)){
			doc.add(new Field("udfchar11",proFields11.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFields12!=null && !"".equals(proFields12)){
			doc.add(new Field("udfchar12",proFields12.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		// Custom number fields are indexed untokenized, so 4500 is the single term "4500" and a
		// query must give the whole number.
		if(proFieldsLong1!=null && !"".equals(proFieldsLong1)){
			doc.add(new Field("udflong1",proFieldsLong1.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(proFieldsLong2!=null && !"".equals(proFieldsLong2)){
			doc.add(new Field("udflong2",proFieldsLong2.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(proFieldsLong3!=null && !"".equals(proFieldsLong3)){
			doc.add(new Field("udflong3",proFieldsLong3.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(proFieldsLong4!=null && !"".equals(proFieldsLong4)){
			doc.add(new Field("udflong4",proFieldsLong4.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		// Date fields hold the Long's decimal text, such as 1700000000000, and are tokenized,
		// unlike the udflong fields.
		if(proFieldsDate1!=null && !"".equals(proFieldsDate1)){
			doc.add(new Field("udfdate1",proFieldsDate1.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFieldsDate2!=null && !"".equals(proFieldsDate2)){
			doc.add(new Field("udfdate2",proFieldsDate2.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFieldsDate3!=null && !"".equals(proFieldsDate3)){
			doc.add(new Field("udfdate3",proFieldsDate3.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(proFieldsDate4!=null && !"".equals(proFieldsDate4)){
			doc.add(new Field("udfdate4",proFieldsDate4.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		return doc;
	}
	
	/**
	 * Loads one solution and its related rows by SOLUTIONID. Every join is a left join, so a
	 * solution with no keywords, creation info or attachments still returns its Solution row.
	 */
	private DataObject getSolutionDetails(Long solId) throws Exception{
		Table tb = Table.getTable("Solution");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("Solution","Solution_Fields",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2 = new Join("Solution","KB_Topics",new String[]{"TOPICID"},new String[]{"TOPICID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Join join3 = new Join("Solution","Solution_Keywords",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("Solution","SolutionInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		Join join5 = new Join("Solution","SolutionCreationInfo",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join5);
		// The creator's AaaUser row is reached only through SolutionCreationInfo.CREATEDBY, and
		// only its id and first name are selected.
		Join join6 = new Join("SolutionCreationInfo","AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		Join join7 = new Join("Solution","SolutionsAttachment",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join7);
		// The attachment names are reached through the SolutionsAttachment link table, so a
		// solution with several attachments returns one link row for each.
		Join join8 = new Join("SolutionsAttachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join8);
		sqImpl.addSelectColumn(Column.getColumn("Solution","*"));
		sqImpl.addSelectColumn(Column.getColumn("KB_Topics","*"));
		sqImpl.addSelectColumn(Column.getColumn("Solution_Fields","*"));
		sqImpl.addSelectColumn(Column.getColumn("Solution_Keywords","*"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionCreationInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("SolutionsAttachment","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
		Criteria crit = new Criteria(Column.getColumn("Solution","SOLUTIONID"),solId, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}
	
	/**
	 * Loads one contact by AaaUser USER_ID together with its login, contact info, requester links
	 * and custom fields.
	 */
	private DataObject getContactDetails(Long userId) throws Exception{
		Table tb = Table.getTable("AaaUser");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		// This is an inner join, so a user without an SDUser row gives an empty result rather than
		// a partial one.
		Join join1 = new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN);
		sqImpl.addJoin(join1);
		Join join2 = new Join("SDUser","AaaUserContactInfo",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Join join3 = new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.INNER_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("SDUser","AaaLogin",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		// Customer_Requester is keyed by REQUESTER_ID, which holds the SDUser USERID.
		Join join5 = new Join("SDUser","Customer_Requester",new String[]{"USERID"},new String[]{"REQUESTER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join5);
		Join join6 = new Join("AaaUser","GlobalContact_Fields",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","DESCRIPTION"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser","CREATEDTIME"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","JOBTITLE"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","SECONDEMAILID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
		sqImpl.addSelectColumn(Column.getColumn("Customer_Requester","*"));
		// From GlobalContact_Fields only the key, the twelve UDF_CHAR columns and the four
		// UDF_LONG columns are read.
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","USERID"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR1"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR2"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR3"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR4"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR5"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR6"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR7"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR8"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR9"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR10"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR11"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_CHAR12"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG1"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG2"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG3"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalContact_Fields","UDF_LONG4"));
		Criteria crit1 = new Criteria(Column.getColumn("AaaUser","USER_ID"),userId, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit1);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}
	
	/**
	 * Loads one account by ORG_ID. Every join is a left join, so an organization with no contact
	 * info, address, attachment, custom fields or domain still returns its own row.
	 */
	private DataObject getCustomerDetails(Long custId) throws Exception{
		Table tb = Table.getTable("AaaOrganization");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("AaaOrganization","AaaOrgContactInfo",new String[]{"ORG_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2 = new Join("AaaOrgContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		// The postal address is reached through the AaaOrgPostalAddr link table. Both link tables
		// are selected, so the returned rows keep the link to each address and contact record.
		Join join3 = new Join("AaaOrganization","AaaOrgPostalAddr",new String[]{"ORG_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("AaaOrgPostalAddr","AaaPostalAddress",new String[]{"POSTALADDR_ID"},new String[]{"POSTALADDR_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		// CustomerAttachment.CUSTOMERID, GlobalAccount_Fields.ACCOUNTID and
		// Account_DomainName.ACCOUNTID all hold the organization's ORG_ID.
		Join join5 = new Join("AaaOrganization","CustomerAttachment",new String[]{"ORG_ID"},new String[]{"CUSTOMERID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join5);
		Join join6 = new Join("CustomerAttachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		Join join7 = new Join("AaaOrganization", "GlobalAccount_Fields", new String[] { "ORG_ID" },new String[] { "ACCOUNTID" }, Join.LEFT_JOIN);
	    sqImpl.addJoin(join7);			
	    Join join8 = new Join("AaaOrganization","Account_DomainName",new String[]{"ORG_ID"},new String[]{"ACCOUNTID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join8);
		sqImpl.addSelectColumn(Column.getColumn("AaaOrganization","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaOrgContactInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaOrgPostalAddr","*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress","*"));
		sqImpl.addSelectColumn(Column.getColumn("CustomerAttachment","*"));
		sqImpl.addSelectColumn(Column.getColumn("Account_DomainName","*"));        
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "ACCOUNTID"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR1"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR2"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR3"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR4"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR5"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR6"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR7"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR8"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR9"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR10"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR11"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_CHAR12"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_LONG1"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_LONG2"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_LONG3"));
		sqImpl.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "UDF_LONG4"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));   
		Criteria crit = new Criteria(Column.getColumn("AaaOrganization","ORG_ID"),custId, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}
}
