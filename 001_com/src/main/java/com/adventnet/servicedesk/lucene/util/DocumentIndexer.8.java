package com.adventnet.servicedesk.lucene.util;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Builds the Lucene documents for the search index, one method per module. Every document gets
 * "module", "table", "departmentid" and "id" first, so searches can filter by module and
 * department and find the source row. Field names such as "udfchar1", "desc" and "account" are
 * reused across modules, so a query on them matches every module unless it also restricts "module"
 * or "table".
 */
public class DocumentIndexer 
{
	
	/**
	 * Builds a Contact document from a Requester row. departmentID and userId must be non-null,
	 * since toString() on a null Long throws NullPointerException. Every other argument may be
	 * null, and a null leaves its field out.
	 */
	private Document createContactDocument(Long departmentID, Long userId, 
			String name, String accName,String loginName, String jobTitle, String description,
			String emails, String phoneNos, Long createdTime, 
			String coFields1,String coFields2,String coFields3,String coFields4,String coFields5,
			String coFields6,String coFields7,String coFields8,String coFields9,String coFields10,
			String coFields11,String coFields12,Long coFields13,Long coFields14,Long coFields15,
			Long coFields16,String globalCoFields1,String globalCoFields2,String globalCoFields3,String globalCoFields4,String globalCoFields5,
			String globalCoFields6,String globalCoFields7,String globalCoFields8,String globalCoFields9,String globalCoFields10,
			String globalCoFields11,String globalCoFields12,Long globalCoFields13,Long globalCoFields14,Long globalCoFields15,
			Long globalCoFields16) 
			throws Exception {
		
		Document doc = new Document();
		// "module" and "table" are tokenized, so they match through the analyzer. "departmentid"
		// and "id" below are untokenized and match only as the exact decimal text, e.g. 42L is the
		// single term "42".
		doc.add(new Field("module", "Contact", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("table", "Requester", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("id", userId.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		// These base fields are skipped only when null. An empty string is still added as a field,
		// unlike the udfchar fields below.
		if(name != null){
			doc.add(new Field("contact", name, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accName != null){
			doc.add(new Field("account", accName, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(loginName != null){
			doc.add(new Field("login", loginName, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(jobTitle != null){
			doc.add(new Field("title", jobTitle, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(description != null){
			doc.add(new Field("desc", description, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(emails != null){                         
			doc.add(new Field("email", emails, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(phoneNos != null){
			doc.add(new Field("phone", phoneNos, Field.Store.YES, Field.Index.TOKENIZED));
		}
		// Stored as plain decimal text without padding, so term order is by characters: "999"
		// sorts after "1000". A term range on createdtime orders correctly only between values
		// with the same number of digits.
		if(createdTime != null){
			doc.add(new Field("createdtime", createdTime.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}	 
		// Custom text fields are left out when null or empty. coFields1 to coFields12 map to
		// udfchar1 to udfchar12 by position, so reordering the arguments moves values into other
		// fields.
		if(coFields1 != null && !"".equals(coFields1)){
			doc.add(new Field("udfchar1", coFields1, Field.Store.YES, Field.Index.TOKENIZED));
		}                                    
		if(coFields2 != null && !"".equals(coFields2) ){
			doc.add(new Field("udfchar2", coFields2, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields3 != null && !"".equals(coFields3) ){
			doc.add(new Field("udfchar3", coFields3, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields4 != null && !"".equals(coFields4) ){
			doc.add(new Field("udfchar4", coFields4, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields5 != null && !"".equals(coFields5) ){
			doc.add(new Field("udfchar5", coFields5, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields6 != null && !"".equals(coFields6) ){
			doc.add(new Field("udfchar6", coFields6, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields7 != null && !"".equals(coFields7) ){
			doc.add(new Field("udfchar7", coFields7, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields8 != null && !"".equals(coFields8) ){
			doc.add(new Field("udfchar8", coFields8, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields9 != null && !"".equals(coFields9) ){
			doc.add(new Field("udfchar9", coFields9, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields10 != null && !"".equals(coFields10) ){
			doc.add(new Field("udfchar10", coFields10, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields11 != null && !"".equals(coFields11) ){
			doc.add(new Field("udfchar11", coFields11, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(coFields12 != null && !"".equals(coFields12) ){
			doc.add(new Field("udfchar12", coFields12, Field.Store.YES, Field.Index.TOKENIZED));
		}
		// The Long fields coFields13 to coFields16 map to udflong1 to udflong4. A null value
		// leaves the field out. Otherwise the number is indexed untokenized, as its exact decimal
		// text.
		if(coFields13 != null && !"".equals(coFields13) ){
			doc.add(new Field("udflong1", coFields13.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(coFields14 != null && !"".equals(coFields14) ){
			doc.add(new Field("udflong2", coFields14.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(coFields15 != null && !"".equals(coFields15) ){
			doc.add(new Field("udflong3", coFields15.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(coFields16 != null && !"".equals(coFields16) ){
			doc.add(new Field("udflong4", coFields16.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(globalCoFields1 != null && !"".equals(globalCoFields1)){
			doc.add(new Field("globaludfchar1", globalCoFields1, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields2 != null && !"".equals(globalCoFields2) ){
			doc.add(new Field("globaludfchar2", globalCoFields2, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields3 != null && !"".equals(globalCoFields3) ){
			doc.add(new Field("globaludfchar3", globalCoFields3, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields4 != null && !"".equals(globalCoFields4) ){
			doc.add(new Field("globaludfchar4", globalCoFields4, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields5 != null && !"".equals(globalCoFields5) ){
			doc.add(new Field("globaludfchar5", globalCoFields5, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields6 != null && !"".equals(globalCoFields6) ){
			doc.add(new Field("globaludfchar6", globalCoFields6, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields7 != null && !"".equals(globalCoFields7) ){
			doc.add(new Field("globaludfchar7", globalCoFields7, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields8 != null && !"".equals(globalCoFields8) ){
			doc.add(new Field("globaludfchar8", globalCoFields8, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields9 != null && !"".equals(globalCoFields9) ){
			doc.add(new Field("globaludfchar9", globalCoFields9, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields10 != null && !"".equals(globalCoFields10) ){
			doc.add(new Field("globaludfchar10", globalCoFields10, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields11 != null && !"".equals(globalCoFields11) ){
			doc.add(new Field("globaludfchar11", globalCoFields11, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields12 != null && !"".equals(globalCoFields12) ){
			doc.add(new Field("globaludfchar12", globalCoFields12, Field.Store.YES, Field.Index.TOKENIZED));
		}
		// Unlike udflong1 to udflong4, the global long fields are indexed tokenized. Queries on
		// globaludflong1 to globaludflong4 therefore go through the analyzer rather than matching
		// a raw term.
		if(globalCoFields13 != null && !"".equals(globalCoFields13) ){
			doc.add(new Field("globaludflong1", globalCoFields13.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields14 != null && !"".equals(globalCoFields14) ){
			doc.add(new Field("globaludflong2", globalCoFields14.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields15 != null && !"".equals(globalCoFields15) ){
			doc.add(new Field("globaludflong3", globalCoFields15.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalCoFields16 != null && !"".equals(globalCoFields16) ){
			doc.add(new Field("globaludflong4", globalCoFields16.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		return doc;
	}
	
	/**
	 * Builds an Account document from a Customer row. departmentID, custId and priAccID must all
	 * be non-null or toString() throws. Text arguments may be null. The udf, product and sales
	 * arguments are also skipped when empty.
	 */
	private Document createAccountDocument(Long departmentID, Long custId, Long priAccID,
			String name, String description, String address, String emailId, String webUrl,
			String fax, Long createdTime, String accFields1,String accFields2,String accFields3,String accFields4,
			String accFields5,String accFields6,String accFields7,String accFields8,String accFields9,
			String accFields10,String accFields11,String accFields12,Long accFields13,Long accFields14,Long accFields15,
			Long accFields16, String attachmentNames, String domainNames, String globalAccFields1,String globalAccFields2,String globalAccFields3,String globalAccFields4,
			String globalAccFields5,String globalAccFields6,String globalAccFields7,String globalAccFields8,String globalAccFields9,
			String globalAccFields10,String globalAccFields11,String globalAccFields12,Long globalAccFields13,Long globalAccFields14,Long globalAccFields15,
			Long globalAccFields16, String account_products, String sales_fields) 
			throws Exception {
		
		Document doc = new Document();
		doc.add(new Field("module", "Account", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("table", "Customer", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		// custId goes to "primaryid" and priAccID goes to "id". Code that reads "id" from an
		// account hit gets priAccID.
		doc.add(new Field("primaryid", custId.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("id", priAccID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(name != null){
			doc.add(new Field("account", name, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(description != null){
			doc.add(new Field("desc", description, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(address != null){
			doc.add(new Field("address", address, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(emailId != null){                         
			doc.add(new Field("email", emailId, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(webUrl != null){
			doc.add(new Field("website", webUrl, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(fax != null){
			doc.add(new Field("fax", fax, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(createdTime != null){
			doc.add(new Field("createdtime", createdTime.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		// attachmentNames and domainNames arrive as single strings. Tokenizing lets a search match
		// any one name within them.
		if(attachmentNames != null){
			doc.add(new Field("attachment", attachmentNames, Field.Store.YES, Field.Index.TOKENIZED));
		}  
		if(domainNames != null){
			doc.add(new Field("domain", domainNames, Field.Store.YES, Field.Index.TOKENIZED));
		}  
		if(accFields1 != null && !"".equals(accFields1)){
			doc.add(new Field("udfchar1", accFields1, Field.Store.YES, Field.Index.TOKENIZED));
		}                                    
		if(accFields2 != null && !"".equals(accFields2) ){
			doc.add(new Field("udfchar2", accFields2, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields3 != null && !"".equals(accFields3) ){
			doc.add(new Field("udfchar3", accFields3, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields4 != null && !"".equals(accFields4) ){
			doc.add(new Field("udfchar4", accFields4, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields5 != null && !"".equals(accFields5) ){
			doc.add(new Field("udfchar5", accFields5, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields6 != null && !"".equals(accFields6) ){
			doc.add(new Field("udfchar6", accFields6, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields7 != null && !"".equals(accFields7) ){
			doc.add(new Field("udfchar7", accFields7, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields8 != null && !"".equals(accFields8) ){
			doc.add(new Field("udfchar8", accFields8, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields9 != null && !"".equals(accFields9) ){
			doc.add(new Field("udfchar9", accFields9, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields10 != null && !"".equals(accFields10) ){
			doc.add(new Field("udfchar10", accFields10, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields11 != null && !"".equals(accFields11) ){
			doc.add(new Field("udfchar11", accFields11, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields12 != null && !"".equals(accFields12) ){
			doc.add(new Field("udfchar12", accFields12, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(accFields13 != null && !"".equals(accFields13) ){
			doc.add(new Field("udflong1", accFields13.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(accFields14 != null && !"".equals(accFields14) ){
			doc.add(new Field("udflong2", accFields14.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(accFields15 != null && !"".equals(accFields15) ){
			doc.add(new Field("udflong3", accFields15.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(accFields16 != null && !"".equals(accFields16) ){
			doc.add(new Field("udflong4", accFields16.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(globalAccFields1 != null && !"".equals(globalAccFields1)){
			doc.add(new Field("globaludfchar1", globalAccFields1, Field.Store.YES, Field.Index.TOKENIZED));
		}                                    
		if(globalAccFields2 != null && !"".equals(globalAccFields2) ){
			doc.add(new Field("globaludfchar2", globalAccFields2, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields3 != null && !"".equals(globalAccFields3) ){
			doc.add(new Field("globaludfchar3", globalAccFields3, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields4 != null && !"".equals(globalAccFields4) ){
			doc.add(new Field("globaludfchar4", globalAccFields4, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields5 != null && !"".equals(globalAccFields5) ){
			doc.add(new Field("globaludfchar5", globalAccFields5, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields6 != null && !"".equals(globalAccFields6) ){
			doc.add(new Field("globaludfchar6", globalAccFields6, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields7 != null && !"".equals(globalAccFields7) ){
			doc.add(new Field("globaludfchar7", globalAccFields7, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields8 != null && !"".equals(globalAccFields8) ){
			doc.add(new Field("globaludfchar8", globalAccFields8, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields9 != null && !"".equals(globalAccFields9) ){
			doc.add(new Field("globaludfchar9", globalAccFields9, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields10 != null && !"".equals(globalAccFields10) ){
			doc.add(new Field("globaludfchar10", globalAccFields10, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields11 != null && !"".equals(globalAccFields11) ){
			doc.add(new Field("globaludfchar11", globalAccFields11, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields12 != null && !"".equals(globalAccFields12) ){
			doc.add(new Field("globaludfchar12", globalAccFields12, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields13 != null && !"".equals(globalAccFields13) ){
			doc.add(new Field("globaludflong1", globalAccFields13.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields14 != null && !"".equals(globalAccFields14) ){
			doc.add(new Field("globaludflong2", globalAccFields14.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields15 != null && !"".equals(globalAccFields15) ){
			doc.add(new Field("globaludflong3", globalAccFields15.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(globalAccFields16 != null && !"".equals(globalAccFields16) ){
			doc.add(new Field("globaludflong4", globalAccFields16.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		
		// account_products and sales_fields are left out when null or empty, like the custom
		// fields.
		if(account_products != null && !"".equals(account_products)){
			doc.add(new Field("account_products", account_products, Field.Store.YES, Field.Index.TOKENIZED));
		}
		
		if(sales_fields != null && !"".equals(sales_fields)){
			doc.add(new Field("sales_fields", sales_fields, Field.Store.YES, Field.Index.TOKENIZED));
		}
		
		
		return doc;
	}
	
	/**
	 * Builds a Contract document from a ServiceContract row. departmentID and contractID must be
	 * non-null. Each text argument is optional and is skipped only when null, so an empty string
	 * is still indexed.
	 */
	private Document createContractDocument(Long departmentID, Long contractID,
			String name, String description, String contractNumber,
			String acctName, String createdBy, String productName, String statusName, 
			String supportPlan, String attachmentNames, String serviceNames) 
			throws Exception {
		
		Document doc = new Document();
		doc.add(new Field("module", "Contract", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("table", "ServiceContract", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("id", contractID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(name != null){
			doc.add(new Field("contract", name, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(description != null){
			doc.add(new Field("desc", description, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(contractNumber != null){
			doc.add(new Field("contractno", contractNumber, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(acctName != null){
			doc.add(new Field("account", acctName, Field.Store.YES, Field.Index.TOKENIZED));
		}		                                    	                                    
		if(createdBy != null){                         
			doc.add(new Field("createdby", createdBy, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(productName != null){
			doc.add(new Field("product", productName, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(statusName != null){
			doc.add(new Field("status", statusName, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(supportPlan != null){
			doc.add(new Field("supportplan", supportPlan, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(attachmentNames != null){
			doc.add(new Field("attachment", attachmentNames, Field.Store.YES, Field.Index.TOKENIZED));
		}  
		if(serviceNames != null){
			doc.add(new Field("service", serviceNames, Field.Store.YES, Field.Index.TOKENIZED));
		}  
		
		return doc;
	}
	
	/**
	 * Builds a Support document from an ErrorLog row. departmentID and errorLogId must be
	 * non-null. createdTime, message, errorModule and probableCause are optional.
	 */
	private Document createSupportDocument(Long departmentID, Long errorLogId,
			String message, String errorModule, String probableCause, 
			Long createdTime) 
			throws Exception {
		
		Document doc = new Document();
		doc.add(new Field("module", "Support", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("table", "ErrorLog", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("id", errorLogId.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(createdTime != null){
			doc.add(new Field("createdtime", createdTime.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if(message != null){
			doc.add(new Field("message", message, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(errorModule != null){
			// This adds a second value under the field name "module", next to "Support". A query
			// on module can match either value. A stored lookup by the name "module" returns the
			// first value added, "Support".
			doc.add(new Field("module", errorModule, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(probableCause != null){
			doc.add(new Field("cause", probableCause, Field.Store.YES, Field.Index.TOKENIZED));
		}		                                    	                                    
		                                   
		return doc;
	}

}
