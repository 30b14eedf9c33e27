package com.adventnet.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class DocumentIndexer{
	
	private static Logger out = Logger.getLogger(DocumentIndexer.class.getName());
	/**
	 * There is a single static writer, replaced by every branch of createActiveIndex, so two
	 * builds running at once would share and overwrite it.
	 */
	private static IndexWriter writer = null;
	private static Analyzer analyzer = new StandardAnalyzer();
	
	/**
	 * Builds the active index for Requests, Archive Requests, Solutions, Contacts, Accounts, Contracts or Products
	 * @param module
	 * @param startYear
	 * @param endYear
	 *
	 */
	private void createActiveIndex(String module, String startYear, String endYear) throws Exception {
		try {
			if("request".equals(module)) {
				 long s=System.currentTimeMillis();
				 /*
				  * If no startYear is given, start from the year the first request was created,
				  * or from the current year when there is none.
				  */
				 if(startYear == null) {
					 Long startTime = getFirstWorkOrderCreatedTime("WorkOrder");
					 if(startTime != null) {
						 startYear = DateTime.longdateToString(startTime, "yyyy");
					 } else {
						 startYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
					 }
				 }
				// A non-numeric year throws NumberFormatException, which the outermost catch
				// handles, so nothing is indexed for the module.
				int stYear = Integer.parseInt(startYear.trim());
				
				int enYear = Calendar.getInstance().get(Calendar.YEAR);
				if(endYear != null) {
					enYear = Integer.parseInt(endYear.trim());
				} 
				// This is negative when endYear precedes startYear, and then no year is indexed. A
				// startYear of Y and an endYear of Y+2 give count 2 and index three years: Y, Y+1
				// and Y+2.
				int count = enYear - stYear; 
				for(int l=0;l<=count;l++) {
				 try{
						// This is read again for every year, so a changed config value takes
						// effect from the next year.
						int loopCount =  getGlobalConfigLoopCount();
						out.log(Level.INFO, "active req loopCount:  "+loopCount);
						
						int sYear = stYear + l;
						String childDirName = Integer.toString(sYear);
						out.log(Level.INFO, "Indexing Year:  "+childDirName);
					 
			    	Directory dir = checkAndCreateIndexFileForRequest("Request",childDirName,"Active",true);
			    	out.log(Level.INFO, "File Path is " +dir);
					// create=false opens the index already in dir for appending instead of
					// starting an empty one. Each year has its own child directory and its own
					// writer, closed in the finally below before the next year opens one.
					writer = new IndexWriter(dir,analyzer,false);
					// These are the bounds of the whole calendar year sYear, from <sYear>-1-1
					// 0:0:00 to <sYear>-12-31 23:59:59. Work orders, conversations and notes are
					// all limited to this window.
					String dayStart =   sYear+"-"+1+"-"+1+" "+0+":"+0+":00" ;
					String dayEnd = sYear+"-"+12+"-"+31+" "+23+":"+59+":59";
					Long woIdStart = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss");
					Long woIdEnd = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss");
					
					try{
						Long maxWO = getMaxAndMinWorkOrderForYear("WorkOrder", woIdStart, woIdEnd, true); 
						Long minWO = getMaxAndMinWorkOrderForYear("WorkOrder", woIdStart, woIdEnd, false); 
						int wocount = 0;
						// Both values are null when the year has no rows, and a null minWO skips
						// the batch loop entirely. A max equal to the min gives exactly one batch.
						if(maxWO != null  && minWO != null){
							wocount = (maxWO.intValue()-minWO.intValue());
						}
						
						int woLoop = 0;
						if(wocount > 0){
							// A loop count of 0 makes this division throw when wocount is above 0.
							// The catch below then skips work orders for the year, while
							// conversations and notes still run.
							woLoop = (wocount/loopCount);
						}
						if(minWO != null){
							Long x = minWO;
							Long y = new Long(x.longValue()+loopCount);
							DataObject dobj = null;
							// Runs woLoop+1 batches so the last partial range is covered. With
							// minWO 1000, maxWO 2200 and loopCount 500, wocount is 1200 and woLoop
							// is 2, giving batches 1000-1500, 1501-2000 and 2001-2500.
							for(int i=0;i<=woLoop;i++){
								try{
									dobj = getWorkOrderDetails(x,y,woIdStart,woIdEnd,null);
									addRequestsToIndex(dobj,true);
									// The next batch starts one past the old upper bound, and that
									// bound moves by loopCount. If the calls above throw, x and y
									// stay unchanged, so the next pass requests the same range
									// again.
									x = new Long(y.longValue()+1);
									y = new Long(y.longValue()+loopCount);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
							}
						} 
					} catch(Exception e){
						e.printStackTrace();
					}
					
					// Conversations are indexed only when the config value is exactly "true"; null
					// or any other text skips them.
					if("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
						try{
							Long maxConvers = getMaxAndMinConversationForYear("Conversation", woIdStart, woIdEnd, true);
							Long minConvers = getMaxAndMinConversationForYear("Conversation", woIdStart, woIdEnd, false);
							int conversCount = 0;
							if(maxConvers != null && minConvers != null){
								conversCount = (maxConvers.intValue()-minConvers.intValue());
							}
							int conversLoop = 0;
							if(conversCount > 0){
								conversLoop = (conversCount/loopCount);
							}
							if(minConvers != null){
								Long g = minConvers;
								Long h = new Long(g.longValue()+loopCount);
								DataObject dobj = null;
								// Here the upper bound is computed from the new lower bound, so
								// each window after the first spans loopCount+1 ids. With
								// minConvers 1000 and loopCount 500 the windows are 1000-1500,
								// 1501-2001 and 2002-2502.
								for(int i=0;i<=conversLoop;i++){
									try{
										dobj = getConversationDetails(g,h,woIdStart,woIdEnd,null);
										addConversationToIndex(dobj,true);
										g = new Long(h.longValue()+1);
										h = new Long(g.longValue()+loopCount);
										dobj = null;
									} catch(Exception e){
										e.printStackTrace();
									}
								}
							} 
						} catch(Exception e){
							e.printStackTrace();
						}
					}
					
					try{
						Long maxNotes = getMaxAndMinNotesForYear("Notes", woIdStart, woIdEnd, true); 
						Long minNotes = getMaxAndMinNotesForYear("Notes", woIdStart, woIdEnd, false); 
						int notesCount = 0;
						if(maxNotes != null  && minNotes != null){
							notesCount = (maxNotes.intValue()-minNotes.intValue());
						}
						
						int notesLoop = 0;
						if(notesCount > 0){
							notesLoop = (notesCount/loopCount);
						}
						if(minNotes != null){
							Long g = minNotes;
							Long h = new Long(g.longValue()+loopCount);
							DataObject dobj = null;
							for(int i=0;i<=notesLoop;i++){
								try{
									dobj = getNotesDetails(g,h,woIdStart,woIdEnd,null);
									addNotesToIndex(dobj);
									// Notes use the same windowing as conversations: the next
									// upper bound is g+loopCount, not the old bound plus
									// loopCount.
									g = new Long(h.longValue()+1);
									h = new Long(g.longValue()+loopCount);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
							}
						} 
					} catch(Exception e){
						e.printStackTrace();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				finally{
					closeIndex( );
				}
				}
				 long e=System.currentTimeMillis();
			     // This is integer division, so runs shorter than a minute log 0.
			     long minutes=(e-s)/(1000*60);
			     out.log(Level.INFO, "Requests Indexed Successfully");
			     out.log(Level.INFO, "Total Time taken for Requests::: "+minutes+" Minutes");
			} else if("archive".equals(module)) {				 
				 long s=System.currentTimeMillis();
				 /*
				  * If no startYear is given, start from the year the first archived request was created,
				  * or from the current year when there is none.
				  */
				 if(startYear == null) {
					 Long startTime = getFirstWorkOrderCreatedTime("Arc_WorkOrder");
					 if(startTime != null) {
						 startYear = DateTime.longdateToString(startTime, "yyyy");
					 } else {
						 startYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
					 }
				 }
				int stYear = Integer.parseInt(startYear.trim());
				
				int enYear = Calendar.getInstance().get(Calendar.YEAR);
				if(endYear != null) {
					enYear = Integer.parseInt(endYear.trim());
				} 
				int count = enYear - stYear; 
				// Archive requests follow the same per-year scheme as active requests, reading the
				// Arc_ tables and writing to the Archive directories.
				for(int l=0;l<=count;l++) {
				 try{
						int loopCount =  getGlobalConfigLoopCount();
						out.log(Level.INFO, "archive req loopCount:  "+loopCount);
						
						int sYear = stYear + l;
						String childDirName = Integer.toString(sYear);
						out.log(Level.INFO, "Indexing Year:  "+childDirName);
					 
			    	Directory dir = checkAndCreateIndexFileForRequest("Request",childDirName,"Archive",true);
			    	out.log(Level.INFO, "File Path is " +dir);
					writer = new IndexWriter(dir,analyzer,false);
					String dayStart =   sYear+"-"+1+"-"+1+" "+0+":"+0+":00" ;
					String dayEnd = sYear+"-"+12+"-"+31+" "+23+":"+59+":59";
					Long woIdStart = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss");
					Long woIdEnd = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss");
					
					try{
						Long maxWO = getMaxAndMinWorkOrderForYear("Arc_WorkOrder", woIdStart, woIdEnd, true); 
						Long minWO = getMaxAndMinWorkOrderForYear("Arc_WorkOrder", woIdStart, woIdEnd, false); 
						int wocount = 0;
						if(maxWO != null  && minWO != null){
							wocount = (maxWO.intValue()-minWO.intValue());
						}
						
						int woLoop = 0;
						if(wocount > 0){
							woLoop = (wocount/loopCount);
						}
						if(minWO != null){
							Long x = minWO;
							Long y = new Long(x.longValue()+loopCount);
							DataObject dobj = null;
							for(int i=0;i<=woLoop;i++){
								try{
									dobj = getArchWODetails(x,y,woIdStart,woIdEnd,null);
									addArchRequestsToIndex(dobj,true);
									x = new Long(y.longValue()+1);
									y = new Long(y.longValue()+loopCount);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
							}
						} 
					} catch(Exception e){
						e.printStackTrace();
					}
					
					if("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
						try{
							Long maxConvers = getMaxAndMinConversationForYear("Arc_Conversation", woIdStart, woIdEnd, true);
							Long minConvers = getMaxAndMinConversationForYear("Arc_Conversation", woIdStart, woIdEnd, false);
							int conversCount = 0;
							if(maxConvers != null && minConvers != null){
								conversCount = (maxConvers.intValue()-minConvers.intValue());
							}
							int conversLoop = 0;
							if(conversCount > 0){
								conversLoop = (conversCount/loopCount);
							}
							if(minConvers != null){
								Long g = minConvers;
								Long h = new Long(g.longValue()+loopCount);
								DataObject dobj = null;
								for(int i=0;i<=conversLoop;i++){
									try{
										dobj = getArchConversationDetails(g,h,woIdStart,woIdEnd,null);
										addArchConversationToIndex(dobj,true);
										// Conversation windows advance as for active requests,
										// with each later window spanning loopCount+1 ids.
										g=new Long(h.longValue()+1);
										h=new Long(g.longValue()+loopCount);
										dobj = null;
									} catch(Exception e){
										e.printStackTrace();
									}
								}
							} 
						} catch(Exception e){
							e.printStackTrace();
						}
					}
					
					try{
						Long maxNotes = getMaxAndMinNotesForYear("Arc_WorkOrder_Notes", woIdStart, woIdEnd, true); 
						Long minNotes = getMaxAndMinNotesForYear("Arc_WorkOrder_Notes", woIdStart, woIdEnd, false); 
						int notesCount = 0;
						if(maxNotes != null  && minNotes != null){
							notesCount = (maxNotes.intValue()-minNotes.intValue());
						}
						
						int notesLoop = 0;
						if(notesCount > 0){
							notesLoop = (notesCount/loopCount);
						}
						if(minNotes != null){
							Long g = minNotes;
							Long h = new Long(g.longValue()+loopCount);
							DataObject dobj = null;
							for(int i=0;i<=notesLoop;i++){
								try{
									dobj = getArchNotesDetails(g,h,woIdStart,woIdEnd,null);
									addArchNotesToIndex(dobj);
									g = new Long(h.longValue()+1);
									h = new Long(g.longValue()+loopCount);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
							}
						} 
					} catch(Exception e){
						e.printStackTrace();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				finally{
					closeIndex( );
				}

				}
				 long e=System.currentTimeMillis();
			     long minutes=(e-s)/(1000*60);
			     out.log(Level.INFO, "Archive Requests Indexed Successfully");
			     out.log(Level.INFO, "Total Time taken for Archive Requests::: "+minutes+" Minutes");
			} else if("solution".equals(module)) {				 
				 try {
					 long s=System.currentTimeMillis();
				     Directory dir = checkAndCreateIndexFile("Solution","Active",true);
				     out.log(Level.INFO, "File is " +dir);
			         writer = new IndexWriter(dir,analyzer,false);
					 try {	
							Table tb = Table.getTable("Solution");
							SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
							sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
							sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID"));
							// A null criteria selects every solution in one query, with no
							// batching.
							Criteria solCrit = null;
							sqImpl.setCriteria(solCrit);
							DataObject soDobj  = DataAccess.get(sqImpl);
							
							if(soDobj!= null && !soDobj.isEmpty()){
								Iterator it = soDobj.getRows("Solution");
								while(it.hasNext()){
									Row rc = (Row)it.next();
									Long solID = (Long)rc.get("SOLUTIONID");
									Long topicID = (Long)rc.get("TOPICID");
									Criteria topicCrit = new Criteria(Column.getColumn("KB_Topics","TOPICID"),topicID,0);
									// This stays null when the topic row is missing, and the
									// solution and its comments are still indexed without a
									// department.
									Long departmentID = null;
									DataObject topicDobj =  DataAccess.get("KB_Topics",topicCrit);
									if(topicDobj!= null && !topicDobj.isEmpty()){
										departmentID = (Long)(topicDobj.getFirstRow("KB_Topics").get("DEPARTMENTID"));
									}
									addSolutionDocumentToIndex(solID,departmentID,"Solution",true);
									addSolCommentsToIndex(solID,null,departmentID);
								}
							}
					 }catch( Exception e ){
						 e.printStackTrace();
					 }
					 long e=System.currentTimeMillis();
				     long minutes=(e-s)/(1000*60);
				     out.log(Level.INFO, "Solutions Indexed Successfully");
				     out.log(Level.INFO, "Total Time taken for Solutions::: "+minutes+" Minutes");				  
				 } catch(Exception e) {
					 e.printStackTrace();
				 }
				 finally{
						closeIndex( );
				}
			} else if("contact".equals(module)) {				 
				 try {
				     long s = System.currentTimeMillis();
				     Directory dir = checkAndCreateIndexFile("Contact","Active",true);
				     out.log(Level.INFO, "File is " +dir);
			         writer = new IndexWriter(dir,analyzer,false);
					 Long maxUserid = getMaxUserID();
					 out.log(Level.INFO, "Number of Contacts to be indexed:::  "+ maxUserid);
					 // maxUserid is the upper bound of the DEPARTMENTUSERID ranges. A null here
					 // throws, and the catch below skips contacts while closeIndex still runs.
					 int maxCount = maxUserid.intValue();
					 int contactLoop = 0;
					 // Contacts use a fixed batch size, independent of the configured loop count.
					 int loopCount = 50000;
					 if(maxCount > 0){
						contactLoop = (maxCount/loopCount);
					 }
					 DataObject contactDobj = null;
					 Long g = new Long(0);
					 Long h = new Long(loopCount);
					 // Runs contactLoop+1 batches starting at id 0. With maxCount 120000 the
					 // ranges are 0-50000, 50001-100001 and 100002-150002.
					 for(int i=0;i<=contactLoop;i++){
						try{
							Table tb = Table.getTable("DepartmentUser");
							SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
							sqImpl.addSelectColumn(Column.getColumn("DepartmentUser", "*"));
							Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser","USERTYPE"),"Contact",0);
							Criteria startLimit = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"),g,4);
							Criteria endLimit = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"),h,6);
							conCrit = conCrit.and(startLimit).and(endLimit);
							sqImpl.setCriteria(conCrit);
							contactDobj  = DataAccess.get(sqImpl);
					
							if(contactDobj!= null && !contactDobj.isEmpty()){
								Iterator it = contactDobj.getRows("DepartmentUser");
								while(it.hasNext()){
									Row rc = (Row)it.next();
									Long userID = (Long)rc.get("USERID");
									Long departmentID = (Long)rc.get("DEPARTMENTID");
									Criteria statusCrit = new Criteria(Column.getColumn("SDUser","USERID"), userID,0);
									DataObject statusDobj =  DataAccess.get("SDUser",statusCrit);
									String status = null;
									if(statusDobj != null && !statusDobj.isEmpty()){
										status = (String)(statusDobj.getFirstRow("SDUser").get("STATUS"));
									}
									// Only requesters whose SDUser STATUS is "ACTIVE" are indexed.
									// A missing SDUser row leaves status null and skips the
									// contact.
									if(status != null && "ACTIVE".equals(status)){
										addContactDocumentToIndex(userID,departmentID,"Requester");
									}
								}
							}  
							// g and h advance only after the batch succeeds. A thrown exception
							// leaves them unchanged, so the next pass repeats that range.
							g=new Long(h.longValue()+1);
				            h=new Long(g.longValue()+loopCount);
							contactDobj = null;
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				  long e=System.currentTimeMillis();
				  long minutes=(e-s)/(1000*60);
				  out.log(Level.INFO, "Contacts Indexed Successfully");
				  out.log(Level.INFO, "Total Time taken for Requesters::: "+minutes+" Minutes");	
				  } catch(Exception e) {
					 e.printStackTrace();
				  }
				  finally{
						closeIndex( );
				  }
			} else if("account".equals(module)) {				 
				 try {				     
					 long s = System.currentTimeMillis();
				     Directory dir = checkAndCreateIndexFile("Account","Active",true);
				     out.log(Level.INFO, "File is " +dir);
			         writer = new IndexWriter(dir,analyzer,false);  
					 Table tb = Table.getTable("Department_Account");
					 SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
					 sqImpl.addSelectColumn(Column.getColumn("Department_Account", "*"));
					 Criteria accCrit = null;
					 sqImpl.setCriteria(accCrit);
					 // All accounts are loaded in one query without batching.
					 DataObject accountDobj  = DataAccess.get(sqImpl);			
					 if(accountDobj!= null && !accountDobj.isEmpty()){
						Iterator it = accountDobj.getRows("Department_Account");
						while(it.hasNext()){
							Row rc = (Row)it.next();
							Long accID = (Long)rc.get("ACCOUNTID");
							Long departmentID = (Long)rc.get("DEPARTMENTID");
							addAccountDocumentToIndex(accID,departmentID,"Customer");
						}
					 }
					 long e=System.currentTimeMillis();
					 long minutes=(e-s)/(1000*60);
				     out.log(Level.INFO, "Accounts Indexed Successfully");
				     out.log(Level.INFO, "Total Time taken for Customers::: "+minutes+" Minutes");	
				  } catch(Exception e) {
				  e.printStackTrace();
				  }
				  finally{
						closeIndex( );
				  }
			} else if("contract".equals(module)) {				 
				 try{
					 long s=System.currentTimeMillis();
					 Directory dir = checkAndCreateIndexFile("Contract","Active",true);
					 out.log(Level.INFO, "File is " +dir);
					 writer = new IndexWriter(dir,analyzer,false);  	
			         Table tb = Table.getTable("ServiceCTR");
			         SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
			         sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
			         sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "DEPARTMENTID"));
			         Criteria contractCrit = null;
			         sqImpl.setCriteria(contractCrit);
			         DataObject contractDobj  = DataAccess.get(sqImpl);
					 
					 if(contractDobj!= null && !contractDobj.isEmpty()){
						 Iterator it = contractDobj.getRows("ServiceCTR");
						 while(it.hasNext()){
								Row rc = (Row)it.next();
								Long contractID = (Long)rc.get("CONTRACTID");
								Long departmentID = (Long)rc.get("DEPARTMENTID");
								addContractDocumentToIndex(contractID,departmentID,"ServiceContract");
							}
					 }
					 
					 long e=System.currentTimeMillis();
					 long minutes=(e-s)/(1000*60);
				     out.log(Level.INFO, "Contracts Indexed Successfully");
				     out.log(Level.INFO, "Total Time taken for Contracts::: "+minutes+" Minutes");	
				 	} catch(Exception e) {
				 		e.printStackTrace();
				 	}finally{
						closeIndex( );
					}	
			} else if("product".equals(module)) {				 
				 try{
					 long s=System.currentTimeMillis();
					 Directory dir = checkAndCreateIndexFile("Product","Active",true);
					 out.log(Level.INFO, "File is " +dir);
					 writer = new IndexWriter(dir,analyzer,false);  	
			         Table tb = Table.getTable("ComponentDefinition");
			         SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
			         sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			         sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "DEPARTMENTID"));
			         Criteria productCrit = null;
			         sqImpl.setCriteria(productCrit);
			         DataObject productcDO  = DataAccess.get(sqImpl);
			         if(productcDO!= null && !productcDO.isEmpty()){
						 Iterator it = productcDO.getRows("ComponentDefinition");
						 while(it.hasNext()){
								Row rc = (Row)it.next();
								// COMPONENTID is read as Integer, unlike the Long ids of the other
								// modules.
								Integer productId = (Integer)rc.get("COMPONENTID");
								Long deptId = (Long)rc.get("DEPARTMENTID");
								addProductDocumentToIndex(productId,deptId,"ComponentDefinition");
							}
					 }
					 long e=System.currentTimeMillis();
					 long minutes=(e-s)/(1000*60);
				     out.log(Level.INFO, "Products Indexed Successfully");
				     out.log(Level.INFO, "Total Time taken for products::: "+minutes+" Minutes");
				 	} catch(Exception e) {
				 		e.printStackTrace();
				 	} finally{
						closeIndex( );
					}	
			}
		} catch(Exception e) {
			// Every failure ends here or in an inner catch, so the method returns normally on any
			// error. An unrecognised module does nothing.
			e.printStackTrace();
		}
		
	}
}
