/*
 * Builds Lucene indexes of requests, archived requests, conversations, notes, solutions and
 * comments, contacts, accounts, contracts and products. main runs standalone: it starts the
 * database, rebuilds all modules or one (requests year by year, in id batches) and records its
 * progress in a flag file that getIndexDetails also writes. getIndexDetails is the incremental
 * path, draining the IndexDetails and IndexDetailsQueue tables of Delete, Update and Add entries.
 * Each record goes from a get*Details query through an add*ToIndex method and a create*Document
 * field mapping into the static writer, which is opened after any checkAndCreateIndexFile call and
 * closed with closeIndex.
 */
package com.adventnet.servicedesk.lucene.util;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.service.DatabaseFactory;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * DocumentIndexer class is used for creating Lucene Indexing for all the modules.
 * It can be started as a single JVM. While the ServiceDesk server is running, it indexes
 * only if no indexing thread is already in progress.
 *
 * The Indexing can be done for All Modules and a particular Module. You can also perform
 * indexing for a particular Year for Active Requests and also for a span of Time.
 *
 * You can see the Help file for more information
 *
 */
public class DocumentIndexer {

   private static Logger out = Logger.getLogger(DocumentIndexer.class.getName());
   /**
    * The one IndexWriter that every add*ToIndex method writes to. It is static and reassigned each
    * time an index is opened, so only one index can be written at a time. checkAndCreateIndexFile
    * and checkAndCreateIndexFileForRequest also assign and close it when they seed an empty
    * folder. That is why each caller opens its own writer only after those calls return, and why
    * closeIndex acts on whichever writer was assigned last.
    */
   private static IndexWriter writer;
   private static Properties p = new Properties();
   private static DocumentIndexer documentIndexer = null;
   /**
    * Shared by every writer and by the QueryParser in openDocsDir. Tokenized fields such as table
    * are therefore split and lowercased the same way when documents are written and when they are
    * searched for removal. Changing the analyzer for one side only would make delete and update
    * searches miss documents.
    */
   private static Analyzer analyzer = new StandardAnalyzer();

   /**
    * Constructor
   */
   private DocumentIndexer() {
       out.log(Level.INFO," DocumentIndexer instantiated ");
   }

   /**
    * To obtain the instance of the DocumentIndexer
    */
   public static DocumentIndexer getInstance() {
		// getInstance creates the single instance on its first call and returns that same object
		// afterwards. The instance holds no state of its own: the writer, analyzer and logger are
		// static, so every instance method works on shared fields.
		if (documentIndexer == null) {
			documentIndexer = new DocumentIndexer();
		}
	        return documentIndexer;
	}

	/**
	 * Standalone entry point. No argument rebuilds every module. One module name rebuilds that
	 * module. request followed by one year, or by a first and a last year, rebuilds only those
	 * year folders. The module name is trimmed and lowercased first, so REQUEST and request are
	 * the same. Indexing runs only when the flag file shows no server indexing thread at work, and
	 * the run is marked in the same file while it lasts.
	 */
	public static void main(String args[]) throws Exception {
        out.log(Level.INFO,"\nStarting Database Server >>>>>>>> \n");
        DatabaseFactory.startDB();
        Thread.sleep(3000);
        out.log(Level.INFO,"\nLoading Modules DD >>>>>>>> \n");
        DatabaseFactory.loadMetaDDAndDeplMgrDDIntoMetaData();
        SchemaBrowserUtil.loadAllDDs();
        try
        {
            /**
             * If the ServiceDesk Application is running, indexing is done here only when
             * its Lucene indexing thread is not in progress.
             */
            String isLuceneThreadRunning = "false";
            // Reads the flag file from user.dir (isMig true), the root a standalone run works
            // from. When the file is missing it is created and filled with defaults before being
            // read, so a first run finds every flag FALSE.
            Hashtable indexDetails = DocumentIndexer.getInstance().getDocIndexDetails(true);
            SDClientUtil util = new SDClientUtil();
            boolean isServerAlreadyRunning = util.isServerAlreadyRunning();
            // Without a running server the thread flag is not consulted and isLuceneThreadRunning
            // stays "false", so indexing proceeds. With a server running, its ISLUCENETHREADSTARTS
            // value decides. A file lacking that key gives null here, which fails the "false" test
            // below and is treated like a running thread.
            if(isServerAlreadyRunning)
            {
                isLuceneThreadRunning = (String)indexDetails.get("ISLUCENETHREADSTARTS");
            }
            out.log(Level.INFO,"isLuceneThreadRunning::::::"+isLuceneThreadRunning);
            // Root of every index folder for this run: user.dir/index. checkAndCreateIndexFile and
            // checkAndCreateIndexFileForRequest resolve to the same root because createActiveIndex
            // passes isMig true to both. The folders deleted here are therefore the ones rebuilt
            // below.
            String index_file = System.getProperty("user.dir") + File.separator + "index";
            if("false".equalsIgnoreCase(isLuceneThreadRunning))
            {
                // Marks the batch run as started before any folder is deleted.
                // updateDocIndexDetails rewrites the whole file from this table, so the thread
                // flags read above are written back unchanged.
                indexDetails.remove("ISLUCENEBATCHFILESTARTS");
                indexDetails.put("ISLUCENEBATCHFILESTARTS", "TRUE");
                DocumentIndexer.getInstance().updateDocIndexDetails(indexDetails, true);
                out.log(Level.INFO,"\nStarting Indexing >>>>>>>> \n");

                File file = null;
                // No arguments means a full rebuild. The whole index folder is emptied once, then
                // each module is rebuilt into fresh folders, each seeded on first use. Requests
                // and archived requests walk every year from their first created record to the
                // current year.
                if(args.length == 0)
                {
                    file = new File(index_file);
                    // deleteFile empties the folder but keeps it, so the index root still exists
                    // for the folder creation that follows.
                    DocumentIndexer.getInstance().deleteFile(file);
                    // Module order is requests, solutions, contacts, accounts, contracts,
                    // products, then archived requests. Each module writes its own folders. A
                    // failure in one module is caught inside createActiveIndex, so the next module
                    // still runs.
                    DocumentIndexer.getInstance().createActiveIndex("request", null, null);
                    DocumentIndexer.getInstance().createActiveIndex("solution", null, null);
                    DocumentIndexer.getInstance().createActiveIndex("contact", null, null);
                    DocumentIndexer.getInstance().createActiveIndex("account", null, null);
                    DocumentIndexer.getInstance().createActiveIndex("contract", null, null);
                    DocumentIndexer.getInstance().createActiveIndex("product", null, null);
                    DocumentIndexer.getInstance().createActiveIndex("archive", null, null);
                }
                if(args.length > 0)
                {
                    String param = args[0].trim();
                    param= param.toLowerCase();

                    // Only these seven names are accepted. Anything else logs the usage message
                    // and indexes nothing. That includes support, even though getModuleName maps
                    // it.
                    if("request".equals(param) || "contact".equals(param) || "solution".equals(param) ||
                       "account".equals(param) || "contract".equals(param) || "product".equals(param) || "archive".equals(param))
                    {
                        // getModuleName gives the capitalized folder name, such as Request. It
                        // returns null for archive, which is why the archive path below names
                        // Request/Archive directly instead of using folderName.
                        String folderName = DocumentIndexer.getInstance().getModuleName(param);
                        // One argument: empty the module's folder and rebuild it. Requests keep
                        // one subfolder per year under Request/Active, and archives keep theirs
                        // under Request/Archive. Every other module has a single folder named
                        // after the module. These are the same paths checkAndCreateIndexFile and
                        // checkAndCreateIndexFileForRequest build.
                        if(args.length == 1)
                        {
                            if("request".equals(param))
                            {
                                // For request this is index/Request/Active, which holds one
                                // subfolder per year; all of them are emptied here and then
                                // rebuilt from the first year on.
                                file = new File(index_file+File.separator+folderName+File.separator+"Active");
                            }
                            else if("archive".equals(param))
                            {
                                file = new File(index_file+File.separator+"Request"+File.separator+"Archive");
                            }
                            else
                            {
                                file = new File(index_file+File.separator+folderName);
                            }
                            DocumentIndexer.getInstance().deleteFile(file);
                            DocumentIndexer.getInstance().createActiveIndex(param, null, null);
                        }
                        // A year argument is handled only for request. For other modules, two or
                        // three arguments match none of these branches, so nothing is indexed and
                        // no usage message is logged.
                        if(args.length == 2 && "request".equals(param))
                        {
                            String year = args[1].trim();
                            // The year must be four characters starting with 20, e.g. "2012". Only
                            // that year's folder is emptied, and the same value is passed as both
                            // start and end, so createActiveIndex runs its year loop once.
                            if(year.startsWith("20") && (year.length() == 4))
                            {
                                file = new File(index_file+File.separator+folderName+File.separator+"Active"+File.separator+year);
                                DocumentIndexer.getInstance().deleteFile(file);
                                DocumentIndexer.getInstance().createActiveIndex(param, year, year);
                            }
                            else
                                out.log(Level.INFO,"-----> Wrong Usage, Please Refer Help. <------");
                        }
                        if(args.length == 3 && "request".equals(param))
                        {
                            String year1 = args[1].trim();
                            String year2 = args[2].trim();
                            // Begin year must start with "20" and end year with "2", both four
                            // characters. For example, "2005 2008" deletes Active/2005 through
                            // Active/2008 and then builds the whole range in one call. If the
                            // begin year is after the end year, nothing is deleted. Non-digit
                            // input makes parseInt throw, which ends in the catch below.
                            if((year1.startsWith("20") && year2.startsWith("2")) && (year1.length() == 4 && year2.length() == 4))
                            {
                                int begYear = Integer.parseInt(year1);
                                int endYear = Integer.parseInt(year2);
                                for(int i = begYear; i<=endYear;i++)
                                {
                                    file = new File(index_file+File.separator+folderName+File.separator+"Active"+File.separator+i);
                                    DocumentIndexer.getInstance().deleteFile(file);
                                }
                                DocumentIndexer.getInstance().createActiveIndex(param, year1, year2);
                            }
                            else
                                out.log(Level.INFO,"-----> Wrong Usage, Please Refer Help. <------");
                        }
                        // Four or more arguments are rejected for every accepted module, request
                        // included. The batch flag is still reset below.
                        if(args.length >= 4)
                            out.log(Level.INFO,"-----> Wrong Usage, Please Refer Help. <------");
                    }
                    else
                        out.log(Level.INFO,"-----> Wrong Usage, Please Refer Help. <------");
                }

                // Clears the batch flag once indexing has finished. The catch below returns before
                // reaching this point, so after an exception the file keeps
                // ISLUCENEBATCHFILESTARTS as TRUE.
                indexDetails.remove("ISLUCENEBATCHFILESTARTS");
                indexDetails.put("ISLUCENEBATCHFILESTARTS", "FALSE");
                DocumentIndexer.getInstance().updateDocIndexDetails(indexDetails, true);
            }
            else
            {
                out.log(Level.INFO,"Indexing Thread is already in progress.\n\nYou can either stop the server to index the data or Please try after some time to index the data.");
            }

        }
        catch(Exception ex)
        {
            // Any exception ends the run with this log line and no stack trace. The finally block
            // still runs after the return.
            out.log(Level.INFO," Exception while trying to Index Documents");
            return;
        }
        finally {
               // A standalone run stops the database it started and exits the JVM with status 0,
               // also after a failure. When a server is running, the database is left up and main
               // simply returns.
               SDClientUtil util = new SDClientUtil();
               boolean isServerAlreadyRunning = util.isServerAlreadyRunning();
               if(!isServerAlreadyRunning)
               {
                out.log(Level.INFO,"\nstopping DB Server >>>>> \n");
                DatabaseFactory.stopDB();
                System.exit(0);
               }
        }
    }

	
	/**
	 * Builds the active index for Requests, Archive Requests, Solutions, Contacts, Accounts, Contracts or Products
	 * @param module
	 * @param startYear
	 * @param endYear
	 *
	 */
	private void createActiveIndex(String module, String startYear, String endYear) throws Exception {
		// Rebuilds one module's index from the database. module is one of the lower-case names
		// main accepts; any other value does nothing. startYear and endYear apply to request and
		// archive only, as year strings. A null start means the year of the first record and a
		// null end means the current year. Every exception is caught at the bottom and printed, so
		// main goes on to the next module.
		try {
			if("request".equals(module)) {
				 // Start time in milliseconds, used only for the minutes logged at the end. Only
				 // whole minutes are kept, so a run of 59 seconds logs 0.
				 long s=System.currentTimeMillis();
				 /*
				  * If no startYear is given, start from the year the first request was created,
				  * or from the current year when there is none.
				  */
				 if(startYear == null) {
					 // With no start year, the earliest CREATEDTIME in WorkOrder sets it,
					 // formatted as a four-digit year. An empty table leaves the current year, so
					 // the loop below runs once.
					 Long startTime = getFirstWorkOrderCreatedTime("WorkOrder");
					 if(startTime != null) {
						 startYear = DateTime.longdateToString(startTime, "yyyy");
					 } else {
						 startYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
					 }
				 }
				// trim tolerates spaces around a year given on the command line. A non-numeric
				// value throws NumberFormatException, which the outer catch prints before anything
				// is indexed.
				int stYear = Integer.parseInt(startYear.trim());
				
				// Years run from stYear through enYear inclusive. stYear 2009 with enYear 2012
				// gives count 3, so l takes 0 to 3 and four years are indexed. An end year before
				// the start year makes count negative, and no year is indexed.
				int enYear = Calendar.getInstance().get(Calendar.YEAR);
				if(endYear != null) {
					enYear = Integer.parseInt(endYear.trim());
				} 
				int count = enYear - stYear; 
				for(int l=0;l<=count;l++) {
				 try{
						// The batch size is read from GlobalConfig for every year, with 50 as the
						// default. A change made during a long rebuild therefore applies from the
						// next year on.
						int loopCount =  getGlobalConfigLoopCount();
						out.log(Level.INFO, "active req loopCount:  "+loopCount);
						
						int sYear = stYear + l;
						String childDirName = Integer.toString(sYear);
						out.log(Level.INFO, "Indexing Year:  "+childDirName);
					 
			    	// Returns Request/Active/<year>, creating and seeding it when it holds no
			    	// index yet. This must run before the writer is opened below, because seeding
			    	// assigns and closes the shared writer itself.
			    	Directory dir = checkAndCreateIndexFileForRequest("Request",childDirName,"Active",true);
			    	out.log(Level.INFO, "File Path is " +dir);
					// create=false opens the existing index and appends; the seed document
					// guarantees there is one. When main emptied the folder first, the year is
					// rebuilt from nothing. Otherwise new documents are added next to the old
					// ones.
					writer = new IndexWriter(dir,analyzer,false);
					// The year's first and last second as text, for example "2011-1-1 0:0:00" and
					// "2011-12-31 23:59:59". They are converted below into the long values
					// compared against CREATEDTIME and NOTESDATE.
					String dayStart =   sYear+"-"+1+"-"+1+" "+0+":"+0+":00" ;
					String dayEnd = sYear+"-"+12+"-"+31+" "+23+":"+59+":59";
					Long fromTime = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss");
					Long toTime = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss");
					
					try{
						// The lowest and highest WORKORDERID created in this year set how many
						// batches run. With min 100, max 260 and loopCount 50, wocount is 160 and
						// woLoop is 3, so four batches run. A year with one work order gives
						// wocount 0 and a single batch. A year with none has null ids and skips
						// the block.
						Long maxWO = getMaxAndMinWorkOrderForYear("WorkOrder", fromTime, toTime, true); 
						Long minWO = getMaxAndMinWorkOrderForYear("WorkOrder", fromTime, toTime, false); 
						// Ids are narrowed with intValue before subtracting; the difference only
						// sets the number of windows.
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
							// With those numbers the batches are 100-150, 151-200, 201-250 and
							// 251-300. For a positive loopCount the last upper bound passes the
							// maximum, because loopCount times (woLoop + 1) exceeds wocount. Each
							// batch also carries the year bounds, so ids inside the window that
							// were created in another year are left to that year's pass.
							for(int i=0;i<=woLoop;i++){
								try{
									// Fetches one batch with every joined lookup row and adds one
									// document per work order to the year's writer. isMig true
									// makes UDF column names come straight from ColumnAliases.
									dobj = getWorkOrderDetails(x,y,fromTime,toTime,null);
									addRequestsToIndex(dobj,true);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
								// The next batch starts one past the old upper bound, and that
								// bound moves by loopCount, also when the calls above throw.
								x = new Long(y.longValue()+1);
								y = new Long(y.longValue()+loopCount);
							}
						} 
					} catch(Exception e){
						e.printStackTrace();
					}
					
					// Conversations are indexed only when GlobalConfig ConversationIndex/Enabled
					// holds exactly "true". A missing row or a failed read gives "" and skips
					// them. They go into the same year folder as the requests.
					if("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
						try{
							// Conversations are chosen by their own CREATEDTIME, not by their
							// request's, so a conversation lands in the year it was written.
							Long maxConvers = getMaxAndMinConversationForYear("Conversation", fromTime, toTime, true);
							Long minConvers = getMaxAndMinConversationForYear("Conversation", fromTime, toTime, false);
							int conversCount = 0;
							if(maxConvers != null && minConvers != null){
								conversCount = (maxConvers.intValue()-minConvers.intValue());
							}
							int conversLoop = 0;
							if(conversCount > 0){
								conversLoop = (conversCount/loopCount);
							}
							// Here the upper bound is rebuilt from the new lower bound. With min
							// 100 and loopCount 50 the windows are 100-150, 151-201, 202-252 and
							// so on, each later one holding loopCount + 1 ids. conversLoop + 1
							// windows still reach past the maximum.
							if(minConvers != null){
								Long g = minConvers;
								Long h = new Long(g.longValue()+loopCount);
								DataObject dobj = null;
								for(int i=0;i<=conversLoop;i++){
									try{
										dobj = getConversationDetails(g,h,fromTime,toTime,null);
										addConversationToIndex(dobj,true);
										dobj = null;
									} catch(Exception e){
										e.printStackTrace();
									}
									g = new Long(h.longValue()+1);
									h = new Long(g.longValue()+loopCount);
								}
							} 
						} catch(Exception e){
							e.printStackTrace();
						}
					}
					
					try{
						// Notes are chosen by NOTESDATE within the year, so a note lands in the
						// folder of the year it was written, even when its request belongs to an
						// earlier year. The windows advance as for conversations.
						Long maxNotes = getMaxAndMinNotesForYear("Notes", fromTime, toTime, true); 
						Long minNotes = getMaxAndMinNotesForYear("Notes", fromTime, toTime, false); 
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
									dobj = getNotesDetails(g,h,fromTime,toTime,null);
									addNotesToIndex(dobj);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
								g = new Long(h.longValue()+1);
								h = new Long(g.longValue()+loopCount);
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
				 // The success lines are logged even when batches failed, since every failure is
				 // caught inside the year loop.
				 long e=System.currentTimeMillis();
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
					 // Archives take their first year from Arc_WorkOrder, independent of the live
					 // requests.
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
				for(int l=0;l<=count;l++) {
				 try{
						int loopCount =  getGlobalConfigLoopCount();
						out.log(Level.INFO, "archive req loopCount:  "+loopCount);
						
						int sYear = stYear + l;
						String childDirName = Integer.toString(sYear);
						out.log(Level.INFO, "Indexing Year:  "+childDirName);
					 
			    	// Archived requests go under Request/Archive/<year>, beside the Active years
			    	// of the live requests. The rest of the year loop mirrors the request branch.
			    	Directory dir = checkAndCreateIndexFileForRequest("Request",childDirName,"Archive",true);
			    	out.log(Level.INFO, "File Path is " +dir);
					writer = new IndexWriter(dir,analyzer,false);
					String dayStart =   sYear+"-"+1+"-"+1+" "+0+":"+0+":00" ;
					String dayEnd = sYear+"-"+12+"-"+31+" "+23+":"+59+":59";
					Long fromTime = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss");
					Long toTime = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss");
					
					try{
						// Arc_WorkOrder has the WORKORDERID and CREATEDTIME columns the shared
						// helper needs, so the same min/max query serves both tables.
						Long maxWO = getMaxAndMinWorkOrderForYear("Arc_WorkOrder", fromTime, toTime, true); 
						Long minWO = getMaxAndMinWorkOrderForYear("Arc_WorkOrder", fromTime, toTime, false); 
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
									// getArchWODetails reads state, account and owner ids straight
									// from Arc_WorkOrder columns. addArchRequestsToIndex also
									// reads each description from the archive file tree through
									// getDescription.
									dobj = getArchWODetails(x,y,fromTime,toTime,null);
									addArchRequestsToIndex(dobj,true);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
								x = new Long(y.longValue()+1);
								y = new Long(y.longValue()+loopCount);
							}
						} 
					} catch(Exception e){
						e.printStackTrace();
					}
					
					if("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
						try{
							// Archived conversations come from Arc_Conversation, with the same
							// enabling flag and the same window arithmetic as live ones.
							Long maxConvers = getMaxAndMinConversationForYear("Arc_Conversation", fromTime, toTime, true);
							Long minConvers = getMaxAndMinConversationForYear("Arc_Conversation", fromTime, toTime, false);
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
										// The archived form takes each description from an archive
										// file rather than from a description table.
										dobj = getArchConversationDetails(g,h,fromTime,toTime,null);
										addArchConversationToIndex(dobj,true);
										dobj = null;
									} catch(Exception e){
										e.printStackTrace();
									}
									g=new Long(h.longValue()+1);
									h=new Long(g.longValue()+loopCount);
								}
							} 
						} catch(Exception e){
							e.printStackTrace();
						}
					}
					
					try{
						// Archived notes are also chosen by NOTESDATE within the year.
						Long maxNotes = getMaxAndMinNotesForYear("Arc_WorkOrder_Notes", fromTime, toTime, true); 
						Long minNotes = getMaxAndMinNotesForYear("Arc_WorkOrder_Notes", fromTime, toTime, false); 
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
									dobj = getArchNotesDetails(g,h,fromTime,toTime,null);
									addArchNotesToIndex(dobj);
									dobj = null;
								} catch(Exception e){
									e.printStackTrace();
								}
								g = new Long(h.longValue()+1);
								h = new Long(g.longValue()+loopCount);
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
				 // Solutions are not split by year: one folder, index/Solution, holds all of them
				 // together with their comments.
				 try {
					 long s=System.currentTimeMillis();
				     // isMig true resolves index/Solution under user.dir. The type argument has no
				     // effect for modules other than requests.
				     Directory dir = checkAndCreateIndexFile("Solution","Active",true);
				     out.log(Level.INFO, "File is " +dir);
			         writer = new IndexWriter(dir,analyzer,false);
					 try {	
							// A null criteria reads every solution, selecting only SOLUTIONID and
							// TOPICID. The full details of each are fetched later, one solution at
							// a time. All solution ids are held in one DataObject, unlike the id
							// windows used for requests.
							Table tb = Table.getTable("Solution");
							SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
							sqImpl.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
							sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID"));
							Criteria solCrit = null;
							sqImpl.setCriteria(solCrit);
							DataObject soDobj  = DataAccess.get(sqImpl);
							
							if(soDobj!= null && !soDobj.isEmpty()){
								Iterator it = soDobj.getRows("Solution");
								// The whole loop sits in one try. An exception for one solution
								// therefore ends the loop at the catch below, and the remaining
								// solutions are not indexed in this run.
								while(it.hasNext()){
									Row rc = (Row)it.next();
									Long solID = (Long)rc.get("SOLUTIONID");
									Long topicID = (Long)rc.get("TOPICID");
									// One KB_Topics query per solution supplies the department,
									// which both the solution document and its comment documents
									// carry.
									Criteria topicCrit = new Criteria(Column.getColumn("KB_Topics","TOPICID"),topicID,QueryConstants.EQUAL);
									Long departmentID = null;
									DataObject topicDobj =  DataAccess.get("KB_Topics",topicCrit);
									if(topicDobj!= null && !topicDobj.isEmpty()){
										departmentID = (Long)(topicDobj.getFirstRow("KB_Topics").get("DEPARTMENTID"));
									}
									// A table name other than SolutionComments makes
									// addSolutionDocumentToIndex index the solution itself. Its
									// comments follow as separate documents with the same
									// department.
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
					 // The largest DEPARTMENTUSERID among contacts bounds the id walk. It is an id
					 // value, not a row count, so gaps in the ids make it larger than the number
					 // of contacts.
					 Long maxUserid = getMaxUserID();
					 out.log(Level.INFO, "Number of Contacts to be indexed:::  "+ maxUserid);
					 int maxCount = maxUserid.intValue();
					 int contactLoop = 0;
					 // Contacts use a fixed window of 50000 ids starting at 0, not the
					 // GlobalConfig batch size. A maximum of 120000 gives contactLoop 2 and the
					 // windows 0-50000, 50001-100001 and 100002-150002.
					 int loopCount = 50000;
					 if(maxCount > 0){
						contactLoop = (maxCount/loopCount);
					 }
					 DataObject contactDobj = null;
					 Long g = new Long(0);
					 Long h = new Long(loopCount);
					 for(int i=0;i<=contactLoop;i++){
						// Each window has its own try. A failing contact ends only its window, and
						// the next window is still read.
						try{
							Table tb = Table.getTable("DepartmentUser");
							SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
							sqImpl.addSelectColumn(Column.getColumn("DepartmentUser", "*"));
							// Each window selects DepartmentUser rows of type Contact whose
							// DEPARTMENTUSERID lies between g and h, both inclusive. A user in
							// several departments appears once per department and gets one
							// document for each.
							Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser","USERTYPE"),"Contact",QueryConstants.EQUAL);
							Criteria startLimit = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"),g,QueryConstants.GREATER_EQUAL);
							Criteria endLimit = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"),h,QueryConstants.LESS_EQUAL);
							conCrit = conCrit.and(startLimit).and(endLimit);
							sqImpl.setCriteria(conCrit);
							contactDobj  = DataAccess.get(sqImpl);
					
							if(contactDobj!= null && !contactDobj.isEmpty()){
								Iterator it = contactDobj.getRows("DepartmentUser");
								while(it.hasNext()){
									Row rc = (Row)it.next();
									Long userID = (Long)rc.get("USERID");
									Long departmentID = (Long)rc.get("DEPARTMENTID");
									// Each contact costs one SDUser query for its status. Only
									// STATUS exactly ACTIVE is indexed, and a user without an
									// SDUser row is skipped.
									Criteria statusCrit = new Criteria(Column.getColumn("SDUser","USERID"), userID,QueryConstants.EQUAL);
									DataObject statusDobj =  DataAccess.get("SDUser",statusCrit);
									String status = null;
									if(statusDobj != null && !statusDobj.isEmpty()){
										status = (String)(statusDobj.getFirstRow("SDUser").get("STATUS"));
									}
									if(status != null && "ACTIVE".equals(status)){
										addContactDocumentToIndex(userID,departmentID,"Requester");
									}
								}
							}  
							contactDobj = null;
						} catch(Exception e){
							e.printStackTrace();
						}
						// g and h advance also when the batch throws.
						g=new Long(h.longValue()+1);
						h=new Long(g.longValue()+loopCount);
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
					 // Every Department_Account row is read at once. An account linked to several
					 // departments gets one document per department, each carrying that
					 // department's fields.
					 Table tb = Table.getTable("Department_Account");
					 SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
					 sqImpl.addSelectColumn(Column.getColumn("Department_Account", "*"));
					 Criteria accCrit = null;
					 sqImpl.setCriteria(accCrit);
					 DataObject accountDobj  = DataAccess.get(sqImpl);			
					 if(accountDobj!= null && !accountDobj.isEmpty()){
						Iterator it = accountDobj.getRows("Department_Account");
						// There is no try per account, so an exception for one account ends the
						// whole module at the catch below.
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
			         // Only each contract's id and department are read here; getContractDetails
			         // fetches the rest per contract. As with accounts, one failing contract ends
			         // the module.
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
			         // COMPONENTID is an Integer column, unlike the Long ids of the other modules,
			         // which is why products travel as Integer through addProductDocumentToIndex.
			         // One failing product ends the module.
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
			e.printStackTrace();
		}
		
	}

    /**
     * Incremental run for the server process. isMig is false throughout, so the flag file and the
     * index folders resolve under user.dir/... It marks the thread as running with its start time,
     * processes IndexDetails one module at a time, then the Active and Archive entries of
     * IndexDetailsQueue, and finally clears the marks. The table passed in is written back whole,
     * so it needs the five flag keys getDocIndexDetails reads.
     */
    public void getIndexDetails(Hashtable indexDetails) throws Exception {

        try {

            // Mark the indexing thread as running while the pending records are processed
            indexDetails.remove("ISLUCENETHREADSTARTS");
            indexDetails.remove("LUCENETHREADSTARTSON");
            indexDetails.put("ISLUCENETHREADSTARTS", "TRUE");
            // The start time is stored as the millisecond count in text, and it is reset to an
            // empty string at the end.
            Long currentTime = new Long(System.currentTimeMillis());
            indexDetails.put("LUCENETHREADSTARTSON", currentTime.toString());
            updateDocIndexDetails(indexDetails, false);

            // Soft-deleted IndexDetails rows are purged first, but only once more than 3000 have
            // piled up.
            deleteOldRecords("IndexDetails");

            Table indexDetailsTb = Table.getTable("IndexDetails");
            SelectQueryImpl indexDetailsSqImpl = new SelectQueryImpl(indexDetailsTb);
            Column indexDetailsCol1 = Column.getColumn("IndexDetails", "MODULENAME");
            indexDetailsSqImpl.addSelectColumn(indexDetailsCol1);
            // Grouping by MODULENAME with a count gives one row per module that has pending
            // entries. Column 0 of the table model holds the module name.
            Column indexDetailsCol2 = Column.getColumn("IndexDetails", "INDEXID").count();
            indexDetailsCol2.setColumnName("Count");
            indexDetailsSqImpl.addSelectColumn(indexDetailsCol2);
            List indexDetailsList = new ArrayList(1);
            indexDetailsList.add(indexDetailsCol1);
            GroupByClause indexDetailsGBC = new GroupByClause(indexDetailsList);
            indexDetailsSqImpl.setGroupByClause(indexDetailsGBC);

            // Only rows whose ISDELETED flag is false are pending; soft-deleted rows stay out of
            // the grouping.
            Criteria indexDetailsDelCrit = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);

            indexDetailsSqImpl.setCriteria(indexDetailsDelCrit);

            // SelectQueryUtil turns the grouped query into a table model. A null model or zero
            // rows means no module is processed from IndexDetails.
            CVTableModelImpl indexDetailsModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(indexDetailsSqImpl);
            out.log(Level.INFO, " indexDetailsModel::: " + indexDetailsModel);
            if (indexDetailsModel != null) {
                int indexDetailscount = indexDetailsModel.getRowCount();
                if (indexDetailscount > 0) {
                    for (int i = 0; i < indexDetailscount; i++) {
                        String moduleName = (String) indexDetailsModel.getValueAt(i, 0);
                        out.log(Level.INFO, " moduleName " + moduleName);
                        // Each module runs its Delete, Update and Add passes to the end before the
                        // next module starts.
                        indexDetails(moduleName);

                    }
                }
            }

            // Queued records of Active or Archive type
            deleteOldRecords("IndexDetailsQueue");
            Table indexDetailsQueueTb = Table.getTable("IndexDetailsQueue");
            SelectQueryImpl indexDetailsQueueSqImpl = new SelectQueryImpl(indexDetailsQueueTb);
            Column indexDetailsQueueCol1 = Column.getColumn("IndexDetailsQueue", "MODULENAME");
            indexDetailsQueueSqImpl.addSelectColumn(indexDetailsQueueCol1);
            Column indexDetailsQueueCol2 = Column.getColumn("IndexDetailsQueue", "INDEXID").count();
            indexDetailsQueueCol2.setColumnName("Count");
            indexDetailsQueueSqImpl.addSelectColumn(indexDetailsQueueCol2);

            // Queue entries of TYPE Active or Archive that are not soft-deleted are grouped by
            // module the same way. Entries of other types are left in the queue.
            Criteria indexDetailsQueueCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "TYPE"), "Active", QueryConstants.EQUAL);
            indexDetailsQueueCrit = indexDetailsQueueCrit.or(new Criteria(Column.getColumn("IndexDetailsQueue", "TYPE"), "Archive", QueryConstants.EQUAL));

            Criteria indexDetailsQueueDelCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);

            indexDetailsQueueCrit = indexDetailsQueueCrit.and(indexDetailsQueueDelCrit);
            indexDetailsQueueSqImpl.setCriteria(indexDetailsQueueCrit);

            List indexDetailsQueueList = new ArrayList(1);
            indexDetailsQueueList.add(indexDetailsQueueCol1);
            GroupByClause indexDetailsQueueGBC = new GroupByClause(indexDetailsQueueList);
            indexDetailsQueueSqImpl.setGroupByClause(indexDetailsQueueGBC);

            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(indexDetailsQueueSqImpl);
            out.log(Level.INFO, " indexDetailsQueuemodel::: " + model);
            if (model != null) {
                int count = model.getRowCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        String moduleName = (String) model.getValueAt(i, 0);
                        out.log(Level.INFO, " moduleName " + moduleName);
                        indexDetailsQueue(moduleName);
                    }
                }
            }


            // Reached only when everything above returns normally. An exception jumps to the
            // catch, and the file then keeps ISLUCENETHREADSTARTS as TRUE, which makes a later
            // standalone run wait while a server is up.
            indexDetails.remove("ISLUCENETHREADSTARTS");
            indexDetails.remove("LUCENETHREADSTARTSON");
            indexDetails.put("ISLUCENETHREADSTARTS", "FALSE");
            indexDetails.put("LUCENETHREADSTARTSON", "");
            updateDocIndexDetails(indexDetails, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one module's pending IndexDetails entries: the Delete pass, then the Update pass,
     * both removing documents through deleteDocsFromIndex, then the Add pass, which writes new
     * documents into the module's folder. Delete and Update share one try, so a failure in either
     * skips the rest of both. The Add pass has its own try and runs regardless.
     */
    public void indexDetails(String moduleName) throws Exception {
        try {
            //For Delete
            SelectQuery delSql = new SelectQueryImpl(Table.getTable("IndexDetails"));
            delSql.addSelectColumn(Column.getColumn("IndexDetails", "*"));
            Criteria delCrit1 = new Criteria(Column.getColumn("IndexDetails", "MODULENAME"), moduleName, QueryConstants.EQUAL);
            Criteria delCrit2 = new Criteria(Column.getColumn("IndexDetails", "ACTION"), "Delete", QueryConstants.EQUAL);
            Criteria delCrit3 = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
            delCrit1 = (delCrit1.and(delCrit2)).and(delCrit3);
            delSql.setCriteria(delCrit1);
            Range delRange = new Range(0, 1000);
            delSql.setRange(delRange);
            DataObject delDocDO = DataAccess.get(delSql);
            Long[] lastDelIds = null;
            // Each pass reads from offset 0 again, so the loop ends once the rows just handled
            // stop matching the Delete criteria, or when a pass reads the same rows again: those
            // stay for the next run.
            while (delDocDO != null && !delDocDO.isEmpty()) {

                // The three arrays are filled at the same index for each row. deleteDocsFromIndex
                // and openDocsDir rely on that alignment to pair an id with its department and
                // table.
                Long[] delPrimaryIds = new Long[delDocDO.size("IndexDetails")];
                Long[] delDeptIds = new Long[delDocDO.size("IndexDetails")];
                String[] delTableNames = new String[delDocDO.size("IndexDetails")];
                Iterator delIt = delDocDO.getRows("IndexDetails");
                int i = 0;
                while (delIt.hasNext()) {
                    Row r1 = (Row) delIt.next();
                    delPrimaryIds[i] = (Long) r1.get("PRIMARYID");
                    delDeptIds[i] = (Long) r1.get("DEPARTMENTID");
                    delTableNames[i] = (String) r1.get("TABLENAME");
                    i++;
                }
                // Arrays.equals compares element by element, so the same ids in the same order
                // mean the previous pass cleared nothing. The first pass compares against null and
                // never matches.
                if (Arrays.equals(delPrimaryIds, lastDelIds)) {
                    break;
                }
                lastDelIds = delPrimaryIds;
                // Entries are removed from IndexDetails as their documents are found or confirmed
                // absent, which is what lets the next read return different rows.
                deleteDocsFromIndex(moduleName, "Delete", delPrimaryIds, delDeptIds, delTableNames, "IndexDetailsTable");
                delRange = new Range(0, 1000);
                delSql.setRange(delRange);
                delDocDO = DataAccess.get(delSql);
            }//End of while
            // Logged only when the loop ended because no entry was left, not when it stopped on a
            // repeated window.
            if (delDocDO == null || delDocDO.isEmpty()) {

                out.log(Level.INFO, "Deleted {0}s index details has been deleted", moduleName);
            }

            //For Update
            SelectQuery updateSql = new SelectQueryImpl(Table.getTable("IndexDetails"));
            updateSql.addSelectColumn(Column.getColumn("IndexDetails", "*"));
            Criteria upCrit1 = new Criteria(Column.getColumn("IndexDetails", "MODULENAME"), moduleName, QueryConstants.EQUAL);
            Criteria upCrit2 = new Criteria(Column.getColumn("IndexDetails", "ACTION"), "Update", QueryConstants.EQUAL);
            Criteria upCrit3 = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
            upCrit1 = (upCrit1.and(upCrit2)).and(upCrit3);
            updateSql.setCriteria(upCrit1);
            Range updateRange = new Range(0, 1000);
            updateSql.setRange(updateRange);
            DataObject upDocDO = DataAccess.get(updateSql);
            Long[] lastUpIds = null;
            // Update entries only lose their old documents in this method; no new document is
            // written for them here. openDocsDir hands each handled entry to updateIndexDetails
            // instead of removing it.
            while ((upDocDO != null) && (!upDocDO.isEmpty())) {

                Long[] upPrimaryIds = new Long[upDocDO.size("IndexDetails")];
                Long[] upDeptIds = new Long[upDocDO.size("IndexDetails")];
                String[] upTableNames = new String[upDocDO.size("IndexDetails")];
                Iterator upIt = upDocDO.getRows("IndexDetails");
                int j = 0;
                while (upIt.hasNext()) {
                    Row r2 = (Row) upIt.next();
                    upPrimaryIds[j] = (Long) r2.get("PRIMARYID");
                    upDeptIds[j] = (Long) r2.get("DEPARTMENTID");
                    upTableNames[j] = (String) r2.get("TABLENAME");
                    j++;
                }
                if (Arrays.equals(upPrimaryIds, lastUpIds)) {
                    break;
                }
                lastUpIds = upPrimaryIds;
                deleteDocsFromIndex(moduleName, "Update", upPrimaryIds, upDeptIds, upTableNames, "IndexDetailsTable");
                updateRange = new Range(0, 1000);
                updateSql.setRange(updateRange);
                upDocDO = DataAccess.get(updateSql);
            }//End of while
            if (upDocDO == null || upDocDO.isEmpty()) {

                out.log(Level.INFO, "update {0}s details has been indexed successfully", moduleName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Add pass runs even when the Delete or Update pass failed.
        try {
            //For adding new documents
            SelectQuery addSql = new SelectQueryImpl(Table.getTable("IndexDetails"));
            addSql.addSelectColumn(Column.getColumn("IndexDetails", "*"));
            Criteria addCrit1 = new Criteria(Column.getColumn("IndexDetails", "MODULENAME"), moduleName, QueryConstants.EQUAL);
            Criteria addCrit2 = new Criteria(Column.getColumn("IndexDetails", "ACTION"), "Add", QueryConstants.EQUAL);
            Criteria addCrit3 = new Criteria(Column.getColumn("IndexDetails", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
            addCrit1 = (addCrit1.and(addCrit2)).and(addCrit3);
            addSql.setCriteria(addCrit1);
            Range addRange = new Range(0, 1000);
            addSql.setRange(addRange);
            DataObject IndexDO = DataAccess.get(addSql);
            while ((IndexDO != null) && (!IndexDO.isEmpty())) {
                try {
                    Iterator it = IndexDO.getRows("IndexDetails");
                    // Make sure the index files exist before opening a writer on them
                    Directory dir = checkAndCreateIndexFile(moduleName, "Active", false);
                    out.log(Level.INFO, "File is " + dir);
                    // A write.lock left by a writer that never closed would keep the new
                    // IndexWriter from obtaining the lock, so it is removed before opening.
                    if (dir.fileExists("write.lock")) {
                        dir.clearLock("write.lock");
                    }
                    // Appends to the existing index. checkAndCreateIndexFile guarantees one
                    // exists, seeding a new folder if needed.
                    writer = new IndexWriter(dir, analyzer, false);
                    while (it.hasNext()) {
                        Row rc = (Row) it.next();
                        Long primaryId = (Long) rc.get("PRIMARYID");
                        Long departmentID = (Long) rc.get("DEPARTMENTID");
                        String tableName = (String) rc.get("TABLENAME");
                        // Module names here are the capitalized forms stored in IndexDetails, such
                        // as Request or Contact. Request documents go into Request/Active/<current
                        // year>, the folder checkAndCreateIndexFile returned above.
                        if ("Request".equals(moduleName)) {
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Solution".equals(moduleName)) {
                            addSolutionDocumentToIndex(primaryId, departmentID, tableName, false);
                        } else if ("Contact".equals(moduleName)) {
                            addContactDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Account".equals(moduleName)) {
                            addAccountDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Contract".equals(moduleName)) {
                            addContractDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Product".equals(moduleName)) {
                            // Product ids are stored as Long and pass through their text to the
                            // Integer the product query needs: 42L becomes Integer 42.
                            addProductDocumentToIndex(new Integer(primaryId.toString()), departmentID, tableName);
                        }
                        // The queue row is removed only after its document is added. If an add
                        // throws, this row and the rest of the batch stay queued for the next
                        // run. Modules not matched above still have their rows removed without
                        // being indexed.
                        ServiceDeskUtil.getInstance().deleteIndexDetails(moduleName, tableName, primaryId, "Add", departmentID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failed batch stays queued for the next run instead of being read again
                    // at once, which would repeat the same failure without end.
                    break;
                } finally {
                    // The writer is closed after every window, so the documents of a window are
                    // committed before the next window reopens the folder.
                    closeIndex();
                }
                // The added rows were removed from IndexDetails, so the same window now returns
                // the entries that follow.
                addRange = new Range(0, 1000);
                addSql.setRange(addRange);
                IndexDO = DataAccess.get(addSql);
            }//End of while
            if (IndexDO == null || IndexDO.isEmpty()) {

                out.log(Level.INFO, "New {0}s details has been indexed successfully", moduleName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counterpart of indexDetails for IndexDetailsQueue. Delete entries remove documents. Update
     * entries remove documents and then add fresh ones from the same window. Add entries add
     * documents, with Archive_Request written to the Archive year folder. Archive table names in
     * queue entries are searched under their live names.
     */
    public void indexDetailsQueue(String moduleName) throws Exception {
      
        
            // DELETE Code   
        
        try {
            // Same window reading and the same repeat guard as in indexDetails, over the queue
            // table.
            SelectQuery delSql = new SelectQueryImpl(Table.getTable("IndexDetailsQueue"));
            delSql.addSelectColumn(Column.getColumn("IndexDetailsQueue", "*"));
            Criteria delCrit1 = new Criteria(Column.getColumn("IndexDetailsQueue", "MODULENAME"), moduleName, QueryConstants.EQUAL);
            Criteria delCrit2 = new Criteria(Column.getColumn("IndexDetailsQueue", "ACTION"), "Delete", QueryConstants.EQUAL);
            Criteria delCrit3 = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), false, QueryConstants.EQUAL);
            delCrit1 = delCrit1.and(delCrit2).and(delCrit3);
            delSql.setCriteria(delCrit1);
            Range delRange = new Range(0, 1000);
            delSql.setRange(delRange);
            DataObject delDocDO = DataAccess.get(delSql);
            Long[] lastDelIds = null;
            while (delDocDO != null && !delDocDO.isEmpty()) {
                Long[] delPrimaryIds = new Long[delDocDO.size("IndexDetailsQueue")];
                Long[] delDeptIds = new Long[delDocDO.size("IndexDetailsQueue")];
                String[] delTableNames = new String[delDocDO.size("IndexDetailsQueue")];
                Iterator delIt = delDocDO.getRows("IndexDetailsQueue");
                int i = 0;
                while (delIt.hasNext()) {
                    Row r1 = (Row) delIt.next();
                    delPrimaryIds[i] = (Long) r1.get("PRIMARYID");
                    delDeptIds[i] = (Long) r1.get("DEPARTMENTID");
                    delTableNames[i] = (String) r1.get("TABLENAME");
                    i++;
                }
                if (Arrays.equals(delPrimaryIds, lastDelIds)) {
                    break;
                }
                lastDelIds = delPrimaryIds;
                // IndexDetailsQueueTable makes openDocsDir remove each handled entry from the
                // queue, so the next read moves on.
                deleteDocsFromIndex(moduleName, "Delete", delPrimaryIds, delDeptIds, delTableNames, "IndexDetailsQueueTable");
                delRange = new Range(0, 1000);
                delSql.setRange(delRange);
                delDocDO = DataAccess.get(delSql);
            }
            if (delDocDO == null || delDocDO.isEmpty()) {
                out.log(Level.INFO, "Deleted {0}s index details has been deleted", moduleName);
            }


            //UPDATE Code  
            SelectQuery updateSql = new SelectQueryImpl(Table.getTable("IndexDetailsQueue"));
            updateSql.addSelectColumn(Column.getColumn("IndexDetailsQueue", "*"));
            Criteria modCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "MODULENAME"), moduleName, QueryConstants.EQUAL);
            Criteria acCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "ACTION"), "Update", QueryConstants.EQUAL);
            Criteria delCrit = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), false, QueryConstants.EQUAL);
            modCrit = modCrit.and(acCrit).and(delCrit);
            updateSql.setCriteria(modCrit);
            Range updateRange = new Range(0, 1000);
            updateSql.setRange(updateRange);
            DataObject IndexDO = DataAccess.get(updateSql);
            Long[] lastUpIds = null;
            while (IndexDO != null && !IndexDO.isEmpty()) {
                Long[] upPrimaryIds = new Long[IndexDO.size("IndexDetailsQueue")];
                Long[] upDeptIds = new Long[IndexDO.size("IndexDetailsQueue")];
                String[] upTableNames = new String[IndexDO.size("IndexDetailsQueue")];
                Iterator upIt = IndexDO.getRows("IndexDetailsQueue");
                int j = 0;
                while (upIt.hasNext()) {
                    Row r2 = (Row) upIt.next();
                    upPrimaryIds[j] = (Long) r2.get("PRIMARYID");
                    upDeptIds[j] = (Long) r2.get("DEPARTMENTID");
                    upTableNames[j] = (String) r2.get("TABLENAME");
                    j++;
                }
                if (Arrays.equals(upPrimaryIds, lastUpIds)) {
                    break;
                }
                lastUpIds = upPrimaryIds;
                // The old documents go first, and their queue entries with them. The same rows are
                // then indexed again below, so an update replaces a document rather than
                // duplicating it. Because the entries are already gone, an update whose add fails
                // is not read again.
                deleteDocsFromIndex(moduleName, "Update", upPrimaryIds, upDeptIds, upTableNames, "IndexDetailsQueueTable");
                try {
                    // The same rows are walked again for the re-add. The folder is opened for
                    // writing only after deleteDocsFromIndex has closed its reader.
                    Iterator it = IndexDO.getRows("IndexDetailsQueue");
                    Directory dir = checkAndCreateIndexFile(moduleName, "Active", false);
                    out.log(Level.INFO, "File is "+dir);
                    if (dir.fileExists("write.lock")) {
                        dir.clearLock("write.lock");
                    }
                    writer = new IndexWriter(dir, analyzer, false);
                    Row rc = null;
                    Long primaryId = null;
                    Long departmentID = null;
                    String tableName = null;
                    // Only Request, Contact, Account, Contract and Product are re-added in this
                    // pass; other modules keep just the removal.
                    while (it.hasNext()) {
                        rc = (Row) it.next();
                        primaryId = (Long) rc.get("PRIMARYID");
                        departmentID = (Long) rc.get("DEPARTMENTID");
                        tableName = (String) rc.get("TABLENAME");
                        if ("Request".equals(moduleName)) {
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if("Contact".equals(moduleName)) {
                            addContactDocumentToIndex(primaryId, departmentID, tableName);
                        } else if("Account".equals(moduleName)) {
                            addAccountDocumentToIndex(primaryId, departmentID, tableName);
                        } else if("Contract".equals(moduleName)) {
                            addContractDocumentToIndex(primaryId, departmentID, tableName); 
                        } else if("Product".equals(moduleName)) {
                            addProductDocumentToIndex((new Integer(primaryId.toString())), departmentID, tableName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failed batch stays queued for the next run instead of being read again
                    // at once, which would repeat the same failure without end.
                    break;
                } finally {
                    closeIndex();
                }
                updateRange = new Range(0, 1000);
                updateSql.setRange(updateRange);
                IndexDO = DataAccess.get(updateSql);
            }
            if (IndexDO == null || IndexDO.isEmpty()) {
                out.log(Level.INFO, "update {0}s details has been indexed successfully", moduleName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            
    //ADD CODE
            SelectQuery addSql = new SelectQueryImpl(Table.getTable("IndexDetailsQueue"));
            addSql.addSelectColumn(Column.getColumn("IndexDetailsQueue", "*"));
            Criteria addCrit1 = new Criteria(Column.getColumn("IndexDetailsQueue", "MODULENAME"), moduleName, QueryConstants.EQUAL);
            Criteria addCrit2 = new Criteria(Column.getColumn("IndexDetailsQueue", "ACTION"), "Add", QueryConstants.EQUAL);
            Criteria addCrit3 = new Criteria(Column.getColumn("IndexDetailsQueue", "ISDELETED"), false, QueryConstants.EQUAL);
            addCrit1 = addCrit1.and(addCrit2).and(addCrit3);
            addSql.setCriteria(addCrit1);
            Range addRange = new Range(0, 1000);
            addSql.setRange(addRange);
            DataObject IndexDO = DataAccess.get(addSql);
            // Add entries follow the same cycle as in indexDetails: open the folder, add each
            // document, remove its entry, close.
            while (IndexDO != null && !IndexDO.isEmpty()) {
                try {
                    Iterator it = IndexDO.getRows("IndexDetailsQueue");
                    // For modules other than Request and Archive_Request the type argument does
                    // not affect the path, so Active and Archive share index/<module>.
                    // Request writes into Request/Active/<current year>, where deletes search,
                    // and Archive_Request into Request/Archive/<current year>.
                    Directory dir = checkAndCreateIndexFile(moduleName, "Archive_Request".equals(moduleName) ? "Archive" : "Active", false);
                    out.log(Level.INFO, "File is "+dir);
                    if (dir.fileExists("write.lock")) {
                        dir.clearLock("write.lock");
                    }
                    writer = new IndexWriter(dir, analyzer, false);
                    Row rc = null;
                    Long primaryId = null;
                    Long departmentID = null;
                    String tableName = null;
                    while (it.hasNext()) {
                        rc = (Row) it.next();
                        primaryId = (Long) rc.get("PRIMARYID");
                        departmentID = (Long) rc.get("DEPARTMENTID");
                        tableName = (String) rc.get("TABLENAME");
                        if ("Request".equals(moduleName)) {
                            // Archive_Request uses the same dispatcher as Request. Each entry's
                            // TABLENAME, such as Arc_WorkOrder or Arc_WorkOrder_Notes, picks the
                            // archive builder.
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Archive_Request".equals(moduleName)) {
                            addRequestDocumentToIndex(primaryId, departmentID, tableName);
                        } else if ("Solution".equals(moduleName)) {
                            addSolutionDocumentToIndex(primaryId, departmentID, tableName, false);
                        }else if ("Contact".equals(moduleName)) {
                            addContactDocumentToIndex(primaryId, departmentID, tableName);
                        }else if ("Account".equals(moduleName)) {
                            addAccountDocumentToIndex(primaryId, departmentID, tableName); 
                        }else if ("Contract".equals(moduleName)) {
                            addContractDocumentToIndex(primaryId, departmentID, tableName);
                        }else if ("Product".equals(moduleName)) {
                            addProductDocumentToIndex((new Integer(primaryId.toString())), departmentID, tableName);
                        }                        
                        // Each row leaves the queue only after its document was added. If an add
                        // throws, the rest of the batch stays queued for the next run.
                        ServiceDeskUtil.getInstance().deleteIndexDetailsQueue(moduleName, tableName, primaryId, "Add", departmentID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failed batch stays queued for the next run instead of being read again
                    // at once, which would repeat the same failure without end.
                    break;
                } finally {
                    closeIndex();
                }
                addRange = new Range(0, 1000);
                addSql.setRange(addRange);
                IndexDO = DataAccess.get(addSql);
            }
            if (IndexDO == null || IndexDO.isEmpty()) {
                out.log(Level.INFO, "New {0}s details has been indexed successfully", moduleName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Optimizes and then closes the shared writer; false tells both calls not to wait for merges.
     * It acts on whatever writer was assigned last, so it must not be called between seeding a
     * folder and opening the caller's own writer, nor before any writer exists.
     */
    private void closeIndex() throws Exception {
        writer.optimize(false);
        writer.close(false);
    }

    /**
     * Clears entries without touching any index. Position i of the arrays names one entry. It is
     * removed from the queue when checkTable is IndexDetailsQueueTable and from IndexDetails
     * otherwise, with the given action. The arrays must have equal length, and a null primaryIds
     * does nothing.
     */
    private void deleteAllIndexDetails(String moduleName, String action, Long[] primaryIds, Long[] departmentIds, String[] tableNames, String checkTable) throws Exception {
        if (primaryIds != null) {
            int size = primaryIds.length;
            for (int i = 0; i < size; i++) {
                if ("IndexDetailsQueueTable".equals(checkTable)) {
                    ServiceDeskUtil.getInstance().deleteIndexDetailsQueue(moduleName, tableNames[i], primaryIds[i], action, departmentIds[i]);
                } else {
                    ServiceDeskUtil.getInstance().deleteIndexDetails(moduleName, tableNames[i], primaryIds[i], action, departmentIds[i]);
                }
            }
        }
    }
    /**
     * Removes the documents named by the aligned arrays and clears their entries. Request
     * documents may sit in any year folder, so every year under Request/Active is searched in
     * turn; other modules have one folder. Paths use the server root user.dir/... Failures are
     * printed, not thrown.
     */
    public void deleteDocsFromIndex(String moduleName, String action, Long[] primaryIds, Long[] departmentIds, String[] tableNames, String checkTable) throws Exception {
        try {
            if ("Request".equals(moduleName)) {
                int count = 0;
                String index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index";
                File file = new File(index_file + File.separator + moduleName + File.separator + "Active");
                // list() returns null when the directory is missing or is not a directory, and
                // an empty array when it holds no year.
                String[] years = file.list();
                if (years != null && years.length > 0) {
                    count = years.length;
                    if (count > 0) {
                        for (int j = 0; j < count; j++) {
                            String childDirName = years[j];
                            // isMig false keeps each year folder under the same root that was
                            // listed. A year folder that holds no index is seeded before it is
                            // searched.
                            Directory dir = checkAndCreateIndexFileForRequest(moduleName, childDirName, "Active", false);
                            openDocsDir(dir, moduleName, action, primaryIds, departmentIds, tableNames, checkTable);
                        }
                    }
                } else {
                    // With no Request index year there is nothing to delete or update, so
                    // the entries are cleared directly; left queued, they would be read again
                    // without end.
                    deleteAllIndexDetails(moduleName, action, primaryIds, departmentIds, tableNames, checkTable);
                }
            } else {
                // Other modules, Archive_Request included, search the folder
                // checkAndCreateIndexFile gives for type Active. For Archive_Request that is
                // Request/Active/<current year>.
                Directory dir = checkAndCreateIndexFile(moduleName, "Active", false);
                openDocsDir(dir, moduleName, action, primaryIds, departmentIds, tableNames, checkTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches one index folder for each entry, deletes every matching document, then settles the
     * entry. For IndexDetailsTable a Delete entry is removed and an Update entry goes to
     * updateIndexDetails. For IndexDetailsQueueTable the entry is removed from the queue with its
     * action. The arrays are aligned by index.
     */
    private void openDocsDir(Directory dir, String moduleName, String action, Long[] primaryIds, Long[] departmentIds, String[] tableNames, String checkTable) throws Exception {
        boolean success = false;
        IndexSearcher searcher = null;
        String queryStr = null;
        IndexReader reader = null;
        try {
            // A stale write.lock would stop the reader's deletions from getting the lock, so it is
            // removed before the searcher and reader open.
            if (dir.fileExists("write.lock")) {
                dir.clearLock("write.lock");
            }
            // The searcher finds matches and a second reader on the same folder deletes them. The
            // reader writes its deletions when it is closed in finally.
            searcher = new IndexSearcher(dir);
            reader = IndexReader.open(dir);
            Query query = null;
            // primaryid is only the default field; every query below names its fields.
            QueryParser parser = new QueryParser("primaryid", analyzer);
            String id = null;
            String deptId = null;
            String tableName = null;
            int size = primaryIds.length;
            for (int i = 0; i < size; i++) {               
                id = primaryIds[i].toString();
                deptId = departmentIds[i].toString();
                tableName = tableNames[i].toString();
                // Queue entries may name archive tables. They are searched under the live name,
                // e.g. Arc_WorkOrder_Notes as Notes.
                if ("IndexDetailsQueueTable".equals(checkTable)) {
                    tableName = getTableNameForActiveIndex(tableName);
                }
                queryStr = null;
                // Work orders, notifications, notes and conversations keep their own id in
                // primaryid; every other table keeps it in id. Entry (1205, department 3, Notes)
                // gives departmentid:3 AND primaryid:1205 AND table:Notes. Entry (7, department 3,
                // Solution) gives departmentid:3 AND id:7 AND table:Solution.
                if (!"WorkOrder".equals(tableName) && !"Notification".equals(tableName) && !"Notes".equals(tableName) && !"Conversation".equals(tableName)) {
                    queryStr = "departmentid:" + deptId + " AND id:" + id + " AND table:" + tableName;
                } else {
                    queryStr = "departmentid:" + deptId + " AND primaryid:" + id + " AND table:" + tableName;
                }
                // The analyzer lowercases the table term just as the tokenized table field was
                // lowercased when written, so table:Notes matches a document stored with Notes.
                query = parser.parse(queryStr);
                Hits hits = searcher.search(query);
                // No matching document counts as handled, since there is nothing left to remove.
                if (hits.length() == 0) {
                    success = true;
                }
                Iterator hitIterator = hits.iterator();
                Hit hit = null;
                int docId = -1;
                while (hitIterator.hasNext()) {
                    hit = (Hit) hitIterator.next();
                    docId = hit.getId();
                    // The hit ids belong to the same unchanged index the reader opened, so they
                    // can be deleted through it directly.
                    reader.deleteDocument(docId);
                    success = true;
                }
                if (success && "IndexDetailsTable".equals(checkTable)) {
                    if ("Delete".equals(action)) {
                        ServiceDeskUtil.getInstance().deleteIndexDetails(moduleName, tableNames[i], primaryIds[i], "Delete",departmentIds[i]);
                    } else if ("Update".equals(action)) {
                        ServiceDeskUtil.getInstance().updateIndexDetails(moduleName, tableNames[i], primaryIds[i], "Update",departmentIds[i]);
                    }
                } else if (success && "IndexDetailsQueueTable".equals(checkTable)) {
                    ServiceDeskUtil.getInstance().deleteIndexDetailsQueue(moduleName, tableNames[i], primaryIds[i], action,departmentIds[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.close();
            searcher.close();
        }
    }
    /**
     * Returns the folder index/<module>/<type>/<childDirName>, creating missing folders. isMig
     * true roots it at user.dir (standalone run) and false at user.dir/.. (server). A folder
     * without an index is seeded, so callers can always open it with create=false.
     */
    private Directory checkAndCreateIndexFileForRequest(String module, String childDirName, String type, boolean isMig) throws Exception {
        String index_file = null;
        if (isMig) {
            index_file = System.getProperty("user.dir") + File.separator + "index";
        } else {
            index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index";
        }
        File file = new File(index_file + File.separator + module + File.separator + type + File.separator + childDirName);
        if (!file.exists()) {
            file.mkdirs();
        }
        // FSDirectory.getDirectory with false leaves files already in the folder in place.
        Directory dir = FSDirectory.getDirectory(file, false);
        boolean indexExists = IndexReader.indexExists(file);
        if (!indexExists) {
            dir = FSDirectory.getDirectory(file, false);
            writer = new IndexWriter(dir, analyzer, true);
            Document doc = new Document();
            // The seed document's only field is stored but not indexed, so it never matches a
            // search, yet it turns the folder into a valid index. The writer is created with
            // create=true on the shared field and closed through closeIndex.
            Field field = new Field("fs.indexstore", "a", Field.Store.YES, Field.Index.NO);
            doc.add(field);
            writer.addDocument(doc);
            closeIndex();
        }
        return dir;
    }
    /**
     * Same as checkAndCreateIndexFileForRequest, but the folder follows the module. Request and
     * Archive_Request use Request/<type>/<year> with the calendar year at call time, so
     * incremental adds always go into the current year's folder. Any other module uses
     * index/<module> and ignores type.
     */
    private Directory checkAndCreateIndexFile(String module, String type, boolean isMig) throws Exception {
        String index_file = null;
        if (isMig) {
            index_file = System.getProperty("user.dir") + File.separator + "index";
        } else {
            index_file = System.getProperty("user.dir") + File.separator + ".." + File.separator + "index";
        }
        File file = null;
        if ("Request".equals(module)) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            file = new File(index_file + File.separator + module + File.separator + type + File.separator + year);
        }else if ("Archive_Request".equals(module)) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            file = new File(index_file + File.separator + "Request" + File.separator + type + File.separator + year);
        } else {
            file = new File(index_file + File.separator + module);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        Directory dir = FSDirectory.getDirectory(file, false);
        boolean indexExists = IndexReader.indexExists(file);
        if (!indexExists) {
            dir = FSDirectory.getDirectory(file, false);
            writer = new IndexWriter(dir, analyzer, true);
            Document doc = new Document();
            Field field = new Field("fs.indexstore", "a", Field.Store.YES, Field.Index.NO);
            doc.add(field);
            writer.addDocument(doc);
            closeIndex();
        }
        return dir;
    }
   

    /**
     * Indexes one request-related row chosen by its table name: WorkOrder, Conversation and Notes
     * for live data, and Arc_WorkOrder, Arc_Conversation and Arc_WorkOrder_Notes for archived
     * data. Conversations of either kind are skipped unless conversation indexing is enabled.
     * Other table names add nothing. The document goes into whichever folder the shared writer has
     * open.
     */
    private void addRequestDocumentToIndex(Long primaryId, Long departmentID, String tableName) throws Exception {
          
           
        if ("WorkOrder".equals(tableName)) {
            // With an id given, the range arguments play no part in the query. isMig false makes
            // UDF column names come from the server's column alias data.
            DataObject woDetails = getWorkOrderDetails(null, null, null, null, primaryId);
            addRequestsToIndex(woDetails, false);
        } else if ("Conversation".equals(tableName)) {
            // GlobalConfig is read for every conversation entry, so enabling conversation indexing
            // takes effect from the next entry.
            if ("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
                DataObject conversationDobj = getConversationDetails(null, null, null, null, primaryId);
                addConversationToIndex(conversationDobj, false);
            }
        } else if ("Notes".equals(tableName)) {
            DataObject notesDobj = getNotesDetails(null, null, null, null, primaryId);
            addNotesToIndex(notesDobj);
        }
        // A second if chain follows, so each table name is tested against both the live and the
        // archive names.
        if ("Arc_WorkOrder".equals(tableName)) {
            DataObject woDetails = getArchWODetails(null, null, null, null, primaryId);
            addArchRequestsToIndex(woDetails, false);
        } else if ("Arc_Conversation".equals(tableName)) {
            if ("true".equals(getGlobalConfigValue("ConversationIndex", "Enabled"))) {
                DataObject convDetails = getArchConversationDetails(null, null, null, null, primaryId);
                addArchConversationToIndex(convDetails, false);
            }
        } else if ("Arc_WorkOrder_Notes".equals(tableName)) {
            DataObject notesDobj = getArchNotesDetails(null, null, null, null, primaryId);
            addArchNotesToIndex(notesDobj);
        }
    }

    /**
     * Indexes one solution, or one comment for a SolutionComments entry. For a solution it gathers
     * title, cleaned description, topic, keywords, author, created time, attachment names and UDF
     * values into a map for createSolutionDocument. isMig chooses where the UDF column names come
     * from.
     */
    private void addSolutionDocumentToIndex(Long primaryId, Long departmentID, String tableName, boolean isMig)
            throws Exception {

        Long solId = null;
        HashMap detailsMap = new HashMap();
        Long attachID = null;
        String description = null;
        String attachmentNames = null;
        Document document = null;
        String attachmentName = null;

        if ("SolutionComments".equals(tableName)) {
            // Here primaryId is a comment id; the comment row itself supplies the solution id
            // stored in the document.
            this.addSolCommentsToIndex(null, primaryId, departmentID);
        } else {
            solId = primaryId;
            // One query with left joins returns the solution and all its related rows together.
            DataObject solDetails = getSolutionDetails(solId);
            if (solDetails != null && !solDetails.isEmpty()) {
                Row soRow = solDetails.getRow("Solution");
                description = (String) soRow.get("DESCRIPTION");
                description = getText(description);
                // departmentID comes from the caller, not from the solution rows.
                detailsMap.put("departmentID", departmentID);
                detailsMap.put("subject", (String) soRow.get("TITLE"));
                detailsMap.put("description", description);
                detailsMap.put("solId", solId);
                detailsMap.put("topicId", (Long) soRow.get("TOPICID"));
                Row soTopic = solDetails.getRow("KB_Topics");
                if (soTopic != null) {
                    detailsMap.put("topicName", (String) soTopic.get("TOPICNAME"));
                }
                Row soKeywords = solDetails.getRow("Solution_Keywords");
                if (soKeywords != null) {
                    detailsMap.put("soKeywords", (String) soKeywords.get("KEYWORD"));
                }
                Row soCreatedBy = solDetails.getRow("AaaUser");
                if (soCreatedBy != null) {
                    detailsMap.put("createdBy", (String) soCreatedBy.get("FIRST_NAME"));
                }
                Row soCreatedTime = solDetails.getRow("SolutionInfo");
                if (soCreatedTime != null) {
                    detailsMap.put("createdTime", (Long) soCreatedTime.get("CREATEDTIME"));
                }
                // Attachment names are joined with spaces after their extensions are cut:
                // guide.pdf and steps.txt give "guide steps".
                if (solDetails.containsTable("SolutionsAttachment")) {
                    Criteria solCriteria = new Criteria(Column.getColumn("SolutionsAttachment", "SOLUTIONID"), solId, QueryConstants.EQUAL);
                    Iterator soAttachIt = solDetails.getRows("SolutionsAttachment", solCriteria);
                    while (soAttachIt.hasNext()) {
                        Row soAttachRow = (Row) soAttachIt.next();
                        if (soAttachRow != null) {
                            attachID = (Long) soAttachRow.get("ATTACHMENTID");
                            if (attachID != null) {
                                Criteria atachCriteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, QueryConstants.EQUAL);
                                Row attach_Row = solDetails.getRow("SDeskAttachment", atachCriteria);
                                if (attach_Row != null) {
                                    attachmentName = (String) attach_Row.get("ATTACHMENTNAME");
                                    attachmentName = getAttachmentName(attachmentName);
                                    if (attachmentNames == null) {
                                        attachmentNames = attachmentName;
                                    } else {
                                        attachmentNames = attachmentNames + " " + attachmentName;
                                    }
                                }
                            }
                        }
                    }
                    detailsMap.put("attachmentNames", attachmentNames);
                }
                if (solDetails.containsTable("Solution_Fields")) {
                    Row solFields = solDetails.getRow("Solution_Fields");
                    HashMap solFieldsMap = new HashMap();
                    Vector solFieldsVector = getUDFCharNLongFieldsVector("Solution_Fields", departmentID, isMig);
                    for (int i = 0; i < solFieldsVector.size(); i++) {
                        String columnName = (String) solFieldsVector.get(i);
                        // The first eight characters are the UDF_CHAR or UDF_LONG prefix, and the
                        // rest is the field number. UDF_CHAR3 gives key udfchar3 holding text, and
                        // UDF_LONG2 gives udflong2 holding a Long. Null columns are left out of
                        // the map.
                        String columnNumber = columnName.substring(8, columnName.length());
                        if (columnName.indexOf("UDF_CHAR") >= 0) {
                            if (solFields.get(columnName) != null) {
                                String value = (String) solFields.get(columnName);
                                solFieldsMap.put("udfchar" + columnNumber, value);
                            }
                        } else {
                            if (solFields.get(columnName) != null) {
                                Long value = (Long) solFields.get(columnName);
                                solFieldsMap.put("udflong" + columnNumber, value);
                            }
                        }
                    }

                    detailsMap.put("SOLFIELDSMAP", solFieldsMap);
                }
            }

            // When the solution row was not found, the map has no solId and createSolutionDocument
            // throws; the caller's catch decides what happens next.
            document = createSolutionDocument(detailsMap);
            writer.addDocument(document);
        }
    }


    /**
     * Builds one contact document for a user in one department. Name, description and created time
     * come from getContactDetails. E-mail, landline and mobile come from a separate AaaContactInfo
     * read, and the account name from AaaOrganization. Department UDF values come from
     * Requester_Fields through this user's DEPARTMENTUSERID, and global UDF values from
     * GlobalContact_Fields.
     */
    private void addContactDocumentToIndex(Long userId, Long departmentID, String tableName)
            throws Exception {
        Document document = null;
        String name = null;
        String accName = null;
        String description = null;
        Long createdTime = null;
        // These start empty rather than null so the phone text below can always be built. Only a
        // mobile number M gives " M"; neither number gives " ".
        String firstEmail = "";
        String secondEmail = "";
        String phoneNo = "";
        String mobileNo = "";
        String emails = null;
        String jobTitle = null;
        String phoneNos = null;
        String loginName = null;
        String coFields1 = null;
        String coFields2 = null;
        String coFields3 = null;
        String coFields4 = null;
        String coFields5 = null;
        String coFields6 = null;
        String coFields7 = null;
        String coFields8 = null;
        String coFields9 = null;
        String coFields10 = null;
        String coFields11 = null;
        String coFields12 = null;
        Long coFields13 = null;
        Long coFields14 = null;
        Long coFields15 = null;
        Long coFields16 = null;
        String globalCoFields1 = null;
        String globalCoFields2 = null;
        String globalCoFields3 = null;
        String globalCoFields4 = null;
        String globalCoFields5 = null;
        String globalCoFields6 = null;
        String globalCoFields7 = null;
        String globalCoFields8 = null;
        String globalCoFields9 = null;
        String globalCoFields10 = null;
        String globalCoFields11 = null;
        String globalCoFields12 = null;
        Long globalCoFields13 = null;
        Long globalCoFields14 = null;
        Long globalCoFields15 = null;
        Long globalCoFields16 = null;
        String domainName = null;
        String domainName1 = null;
        Long depuserID = null;
        DataObject userDO = getContactDetails(userId);
        if (userDO.containsTable("AaaUser")) {
            name = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
            description = (String) userDO.getFirstValue("AaaUser", "DESCRIPTION");
            createdTime = (Long) userDO.getFirstValue("AaaUser", "CREATEDTIME");
        }
        if (userDO.containsTable("SDUser")) {
            Row sdRow = userDO.getFirstRow("SDUser");
            if (sdRow != null) {
                if ((String) sdRow.get("JOBTITLE") != null) {
                    jobTitle = (String) sdRow.get("JOBTITLE");
                }
                if ((String) sdRow.get("SECONDEMAILID") != null) {
                    secondEmail = (String) sdRow.get("SECONDEMAILID");
                }
            }
        }
        // GlobalContact_Fields is keyed by user only, so every department document of the same
        // user carries these values. Each non-null UDF column is copied to its numbered variable.
        if (userDO.containsTable("GlobalContact_Fields")) {
            Row globalCoFields = userDO.getRow("GlobalContact_Fields");
            if ((String) globalCoFields.get("UDF_CHAR1") != null) {
                globalCoFields1 = (String) globalCoFields.get("UDF_CHAR1");
            }
            if ((String) globalCoFields.get("UDF_CHAR2") != null) {
                globalCoFields2 = (String) globalCoFields.get("UDF_CHAR2");
            }
            if ((String) globalCoFields.get("UDF_CHAR3") != null) {
                globalCoFields3 = (String) globalCoFields.get("UDF_CHAR3");
            }
            if ((String) globalCoFields.get("UDF_CHAR4") != null) {
                globalCoFields4 = (String) globalCoFields.get("UDF_CHAR4");
            }
            if ((String) globalCoFields.get("UDF_CHAR5") != null) {
                globalCoFields5 = (String) globalCoFields.get("UDF_CHAR5");
            }
            if ((String) globalCoFields.get("UDF_CHAR6") != null) {
                globalCoFields6 = (String) globalCoFields.get("UDF_CHAR6");
            }
            if ((String) globalCoFields.get("UDF_CHAR7") != null) {
                globalCoFields7 = (String) globalCoFields.get("UDF_CHAR7");
            }
            if ((String) globalCoFields.get("UDF_CHAR8") != null) {
                globalCoFields8 = (String) globalCoFields.get("UDF_CHAR8");
            }
            if ((String) globalCoFields.get("UDF_CHAR9") != null) {
                globalCoFields9 = (String) globalCoFields.get("UDF_CHAR9");
            }
            if ((String) globalCoFields.get("UDF_CHAR10") != null) {
                globalCoFields10 = (String) globalCoFields.get("UDF_CHAR10");
            }
            if ((String) globalCoFields.get("UDF_CHAR11") != null) {
                globalCoFields11 = (String) globalCoFields.get("UDF_CHAR11");
            }
            if ((String) globalCoFields.get("UDF_CHAR12") != null) {
                globalCoFields12 = (String) globalCoFields.get("UDF_CHAR12");
            }
            if ((Long) globalCoFields.get("UDF_LONG1") != null) {
                globalCoFields13 = (Long) globalCoFields.get("UDF_LONG1");
            }
            if ((Long) globalCoFields.get("UDF_LONG2") != null) {
                globalCoFields14 = (Long) globalCoFields.get("UDF_LONG2");
            }
            if ((Long) globalCoFields.get("UDF_LONG3") != null) {
                globalCoFields15 = (Long) globalCoFields.get("UDF_LONG3");
            }
            if ((Long) globalCoFields.get("UDF_LONG4") != null) {
                globalCoFields16 = (Long) globalCoFields.get("UDF_LONG4");
            }
        }
        // The contact info id is taken from the joined AaaUserContactInfo row. The e-mail and
        // phone data are then read again with a direct AaaContactInfo query.
        if (userDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                // A Row holding only the key serves as the lookup condition for the AaaContactInfo
                // read.
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = DataAccess.get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                if (contactInfoRow != null) {
                    if ((String) contactInfoRow.get("EMAILID") != null) {
                        firstEmail = (String) contactInfoRow.get("EMAILID");
                    }
                    if ((String) contactInfoRow.get("LANDLINE") != null) {
                        phoneNo = (String) contactInfoRow.get("LANDLINE");
                    }
                    if ((String) contactInfoRow.get("MOBILE") != null) {
                        mobileNo = (String) contactInfoRow.get("MOBILE");
                    }
                }
            }
        }
        // The login name is the NAME of the user's first AaaLogin row.
        if (userDO.containsTable("AaaLogin")) {
            loginName = (String) userDO.getFirstValue("AaaLogin", "NAME");
        }
        // The first Customer_Requester row links the requester to an account organization, whose
        // NAME becomes the account field.
        if (userDO.containsTable("Customer_Requester")) {
            Long accID = (Long) userDO.getFirstValue("Customer_Requester", "CUSTOMER_ID");
            Criteria accIDCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accID, QueryConstants.EQUAL);
            DataObject accIDDobj = DataAccess.get("AaaOrganization", accIDCrit);
            if (accIDDobj != null && !accIDDobj.isEmpty()) {
                accName = (String) accIDDobj.getFirstRow("AaaOrganization").get("NAME");
            }
        }
        if (!"".equals(firstEmail) && firstEmail != null) {
            domainName = getDomainName(firstEmail);
            emails = firstEmail + " " + domainName;
        }
        if (!"".equals(secondEmail) && secondEmail != null) {
            domainName1 = getDomainName(secondEmail);
            if (emails == null) {
                emails = secondEmail + " " + domainName1;
            } else {
                emails = emails + " " + secondEmail + " " + domainName1;
            }
        }
        phoneNos = phoneNo + " " + mobileNo;
        // DepartmentUser pairs the user with this department. Its DEPARTMENTUSERID keys the
        // department-specific Requester_Fields row.
        Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userId, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria crit3 = crit1.and(crit2);
        DataObject depuserIDDobj = DataAccess.get("DepartmentUser", crit3);
        if (depuserIDDobj != null && !depuserIDDobj.isEmpty()) {
            depuserID = (Long) depuserIDDobj.getFirstRow("DepartmentUser").get("DEPARTMENTUSERID");
        }
        // Requester_Fields is read by that DEPARTMENTUSERID, so UDF values differ from one
        // department to another.
        Criteria contFieldsCrit = new Criteria(Column.getColumn("Requester_Fields", "DEPARTMENTUSERID"), depuserID, QueryConstants.EQUAL);
        DataObject contactFieldsDO = DataAccess.get("Requester_Fields", contFieldsCrit);
        if (contactFieldsDO.containsTable("Requester_Fields")) {
            Row coFields = contactFieldsDO.getRow("Requester_Fields");
            if ((String) coFields.get("UDF_CHAR1") != null) {
                coFields1 = (String) coFields.get("UDF_CHAR1");
            }
            if ((String) coFields.get("UDF_CHAR2") != null) {
                coFields2 = (String) coFields.get("UDF_CHAR2");
            }
            if ((String) coFields.get("UDF_CHAR3") != null) {
                coFields3 = (String) coFields.get("UDF_CHAR3");
            }
            if ((String) coFields.get("UDF_CHAR4") != null) {
                coFields4 = (String) coFields.get("UDF_CHAR4");
            }
            if ((String) coFields.get("UDF_CHAR5") != null) {
                coFields5 = (String) coFields.get("UDF_CHAR5");
            }
            if ((String) coFields.get("UDF_CHAR6") != null) {
                coFields6 = (String) coFields.get("UDF_CHAR6");
            }
            if ((String) coFields.get("UDF_CHAR7") != null) {
                coFields7 = (String) coFields.get("UDF_CHAR7");
            }
            if ((String) coFields.get("UDF_CHAR8") != null) {
                coFields8 = (String) coFields.get("UDF_CHAR8");
            }
            if ((String) coFields.get("UDF_CHAR9") != null) {
                coFields9 = (String) coFields.get("UDF_CHAR9");
            }
            if ((String) coFields.get("UDF_CHAR10") != null) {
                coFields10 = (String) coFields.get("UDF_CHAR10");
            }
            if ((String) coFields.get("UDF_CHAR11") != null) {
                coFields11 = (String) coFields.get("UDF_CHAR11");
            }
            if ((String) coFields.get("UDF_CHAR12") != null) {
                coFields12 = (String) coFields.get("UDF_CHAR12");
            }
            if ((Long) coFields.get("UDF_LONG1") != null) {
                coFields13 = (Long) coFields.get("UDF_LONG1");
            }
            if ((Long) coFields.get("UDF_LONG2") != null) {
                coFields14 = (Long) coFields.get("UDF_LONG2");
            }
            if ((Long) coFields.get("UDF_LONG3") != null) {
                coFields15 = (Long) coFields.get("UDF_LONG3");
            }
            if ((Long) coFields.get("UDF_LONG4") != null) {
                coFields16 = (Long) coFields.get("UDF_LONG4");
            }
        }
        // In this argument order, the department UDF values become udfchar and udflong fields and
        // the global ones become globaludfchar and globaludflong fields.
        document = createContactDocument(departmentID, userId, name, accName, loginName, jobTitle, description, emails, phoneNos, createdTime,
                coFields1, coFields2, coFields3, coFields4, coFields5, coFields6, coFields7, coFields8, coFields9, coFields10,
                coFields11, coFields12, coFields13, coFields14, coFields15, coFields16, globalCoFields1, globalCoFields2, globalCoFields3,
                globalCoFields4, globalCoFields5, globalCoFields6, globalCoFields7, globalCoFields8, globalCoFields9, globalCoFields10,
                globalCoFields11, globalCoFields12, globalCoFields13, globalCoFields14, globalCoFields15, globalCoFields16);
        writer.addDocument(document);
    }
     
    
    /**
     * Builds one account document for an account in one department. Contact data, postal address,
     * domains, attachments and global UDF values come from getCustomerDetails. Department UDF
     * values come from Customer_Fields. Associated products and their sales fields come from
     * getCustomerAssociatedProducts.
     */
    private void addAccountDocumentToIndex(Long custId, Long departmentID, String tableName)
    throws Exception
    {
        Long createdTime = null;
        Long accFields13 = null, accFields14 = null, accFields15 = null, accFields16 = null, attachID = null;
        Long globalAccFields13 = null, globalAccFields14 = null, globalAccFields15 = null, globalAccFields16 = null,priAccID = null;

        String name = null, description = null, address = null, emailId = null, fax = null, webUrl = null;
        String accFields1 = null, accFields2 = null, accFields3 = null, accFields4 = null, accFields5 = null;
        String accFields6 = null, accFields7 = null, accFields8 = null, accFields9 = null, accFields10 = null;
        String accFields11 = null, accFields12 = null , attachmentNames = null, attachmentName = null;
        String globalAccFields1 = null, globalAccFields2 = null, globalAccFields3 = null, globalAccFields4 = null, globalAccFields5 = null;
        String globalAccFields6 = null, globalAccFields7 = null, globalAccFields8 = null, globalAccFields9 = null, globalAccFields10 = null;
        String globalAccFields11 = null, globalAccFields12 = null,domainName = null, domainNames = null;
        String account_products = null, sales_fields = null;
        
        
        DataObject customerDO = getCustomerDetails(custId);
        // For a sub-account, the parent named in SubAccount becomes the document's id. An account
        // without a SubAccount row is its own parent. primaryid keeps the account's own id either
        // way.
        DataObject priAccIDDO = DataAccess.get("SubAccount", new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custId,QueryConstants.EQUAL));
		if ((priAccIDDO != null) && (!priAccIDDO.isEmpty())) {
			priAccID = ((Long) priAccIDDO.getFirstRow("SubAccount").get("PARENTACCOUNTID"));
		}
		else { 
			priAccID = custId; 
		}
		
		// Name, description and created time come from the organization row.
		if (customerDO.containsTable("AaaOrganization")){
			name = (String) customerDO.getFirstValue("AaaOrganization", "NAME");
	        description = (String) customerDO.getFirstValue("AaaOrganization", "DESCRIPTION");
	        createdTime = (Long) customerDO.getFirstValue("AaaOrganization","CREATEDTIME");
			
		}
		

		//get domainnames
		if (customerDO.containsTable("Account_DomainName")) {
			// Domain names of the account are joined with spaces, so rows b.c and e.f give "b.c
			// e.f".
			Iterator domainIt = customerDO.getRows("Account_DomainName", new Criteria(Column.getColumn("Account_DomainName", "ACCOUNTID"), custId,QueryConstants.EQUAL));
			while (domainIt.hasNext()) {
				Row domainRow = (Row)domainIt.next(); 
				if(domainRow != null) {
					domainName = (String)domainRow.get("DOMAINNAME");
				}
				if (domainNames == null) { 
					domainNames = domainName; 
				}
				else {
					domainNames += " " + domainName;
				}
			}
		}

		//get attachment names
		if (customerDO.containsTable("CustomerAttachment")) {
			// Attachment names are joined the same way, each without its extension.
			Iterator acAttachIt = customerDO.getRows("CustomerAttachment", new Criteria(Column.getColumn("CustomerAttachment", "CUSTOMERID"), custId,QueryConstants.EQUAL));
			while (acAttachIt.hasNext()) {
				Row acAttachRow = (Row)acAttachIt.next(); 
				if(acAttachRow != null) {
					attachID = (Long)acAttachRow.get("ATTACHMENTID");
					if (attachID != null) {
						Row attach_Row = customerDO.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID,QueryConstants.EQUAL));
						if (attach_Row != null) {
							attachmentName = (String)attach_Row.get("ATTACHMENTNAME");
							attachmentName = getAttachmentName(attachmentName);
							if (attachmentNames == null) { 
								attachmentNames = attachmentName; 
							}
							else {
								attachmentNames += " " + attachmentName;
							}
						}
					}
				}
			}
		}

		//get postal address fields
		if (customerDO.containsTable("AaaPostalAddress")) {
			// Address parts each get a leading space and follow a fixed order: door, street, city,
			// landmark, postal code, state, country. Missing parts are skipped, so only DOOR_NO
			// and CITY give " <door> <city>".
			Row postalRow = customerDO.getFirstRow("AaaPostalAddress");
			address = "";
			if ((String)postalRow.get("DOOR_NO") != null) {
				address += " " + (String)postalRow.get("DOOR_NO");
			}
			if ((String)postalRow.get("STREET") != null) {
				address += " " + (String)postalRow.get("STREET");
			}
			if ((String)postalRow.get("CITY") != null) {
				address += " " + (String)postalRow.get("CITY");
			}
			if ((String)postalRow.get("LANDMARK") != null) {
				address += " " + (String)postalRow.get("LANDMARK");
			}
			if ((String)postalRow.get("POSTALCODE") != null) {
				address += " " + (String)postalRow.get("POSTALCODE");
			}
			if ((String)postalRow.get("STATE") != null) {
				address += " " + (String)postalRow.get("STATE");
			}
			if ((String)postalRow.get("COUNTRY") != null) {
				address += " " + (String)postalRow.get("COUNTRY");
			}
		}

		//get contact info and domainnames for email containing rows
		if (customerDO.containsTable("AaaContactInfo")) {
			Row contactInfoRow = customerDO.getFirstRow("AaaContactInfo");
			if ((String)contactInfoRow.get("EMAILID") != null) {
				emailId = (String)contactInfoRow.get("EMAILID");
				if ((emailId != null) && (!"".equals(emailId))) {
					String domName = getDomainName(emailId);
					emailId += " " + domName;
				}
			}
			if ((String)contactInfoRow.get("WEB_URL") != null) {
				webUrl = (String)contactInfoRow.get("WEB_URL");
			}
			if ((String)contactInfoRow.get("FAX") != null) {
				fax = (String)contactInfoRow.get("FAX");
			}
			if ((String)contactInfoRow.get("LANDLINE") != null) {
				// no postal address row leaves address unset
				if (address == null) {
					address = "";
				}
				address += " " + (String)contactInfoRow.get("LANDLINE");
			}
		}

		//get globalaccount fields 
		if (customerDO.containsTable("GlobalAccount_Fields")) {
			// GlobalAccount_Fields is keyed by the account only, so every department document of
			// an account shares these values.
			Row globalAccFields = customerDO.getRow("GlobalAccount_Fields");
			if ((String)globalAccFields.get("UDF_CHAR1") != null) {
				globalAccFields1 = (String)globalAccFields.get("UDF_CHAR1");
			}
			if ((String)globalAccFields.get("UDF_CHAR2") != null) {
				globalAccFields2 = (String)globalAccFields.get("UDF_CHAR2");
			}
			if ((String)globalAccFields.get("UDF_CHAR3") != null) {
				globalAccFields3 = (String)globalAccFields.get("UDF_CHAR3");
			}
			if ((String)globalAccFields.get("UDF_CHAR4") != null) {
				globalAccFields4 = (String)globalAccFields.get("UDF_CHAR4");
			}
			if ((String)globalAccFields.get("UDF_CHAR5") != null) {
				globalAccFields5 = (String)globalAccFields.get("UDF_CHAR5");
			}
			if ((String)globalAccFields.get("UDF_CHAR6") != null) {
				globalAccFields6 = (String)globalAccFields.get("UDF_CHAR6");
			}
			if ((String)globalAccFields.get("UDF_CHAR7") != null) {
				globalAccFields7 = (String)globalAccFields.get("UDF_CHAR7");
			}
			if ((String)globalAccFields.get("UDF_CHAR8") != null) {
				globalAccFields8 = (String)globalAccFields.get("UDF_CHAR8");
			}
			if ((String)globalAccFields.get("UDF_CHAR9") != null) {
				globalAccFields9 = (String)globalAccFields.get("UDF_CHAR9");
			}
			if ((String)globalAccFields.get("UDF_CHAR10") != null) {
				globalAccFields10 = (String)globalAccFields.get("UDF_CHAR10");
			}
			if ((String)globalAccFields.get("UDF_CHAR11") != null) {
				globalAccFields11 = (String)globalAccFields.get("UDF_CHAR11");
			}
			if ((String)globalAccFields.get("UDF_CHAR12") != null) {
				globalAccFields12 = (String)globalAccFields.get("UDF_CHAR12");
			}
			if ((Long)globalAccFields.get("UDF_LONG1") != null) {
				globalAccFields13 = (Long)globalAccFields.get("UDF_LONG1");
			}
			if ((Long)globalAccFields.get("UDF_LONG2") != null) {
				globalAccFields14 = (Long)globalAccFields.get("UDF_LONG2");
			}
			if ((Long)globalAccFields.get("UDF_LONG3") != null) {
				globalAccFields15 = (Long)globalAccFields.get("UDF_LONG3");
			}
			if ((Long)globalAccFields.get("UDF_LONG4") != null) {
				globalAccFields16 = (Long)globalAccFields.get("UDF_LONG4");
			}
		}

		// Department_Account links this account to this department. Its DEPARTMENT_ACCOUNTID keys
		// the department-specific Customer_Fields row.
		Criteria crit1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), custId, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        crit1 = crit2.and(crit1);
        DataObject depaccIDDobj = DataAccess.get("Department_Account", crit1);
        Long depaccID = null;
		if ((depaccIDDobj != null) && (!depaccIDDobj.isEmpty())) {
			depaccID = ((Long) depaccIDDobj.getFirstRow("Department_Account").get("DEPARTMENT_ACCOUNTID"));
		}

        Criteria accFieldsCrit = new Criteria(Column.getColumn("Customer_Fields", "DEPARTMENT_ACCOUNTID"), depaccID, QueryConstants.EQUAL);
        DataObject accountFieldsDO = DataAccess.get("Customer_Fields", accFieldsCrit);
		//get CUSTOMER_FIELDS
		if (accountFieldsDO.containsTable("Customer_Fields")) {
			Row accFields =accountFieldsDO.getRow("Customer_Fields");
			if ((String)accFields.get("UDF_CHAR1") != null) {
				accFields1 = (String)accFields.get("UDF_CHAR1");
			}
			if ((String)accFields.get("UDF_CHAR2") != null) {
				accFields2 = (String)accFields.get("UDF_CHAR2");
			}
			if ((String)accFields.get("UDF_CHAR3") != null) {
				accFields3 = (String)accFields.get("UDF_CHAR3");
			}
			if ((String)accFields.get("UDF_CHAR4") != null) {
				accFields4 = (String)accFields.get("UDF_CHAR4");
			}
			if ((String)accFields.get("UDF_CHAR5") != null) {
				accFields5 = (String)accFields.get("UDF_CHAR5");
			}
			if ((String)accFields.get("UDF_CHAR6") != null) {
				accFields6 = (String)accFields.get("UDF_CHAR6");
			}
			if ((String)accFields.get("UDF_CHAR7") != null) {
				accFields7 = (String)accFields.get("UDF_CHAR7");
			}
			if ((String)accFields.get("UDF_CHAR8") != null) {
				accFields8 = (String)accFields.get("UDF_CHAR8");
			}
			if ((String)accFields.get("UDF_CHAR9") != null) {
				accFields9 = (String)accFields.get("UDF_CHAR9");
			}
			if ((String)accFields.get("UDF_CHAR10") != null) {
				accFields10 = (String)accFields.get("UDF_CHAR10");
			}
			if ((String)accFields.get("UDF_CHAR11") != null) {
				accFields11 = (String)accFields.get("UDF_CHAR11");
			}
			if ((String)accFields.get("UDF_CHAR12") != null) {
				accFields12 = (String)accFields.get("UDF_CHAR12");
			}
			if ((Long)accFields.get("UDF_LONG1") != null) {
				accFields13 = (Long)accFields.get("UDF_LONG1");
			}
			if ((Long)accFields.get("UDF_LONG2") != null) {
				accFields14 = (Long)accFields.get("UDF_LONG2");
			}
			if ((Long)accFields.get("UDF_LONG3") != null) {
				accFields15 = (Long)accFields.get("UDF_LONG3");
			}
			if ((Long)accFields.get("UDF_LONG4") != null) {
				accFields16 = (Long)accFields.get("UDF_LONG4");
			}
		}

		//get account products
		DataObject customer_product_obj = getCustomerAssociatedProducts(custId, departmentID); 
		// Each associated product adds its name to account_products. When it has a Sales_Fields
		// row, that row's UDF values are added to sales_fields. Both lists are joined with spaces.
		if(customer_product_obj.containsTable("Customer_Product")) {

			Iterator cust_pro_iterator = customer_product_obj.getRows("Customer_Product");
			while(cust_pro_iterator.hasNext()) {

				Row cust_product_row = (Row)cust_pro_iterator.next();
	
				Integer product_id = (Integer)cust_product_row.get("PRODUCT_ID");
	
				Row component_row = customer_product_obj.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), product_id, QueryConstants.EQUAL));
				String product_name =(String) component_row.get("COMPONENTNAME");
	
				if(account_products == null)
				account_products = product_name;
				else
				account_products+=" "+ product_name;
	
				Long customer_product_id = (Long)cust_product_row.get("CUSTOMER_PRODUCT_ID");
				// Sales_Fields rows are keyed by the CUSTOMER_PRODUCT_ID of the account-product
				// link, not by the product.
				Row sales_fields_row = customer_product_obj.getRow("Sales_Fields", new Criteria(Column.getColumn("Sales_Fields", "SALESID"), customer_product_id, QueryConstants.EQUAL));
	
				if(sales_fields_row != null) {
					String sales_fields_str = getSalesFieldsString(sales_fields_row);
	
					if(sales_fields_str != null) {
						if(sales_fields == null) {
							sales_fields = sales_fields_str;
						}
						else {
							sales_fields+=" "+ sales_fields_str;
						}
					}
				}
			}
		}	

        Document document = createAccountDocument(departmentID, custId, priAccID, name, description, address, emailId, webUrl, fax, createdTime,
        accFields1, accFields2, accFields3, accFields4, accFields5, accFields6, accFields7, accFields8, accFields9, accFields10, accFields11, 
        accFields12, accFields13, accFields14, accFields15, accFields16, attachmentNames, domainNames, globalAccFields1, globalAccFields2, 
        globalAccFields3, globalAccFields4, globalAccFields5, globalAccFields6, globalAccFields7, globalAccFields8, globalAccFields9, 
        globalAccFields10, globalAccFields11, globalAccFields12, globalAccFields13, globalAccFields14, globalAccFields15, 
        globalAccFields16 ,account_products, sales_fields);
		writer.addDocument(document);

    }

    /**
     * Builds one contract document. The joined query may hold several rows each for creators,
     * products, attachments and services, so each list walks every row of its table and joins the
     * values with spaces.
     */
    private void addContractDocumentToIndex(Long contractID, Long departmentID, String tableName)
    throws Exception
    {
        String name = null, description = null, contractNumber = null, acctName = null, createdBy = null;
        String createdNames = null, productName = null, productNames = null, statusName = null, supportPlan = null;
        String attachmentNames = null, attachmentName = null,serviceName = null, serviceNames = null;
        
		DataObject contractDO = getContractDetails(contractID);
		// Name, number and description come from the contract's ServiceCTR row.
		if (contractDO.containsTable("ServiceCTR")) {
			name = (String) contractDO.getFirstValue("ServiceCTR", "CONTRACTNAME");
			contractNumber = (String) contractDO.getFirstValue("ServiceCTR", "CONTRACTNUMBER");
			description = (String) contractDO.getFirstValue("ServiceCTR", "DESCRIPTION");
		}
		
		//get customername
		if (contractDO.containsTable("AaaOrganization")) {
			acctName = (String) contractDO.getFirstValue("AaaOrganization", "NAME");
		}

		//get statusname
		if (contractDO.containsTable("ServiceContractStatus")) {
			statusName = (String) contractDO.getFirstValue("ServiceContractStatus", "STATUSNAME");
		}

		//get supportplan name
		if (contractDO.containsTable("SupportPlanDefinition")) {
			supportPlan = (String) contractDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME");
		}

		//get creator names
		if (contractDO.containsTable("AaaUser")) {
			// The first names of every joined creator row are joined with spaces.
			Iterator createdbyIt = contractDO.getRows("AaaUser");
			while (createdbyIt.hasNext()) {
				Row createdbyRow = (Row)createdbyIt.next(); 
				if(createdbyRow != null) {
					createdBy = (String)createdbyRow.get("FIRST_NAME");
					if (createdNames == null) { 
						createdNames = createdBy; 
					}
					else {
						createdNames += " " + createdBy;
					}
				}
			}
		}

		//get product names
		if (contractDO.containsTable("ComponentDefinition")) {
			Iterator ctrinfoIt = contractDO.getRows("ComponentDefinition");
			while (ctrinfoIt.hasNext()) {
				Row ctrinfoRow = (Row)ctrinfoIt.next(); 
				if(ctrinfoRow != null) {
					productName = (String)ctrinfoRow.get("COMPONENTNAME");
					if (productNames == null) { 
						productNames = productName; 
					}
					else {
						productNames += " " + productName;
					}
				}
			}
		}

		//get attachment names
		if (contractDO.containsTable("SDeskAttachment")) {
			// Attachment names are taken from every joined SDeskAttachment row, each without its
			// extension.
			Iterator coAttachIt = contractDO.getRows("SDeskAttachment");
			while (coAttachIt.hasNext()) {
				Row coAttachRow = (Row)coAttachIt.next(); 
				if(coAttachRow != null) {
					attachmentName = (String)coAttachRow.get("ATTACHMENTNAME");
					attachmentName = getAttachmentName(attachmentName);
					if (attachmentNames == null) { 
						attachmentNames = attachmentName; 
					}
					else {
						attachmentNames += " " + attachmentName;
					}
				}
			}
		}

		//get service names
		if (contractDO.containsTable("ServiceDefinition")) {
			Iterator coServiceIt = contractDO.getRows("ServiceDefinition");
			while (coServiceIt.hasNext()) {
				Row coServiceRow = (Row)coServiceIt.next(); 
				if(coServiceRow != null) {
					serviceName = (String)coServiceRow.get("SERVICENAME");
					if (serviceNames == null) { 
						serviceNames = serviceName; 
					}
					else {
						serviceNames += " " + serviceName;
					}
				}
			}
		}
		
        Document document = createContractDocument(departmentID, contractID, name, description, contractNumber, acctName, 
        	createdNames, productNames, statusName, supportPlan, attachmentNames,serviceNames);
		writer.addDocument(document);
    }

	/**
	 * Maps a detailsMap to a document for a work order, an archived work order or a conversation,
	 * chosen by the optional first argument. "Archive" gives module Archive, table Arc_WorkOrder
	 * and only an id field. "Arc_Conversation" and "Conversation" give primaryid, the conversation
	 * id, and id, its work order. No argument gives a WorkOrder document. woID, departmentID and,
	 * except for Archive, parentID must be in the map, because each is turned to text with
	 * toString.
	 */
	private Document createWorkOrderDocument(HashMap detailsMap, String... arch_cnv) throws Exception {

		Document doc = new Document();

		// The null check before equals lets callers pass null and still get the default WorkOrder
		// document.
		if (arch_cnv.length > 0 && arch_cnv[0] != null && arch_cnv[0].equals("Archive")) {

			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_WorkOrder", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("id", detailsMap.get("woID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		else if (arch_cnv.length > 0 && arch_cnv[0] != null && arch_cnv[0].equals("Arc_Conversation")) {

			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_Conversation", Field.Store.YES, Field.Index.TOKENIZED));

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
			// Work order documents get the same value in primaryid and id, because
			// addRequestsToIndex sets parentID to the work order's own id.
			doc.add(new Field("module", "Request", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "WorkOrder", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("primaryid", detailsMap.get("woID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

			doc.add(new Field("id", detailsMap.get("parentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}

		// departmentid and the id fields are UN_TOKENIZED, indexed as one exact term, so a search
		// must give the whole value.
		doc.add(new Field("departmentid", detailsMap.get("departmentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		// Times are stored as the decimal text of their long value, untokenized, so they match
		// only as the whole number.
		if(detailsMap.get("createdTime")!=null)
			doc.add(new Field("createdtime", detailsMap.get("createdTime").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(detailsMap.get("completedTime")!=null)
			doc.add(new Field("completeddate", detailsMap.get("completedTime").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(detailsMap.get("dueByTime")!=null)
			doc.add(new Field("duebytime", detailsMap.get("dueByTime").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if(detailsMap.get("lastUpdated")!=null)
			doc.add(new Field("lastupdated", detailsMap.get("lastUpdated").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		// Text values are TOKENIZED, so each word can be searched on its own. Entries that are
		// null, such as a status that was never found, add no field.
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
		
		// UDF entries use their map keys as field names. udfchar keys hold tokenized text; all
		// other keys are udflong values stored as one exact term.
		HashMap woFieldsMap = (HashMap) detailsMap.get("WOFIELDSMAP");
		if(woFieldsMap != null && woFieldsMap.size() > 0)
		{
			Iterator iter = woFieldsMap.keySet().iterator();
			while (iter.hasNext()) 
			{
				String key = (String) iter.next();
				if(key.indexOf("udfchar")>=0)
				{
					String val = (String)woFieldsMap.get(key);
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

		if (archive.length > 0 && archive[0] != null) {
			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_Notification", Field.Store.YES, Field.Index.TOKENIZED));
		}
		else {
			doc.add(new Field("module", "Request", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Notification", Field.Store.YES, Field.Index.TOKENIZED));

		}

		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("primaryid", primaryId.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("id", parentID.toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));

		if (createdTime != null) {
			doc.add(new Field("createdtime", createdTime.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		}
		
		if (subject != null)
			doc.add(new Field("subject", subject, Field.Store.YES,Field.Index.TOKENIZED));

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

	/**
	 * Builds a note document. Any non-null first extra argument marks it as archived, with table
	 * Arc_WorkOrder_Notes. primaryid holds the note id and id its work order, matching the
	 * primaryid search openDocsDir runs for Notes.
	 */
	private Document createNotesDocument(Long departmentID, Long primaryId, Long parentID, Long createdTime, String notesText, String createdBy, boolean isPublic,
			String... archive) throws Exception {

		Document doc = new Document();

		if (archive.length > 0 && archive[0] != null) {
			doc.add(new Field("module", "Archive", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Arc_WorkOrder_Notes", Field.Store.YES, Field.Index.TOKENIZED));
		}
		else {
			doc.add(new Field("module", "Request", Field.Store.YES, Field.Index.TOKENIZED));

			doc.add(new Field("table", "Notes", Field.Store.YES, Field.Index.TOKENIZED));
		}

		// departmentID, primaryId and parentID must be non-null, since each is written with
		// toString.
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
		
	/**
	 * Maps a solution's detailsMap to a document with module and table Solution. Ids and created
	 * time are exact terms, while title, description, topic, keywords, author and attachment names
	 * are tokenized. UDF keys follow the same udfchar and udflong rules as work orders.
	 */
	private Document createSolutionDocument(HashMap detailsMap) throws Exception {

		Document doc = new Document();

		doc.add(new Field("module", "Solution", Field.Store.YES, Field.Index.TOKENIZED));

		doc.add(new Field("table", "Solution", Field.Store.YES, Field.Index.TOKENIZED));

		// solId must be present in the map, or toString throws NullPointerException. A solution
		// whose topic row is missing has no department or topic id, and those fields are left out.
		if (detailsMap.get("departmentID") != null)
			doc.add(new Field("departmentid", detailsMap.get("departmentID").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		doc.add(new Field("id", detailsMap.get("solId").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if (detailsMap.get("topicId") != null)
			doc.add(new Field("topicid", detailsMap.get("topicId").toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if (detailsMap.get("subject") != null)
			doc.add(new Field("subject",detailsMap.get("subject").toString(), Field.Store.YES,Field.Index.TOKENIZED));
		
		if (detailsMap.get("description") != null)
			doc.add(new Field("desc", detailsMap.get("description").toString(), Field.Store.YES,Field.Index.TOKENIZED));
		
		if (detailsMap.get("topicName") != null)						
			doc.add(new Field("topic", detailsMap.get("topicName").toString(), Field.Store.YES, Field.Index.TOKENIZED));

		if (detailsMap.get("soKeywords") != null)								
			doc.add(new Field("keyword", detailsMap.get("soKeywords").toString(), Field.Store.YES, Field.Index.TOKENIZED));
			
		if (detailsMap.get("createdBy") != null)								
			doc.add(new Field("author", detailsMap.get("createdBy").toString(), Field.Store.YES, Field.Index.TOKENIZED));

		if (detailsMap.get("createdTime") != null)								
			doc.add(new Field("createdtime", detailsMap.get("createdTime").toString().toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));

		if (detailsMap.get("attachmentNames") != null)
			doc.add(new Field("attachment", detailsMap.get("attachmentNames").toString(), Field.Store.YES, Field.Index.TOKENIZED));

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
	
	/**
	 * Builds a contact document with module Contact, table Requester and id the user id;
	 * departmentID and userId must be non-null. Department UDF text goes to udfchar1 to udfchar12,
	 * and numbers to udflong1 to udflong4 as exact terms. Global UDF text goes to globaludfchar1
	 * to 12, and the global numbers go to globaludflong1 to 4, which are tokenized.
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
		doc.add(new Field("module", "Contact", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("table", "Requester", Field.Store.YES, Field.Index.TOKENIZED));
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("id", userId.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		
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
		if(createdTime != null){
			doc.add(new Field("createdtime", createdTime.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		}	 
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
	 * Builds an account document: primaryid holds the account, and id holds the parent account for
	 * sub-accounts. Field names follow contacts: udfchar and udflong for department fields,
	 * globaludfchar and globaludflong for global ones. account_products and sales_fields are added
	 * when they are non-empty.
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
		// departmentID, custId and priAccID must be non-null, since each is written with toString.
		doc.add(new Field("departmentid", departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));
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
		
		if(account_products != null && !"".equals(account_products)){
			doc.add(new Field("account_products", account_products, Field.Store.YES, Field.Index.TOKENIZED));
		}
		
		if(sales_fields != null && !"".equals(sales_fields)){
			doc.add(new Field("sales_fields", sales_fields, Field.Store.YES, Field.Index.TOKENIZED));
		}
		
		
		return doc;
	}
	
	/**
	 * Builds a contract document with module Contract, table ServiceContract and id the contract
	 * id. The space-joined name lists become tokenized fields, so any single name in a list finds
	 * the contract.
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
			doc.add(new Field("module", errorModule, Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(probableCause != null){
			doc.add(new Field("cause", probableCause, Field.Store.YES, Field.Index.TOKENIZED));
		}		                                    	                                    
		                                   
		return doc;
	}

	/**
	 * Builds a product document with module Product, table ComponentDefinition and id the product
	 * id. Unit price and warranty period are stored as tokenized text of their numbers. UDF text
	 * goes to udfchar1 to 12, numbers to udflong1 to 4 as exact terms, and dates to udfdate1 to 4,
	 * tokenized.
	 */
	private Document createProductDocument(Long departmentID,Integer productId,String name,String description,String partNo,Double unitPrice,Integer warrantyPeriod ,String proFields1, String proFields2, String proFields3, String proFields4, String proFields5, String proFields6, String proFields7, String proFields8, String proFields9, String proFields10, String proFields11, String proFields12, Long proFieldsLong1, Long proFieldsLong2, Long proFieldsLong3, Long proFieldsLong4, Long proFieldsDate1, Long proFieldsDate2, Long proFieldsDate3, Long proFieldsDate4,String productTypeName ) throws Exception{
		Document doc = new Document();
		doc.add(new Field("module","Product", Field.Store.YES, Field.Index.TOKENIZED));	
		doc.add(new Field("table","ComponentDefinition", Field.Store.YES, Field.Index.TOKENIZED));	
		doc.add(new Field("departmentid",departmentID.toString(), Field.Store.YES, Field.Index.UN_TOKENIZED));	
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
			doc.add(new Field("unitprice",unitPrice.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(warrantyPeriod!=null){
			doc.add(new Field("warrantyperiod",warrantyPeriod.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
		if(productTypeName!=null){
			doc.add(new Field("producttypename",productTypeName.toString(), Field.Store.YES, Field.Index.TOKENIZED));
		}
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
	 * Reads one solution with all related tables left-joined, so a solution missing its topic,
	 * keywords, fields, info, author or attachments is still returned. The author is the AaaUser
	 * named by SolutionCreationInfo.CREATEDBY.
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
		Join join6 = new Join("SolutionCreationInfo","AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		Join join7 = new Join("Solution","SolutionsAttachment",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join7);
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
	 * Reads one user for a contact document. SDUser is inner-joined, so a user without an SDUser
	 * row returns nothing. AaaContactInfo is inner-joined to the left-joined AaaUserContactInfo.
	 * Login, account link and global UDF values are left-joined.
	 */
	private DataObject getContactDetails(Long userId) throws Exception{
		Table tb = Table.getTable("AaaUser");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN);
		sqImpl.addJoin(join1);
		Join join2 = new Join("SDUser","AaaUserContactInfo",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Join join3 = new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.INNER_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("SDUser","AaaLogin",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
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
	 * Reads one organization with contact info, postal address, attachments, global UDF values and
	 * domain names, all left-joined, so any of them may be absent.
	 */
	private DataObject getCustomerDetails(Long custId) throws Exception{
		Table tb = Table.getTable("AaaOrganization");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("AaaOrganization","AaaOrgContactInfo",new String[]{"ORG_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2 = new Join("AaaOrgContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Join join3 = new Join("AaaOrganization","AaaOrgPostalAddr",new String[]{"ORG_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("AaaOrgPostalAddr","AaaPostalAddress",new String[]{"POSTALADDR_ID"},new String[]{"POSTALADDR_ID"},Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		// Attachments join CustomerAttachment on ORG_ID = CUSTOMERID, then SDeskAttachment for the
		// file names.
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

  /**
   * Reads one contract. Its customer organization, status and support plan are joined from
   * ServiceCTR. Its creators, products, attachments and services are joined from ServiceCTRInfo,
   * reached through ServiceCTR_Ref. All joins are left joins.
   */
  private DataObject getContractDetails(Long contractID) throws Exception {


	  Table tb = Table.getTable("ServiceCTR");
	  SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
	  Join join1 = new Join("ServiceCTR","Customer",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join1);
	  Join join2 = new Join("Customer","AaaOrganization",new String[]{"CUSTOMER_ID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join2);
	  Join join3 = new Join("ServiceCTR","ServiceCTR_Ref",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join3);
	  Join join4 = new Join("ServiceCTR_Ref","ServiceCTRInfo",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join4);
	  Join join5 = new Join("ServiceCTRInfo","AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join5);
	  Join join6 = new Join("ServiceCTRInfo","ServiceCTR_Product",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join6);
	  Join join7 = new Join("ServiceCTR_Product","ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join7);
	  Join join8 = new Join("ServiceCTR","ServiceContractStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join8);
	  Join join9 = new Join("ServiceCTR","SupportPlanDefinition",new String[]{"SUPPORTPLAN_ID"},new String[]{"SUPPORTPLAN_ID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join9);
	  Join join10 = new Join("ServiceCTRInfo","ServiceCTR_Attachment",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join10);
	  Join join11 = new Join("ServiceCTR_Attachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join11);
	  Join join12 = new Join("ServiceCTRInfo","ServiceCTR_Services",new String[]{"CONTRACTINFOID"},new String[]{"CONTRACTINFOID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join12);
	  Join join13 = new Join("ServiceCTR_Services","ServiceDefinition",new String[]{"SERVICEID"},new String[]{"SERVICEID"},Join.LEFT_JOIN);
	  sqImpl.addJoin(join13);
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CUSTOMER_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNUMBER"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "STATUSID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "SUPPORTPLAN_ID"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "DESCRIPTION"));
	  sqImpl.addSelectColumn(Column.getColumn("ServiceCTR", "DEPARTMENTID"));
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
	  Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
	  sqImpl.setCriteria(crit);
	  DataObject dObj = DataAccess.get(sqImpl);
	  return dObj;
  }
  
  /**
   * Reads one product for indexing. ComponentType is inner-joined, so a product whose type row is
   * missing returns nothing. Product_Fields is left-joined.
   */
  public DataObject getProductDetail(Integer productID,Long departmentID) throws Exception{
	    Criteria crit=new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"), productID,QueryConstants.EQUAL);
	    SelectQuery sq= new SelectQueryImpl(new Table("ComponentDefinition"));
	    String joinCol1[] = {"COMPONENTTYPEID"};
	    String joinCol2[] = {"COMPONENTTYPEID"};
	    Join join1 = new Join("ComponentDefinition", "ComponentType", joinCol1, joinCol2, Join.INNER_JOIN);
	    sq.addJoin(join1);
	    String joinCol3[] = {"COMPONENTID"};
	    String joinCol4[] = {"PRODUCTID"};
	    Join join2 = new Join("ComponentDefinition", "Product_Fields", joinCol3, joinCol4, Join.LEFT_JOIN);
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
  private DataObject getErrorLogDetails(Long errorLogId) throws Exception {


	  SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ErrorLog"));
	  sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "*"));
	  sqImpl.setCriteria(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), errorLogId, QueryConstants.EQUAL));
	  DataObject dObj = DataAccess.get(sqImpl);
	  return dObj;
}
  /**
   * Method to fecth min or max work order created within the given time range
   * @param isMax boolean value indicating to fetch the max or min value
   */
  	public Long getMaxAndMinWorkOrderForYear(String tableName, Long fromTime, Long toTime, boolean isMax) throws Exception {
			// fromTime and toTime are compared against CREATEDTIME, so they must be in that
			// column's units. tableName must have both a WORKORDERID and a CREATEDTIME column.
			// Returns null when no row falls in the range.
			Long woid = null;
			// Builds MAX or MIN of WORKORDERID over the rows whose CREATEDTIME lies within the
			// bounds, both ends inclusive.
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
			if (isMax) {
				sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKORDERID").maximum());
			} else {
				sqImpl.addSelectColumn(Column.getColumn(tableName, "WORKORDERID").minimum());
			}
			Criteria startLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), fromTime, QueryConstants.GREATER_EQUAL);
			Criteria endLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), toTime, QueryConstants.LESS_EQUAL);
			startLimit = startLimit.and(endLimit);
			sqImpl.setCriteria(startLimit);

			// Runs on a raw connection through RelationalAPI. The aggregate returns one row, and
			// the loop keeps its first column when that value is not null.
			RelationalAPI relapi = RelationalAPI.getInstance();
			Connection conn = null;
			DataSet ds = null;
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sqImpl, conn);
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
		// Returns the largest DEPARTMENTUSERID among rows of USERTYPE Contact, or null when there
		// are none.
		Long userID = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("DepartmentUser"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID").maximum());
		Criteria conCrit = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", QueryConstants.EQUAL);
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
	private Long getMaxAndMinNotificationForYear(Long fromTime, Long toTime, boolean isMax) throws Exception {
		Long notId = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Notification"));
		if (isMax) {
			sqImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID").maximum());
		}
		else {
			sqImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID").minimum());
		}
		Criteria startLimit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), fromTime, QueryConstants.GREATER_EQUAL);
		Criteria endLimit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONDATE"), toTime, QueryConstants.LESS_EQUAL);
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
	private Long getMaxAndMinNotesForYear(String tableName, Long fromTime, Long toTime, boolean isMax) throws Exception {
		// Same pattern as the work order helper, with NOTESID bounded by NOTESDATE; tableName is
		// Notes or Arc_WorkOrder_Notes.
		Long notesId = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		if (isMax) {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "NOTESID").maximum());
		}
		else {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "NOTESID").minimum());
		}
		Criteria startLimit = new Criteria(Column.getColumn(tableName, "NOTESDATE"), fromTime, QueryConstants.GREATER_EQUAL);
		Criteria endLimit = new Criteria(Column.getColumn(tableName, "NOTESDATE"), toTime, QueryConstants.LESS_EQUAL);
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
	private Long getMaxAndMinConversationForYear(String tableName, Long fromTime, Long toTime, boolean isMax) throws Exception {
		// Same pattern over CONVERSATIONID and CREATEDTIME, for Conversation or Arc_Conversation.
		Long conversationID = null;
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		if (isMax) {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "CONVERSATIONID").maximum());
		}
		else {
			sqImpl.addSelectColumn(Column.getColumn(tableName, "CONVERSATIONID").minimum());
		}

		Criteria startLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), fromTime, QueryConstants.GREATER_EQUAL);
		Criteria endLimit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), toTime, QueryConstants.LESS_EQUAL);
		startLimit = startLimit.and(endLimit);
		sqImpl.setCriteria(startLimit);

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		// Unlike the sibling helpers, a failure here is caught. The trace is printed and the
		// connection is still closed. The value found so far, null when the query failed, is
		// returned, and the caller treats that as no conversations in that year.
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
			if (conn != null) {
				conn.close();
			}
		}
		return conversationID;
	}

	public Long getFirstWorkOrderCreatedTime(String tableName) throws Exception {
		// Returns MIN(CREATEDTIME) over the whole table, or null when it is empty;
		// createActiveIndex turns it into the first year to index.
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
    
    /**
     * Adds one document per WorkOrder row of a batch from getWorkOrderDetails, or of a single
     * request. Lookup rows are found in the same DataObject by alias, such as createdUser,
     * requesterName and supportRep for the three AaaUser joins. Every row gets times, title,
     * description, resolution, creator, requester, recipients and attachments. State names, group,
     * account, product, UDF values, tags and time entries are read only for parent requests.
     */
    private void addRequestsToIndex(final DataObject woDobj, final boolean isMig) throws Exception {
        if (woDobj == null || woDobj.isEmpty()) {
            return;
        }
        final Iterator it = woDobj.getRows("WorkOrder");
        while (it.hasNext()) {
            final HashMap detailsMap = new HashMap();
            Boolean isParent = false;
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
            Long parentID = null;
            Long customerID = null;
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
            String attachmentNames = null;
            String attachmentName = null;
            String woRecipients = null;
            String recipient = null;
            String tagName = null;
            String tagNames = null;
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
            // One map per work order. Values that stay null add no field when the document is
            // built.
            final Row woRow = (Row) it.next();
            if (woRow != null) {
                woID = (Long) woRow.get("WORKORDERID");
                detailsMap.put("woID", woID);
                departmentID = (Long) woRow.get("DEPARTMENTID");
                detailsMap.put("departmentID", departmentID);
                createdTime = (Long) woRow.get("CREATEDTIME");
                detailsMap.put("createdTime", createdTime);
                completedTime = (Long) woRow.get("COMPLETEDTIME");
                detailsMap.put("completedTime", completedTime);
                dueByTime = (Long) woRow.get("DUEBYTIME");
                detailsMap.put("dueByTime", dueByTime);
                lastUpdated = (Long) woRow.get("LASTUPDATED");
                detailsMap.put("lastUpdated", lastUpdated);
                subject = (String) woRow.get("TITLE");
                detailsMap.put("subject", subject);
                createdByID = (Long) woRow.get("CREATEDBYID");
                requesterID = (Long) woRow.get("REQUESTERID");
                isParent = (Boolean) woRow.get("ISPARENT");
                final Boolean hasAttachments = (Boolean) woRow.get("HASATTACHMENTS");
                final Boolean hasTags = (Boolean) woRow.get("HAS_TAGS");
                // parentID is the work order's own id, so primaryid and id of the document hold
                // the same value.
                detailsMap.put("parentID", woID);
                if (woID != null) {
                    // RequestResolution is keyed by REQUESTID, which holds the work order id.
                    final Row woRes = woDobj.getRow("RequestResolution", new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woID, QueryConstants.EQUAL));
                    if (woRes != null) {
                        resolution = (String) woRes.get("RESOLUTION");
                    }
                    detailsMap.put("resolution", resolution);
                }
                // The full description is stripped of HTML by getText before indexing.
                final Row woDesRow = woDobj.getRow("WorkOrderToDescription", new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woID, QueryConstants.EQUAL));
                if (woDesRow != null) {
                    desc = (String) woDesRow.get("FULLDESCRIPTION");
                    desc = getText(desc);
                    detailsMap.put("desc", desc);
                }
                // Each name lookup stores its key even when the row is missing, with a null value,
                // which createWorkOrderDocument skips.
                if (createdByID != null) {
                    final Row createdBy_Row = woDobj.getRow("createdUser", new Criteria(Column.getColumn("createdUser", "USER_ID"), createdByID, QueryConstants.EQUAL));
                    if (createdBy_Row != null) {
                        createdBy = (String) createdBy_Row.get("FIRST_NAME");
                    }
                    detailsMap.put("createdBy", createdBy);
                }
                if (requesterID != null) {
                    final Row requester_Row = woDobj.getRow("requesterName", new Criteria(Column.getColumn("requesterName", "USER_ID"), requesterID, QueryConstants.EQUAL));
                    if (requester_Row != null) {
                        contactName = (String) requester_Row.get("FIRST_NAME");
                    }
                    detailsMap.put("contactName", contactName);
                    final Row coEmail_Row = woDobj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), requesterID, QueryConstants.EQUAL));
                    if (coEmail_Row != null) {
                        final Long aaauserID = (Long) coEmail_Row.get("CONTACTINFO_ID");
                        final Row coEmail_Row2 = woDobj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), aaauserID, QueryConstants.EQUAL));
                        if (coEmail_Row2 != null) {
                            contactEmail = (String) coEmail_Row2.get("EMAILID");
                            if (contactEmail != null && !"".equals(contactEmail)) {
                                final String domainName = this.getDomainName(contactEmail);
                                contactEmail = contactEmail + " " + domainName;
                            }
                        }
                        detailsMap.put("contactEmail", contactEmail);
                    }
                }
                // Only parent requests read state, queue, account, product, UDF, tag and time
                // entry data.
                if (isParent) {
                    final Row woStates_Row = woDobj.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL));
                    if (woStates_Row != null) {
                        ownerID = (Long) woStates_Row.get("OWNERID");
                        categoryID = (Integer) woStates_Row.get("CATEGORYID");
                        subCategoryID = (Integer) woStates_Row.get("SUBCATEGORYID");
                        itemID = (Integer) woStates_Row.get("ITEMID");
                        statusID = (Integer) woStates_Row.get("STATUSID");
                        priorityID = (Integer) woStates_Row.get("PRIORITYID");
                        levelID = (Integer) woStates_Row.get("LEVELID");
                        if (ownerID != null) {
                            final Row woSup_Row = woDobj.getRow("supportRep", new Criteria(Column.getColumn("supportRep", "USER_ID"), ownerID, QueryConstants.EQUAL));
                            if (woSup_Row != null) {
                                supportRep = (String) woSup_Row.get("FIRST_NAME");
                            }
                            detailsMap.put("supportRep", supportRep);
                        }
                        if (categoryID != null) {
                            final Row woCat_Row = woDobj.getRow("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL));
                            if (woCat_Row != null) {
                                categoryName = (String) woCat_Row.get("CATEGORYNAME");
                            }
                            detailsMap.put("categoryName", categoryName);
                        }
                        if (subCategoryID != null) {
                            final Row woSubCat_Row = woDobj.getRow("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryID, QueryConstants.EQUAL));
                            if (woSubCat_Row != null) {
                                subCategoryName = (String) woSubCat_Row.get("NAME");
                            }
                            detailsMap.put("subCategoryName", subCategoryName);
                        }
                        if (itemID != null) {
                            final Row woItem_Row = woDobj.getRow("ItemDefinition", new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), itemID, QueryConstants.EQUAL));
                            if (woItem_Row != null) {
                                itemName = (String) woItem_Row.get("NAME");
                            }
                            detailsMap.put("itemName", itemName);
                        }
                        if (statusID != null) {
                            final Row woStatus_Row = woDobj.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL));
                            if (woStatus_Row != null) {
                                statusName = (String) woStatus_Row.get("STATUSNAME");
                            }
                            detailsMap.put("statusName", statusName);
                        }
                        if (priorityID != null) {
                            final Row woPriority_Row = woDobj.getRow("PriorityDefinition", new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"), priorityID, QueryConstants.EQUAL));
                            if (woPriority_Row != null) {
                                priorityName = (String) woPriority_Row.get("PRIORITYNAME");
                            }
                            detailsMap.put("priorityName", priorityName);
                        }
                        if (levelID != null) {
                            final Row woLevel_Row = woDobj.getRow("LevelDefinition", new Criteria(Column.getColumn("LevelDefinition", "LEVELID"), levelID, QueryConstants.EQUAL));
                            if (woLevel_Row != null) {
                                levelName = (String) woLevel_Row.get("LEVELNAME");
                            }
                            detailsMap.put("levelName", levelName);
                        }
                    }
                    // The group is the queue named in WorkOrder_Queue.
                    final Row woQueue_Row = woDobj.getRow("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woID, QueryConstants.EQUAL));
                    if (woQueue_Row != null) {
                        queueID = (Long) woQueue_Row.get("QUEUEID");
                        if (queueID != null) {
                            final Row woGroup_Row = woDobj.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, QueryConstants.EQUAL));
                            if (woGroup_Row != null) {
                                groupName = (String) woGroup_Row.get("QUEUENAME");
                            }
                            detailsMap.put("groupName", groupName);
                        }
                    }
                    // accountName joins the account and sub-account names with a space. With no
                    // sub-account the text ends in that space, since subCustName starts empty.
                    final Row woAcc_Row = woDobj.getRow("WorkOrder_Account", new Criteria(Column.getColumn("WorkOrder_Account", "WORKORDERID"), woID, QueryConstants.EQUAL));
                    if (woAcc_Row != null) {
                        customerID = (Long) woAcc_Row.get("ACCOUNTID");
                        subCustomerID = (Long) woAcc_Row.get("SUBACCOUNTID");
                        if (customerID != null) {
                            final Row cust_Row = woDobj.getRow("accName", new Criteria(Column.getColumn("accName", "ORG_ID"), customerID, QueryConstants.EQUAL));
                            if (cust_Row != null) {
                                custName = (String) cust_Row.get("NAME");
                            }
                        }
                        if (subCustomerID != null) {
                            final Row subCust_Row = woDobj.getRow("subAccName", new Criteria(Column.getColumn("subAccName", "ORG_ID"), subCustomerID, QueryConstants.EQUAL));
                            if (subCust_Row != null) {
                                subCustName = (String) subCust_Row.get("NAME");
                            }
                        }
                        accountName = custName + " " + subCustName;
                        detailsMap.put("accountName", accountName);
                    }
                    final Row woPro_Row = woDobj.getRow("WorkOrder_Product", new Criteria(Column.getColumn("WorkOrder_Product", "WORKORDERID"), woID, QueryConstants.EQUAL));
                    if (woPro_Row != null) {
                        productID = (Integer) woPro_Row.get("PRODUCT_ID");
                        if (productID != null) {
                            final Row pro_Row = woDobj.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productID, QueryConstants.EQUAL));
                            if (pro_Row != null) {
                                productName = (String) pro_Row.get("COMPONENTNAME");
                            }
                            detailsMap.put("productName", productName);
                        }
                    }
                    final Row woFields = woDobj.getRow("WorkOrder_Fields", new Criteria(Column.getColumn("WorkOrder_Fields", "WORKORDERID"), woID, QueryConstants.EQUAL));
                    HashMap woFieldsMap = new HashMap();
                    if (woFields != null) {
                        // UDF column names come from the department's aliases for
                        // WorkOrder_Fields, with date fields excluded. Each non-null value is
                        // stored under udfcharN or udflongN.
                        final Vector woFieldsVector = this.getUDFCharNLongFieldsVector("WorkOrder_Fields", departmentID, isMig);
                        for (int i = 0; i < woFieldsVector.size(); ++i) {
                            final String columnName = (String) woFieldsVector.get(i);
                            // column names start with the 8-character "UDF_CHAR" / "UDF_LONG" prefix
                            final String columnNumber = columnName.substring(8, columnName.length());
                            if (columnName.indexOf("UDF_CHAR") >= 0) {
                                if (woFields.get(columnName) == null) {
                                    continue;
                                }
                                final String value = (String) woFields.get(columnName);
                                woFieldsMap.put("udfchar" + columnNumber, value);
                            }
                            else {
                                if (woFields.get(columnName) == null) {
                                    continue;
                                }
                                final Long value2 = (Long) woFields.get(columnName);
                                woFieldsMap.put("udflong" + columnNumber, value2);
                            }
                        }
                    }
                    // The UDF map is stored even when it is empty; createWorkOrderDocument then
                    // adds no UDF field.
                    detailsMap.put("WOFIELDSMAP", woFieldsMap);
                    // Tags are read with one more query only when HAS_TAGS is set. The first tag
                    // found sets tagNames and continues, and each later one reaches the append at
                    // the end of the loop, so tags A, B and C give "A B C". Missing rows, ids or
                    // tag rows are skipped by the continues.
                    if (hasTags) {
                        final DataObject woTags = this.getWOTags(woID);
                        if (woTags.containsTable("WorkOrder_Tags")) {
                            final Iterator woTagIt = woTags.getRows("WorkOrder_Tags");
                            while (woTagIt.hasNext()) {
                                final Row woTagRow = (Row) woTagIt.next();
                                if (woTagRow != null) {
                                    tagID = (Long) woTagRow.get("TAGID");
                                    if (tagID != null) {
                                        final Row tag_Row = woTags.getRow("Tags", new Criteria(Column.getColumn("Tags", "TAGID"), tagID, QueryConstants.EQUAL));
                                        if (tag_Row != null) {
                                            tagName = (String) tag_Row.get("TAGNAME");
                                            if (tagNames == null) {
                                                tagNames = tagName;
                                                continue;
                                            }
                                        }
                                        else {
                                            continue;
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    continue;
                                }
                                tagNames = tagNames + " " + tagName;
                            }
                            detailsMap.put("tagNames", tagNames);
                        }
                    }
                    // Every request charge adds its description and its type name to two
                    // space-joined lists, at the cost of one extra query per parent request.
                    final DataObject timeEntryDataObject = this.getWOTimeEntryDO(woID);
                    if (timeEntryDataObject != null && timeEntryDataObject.containsTable("RequestCharges")) {
                        final Iterator woReqchargeIt = timeEntryDataObject.getRows("RequestCharges");
                        while (woReqchargeIt.hasNext()) {
                            final Row woReChargeRow = (Row) woReqchargeIt.next();
                            if (woReChargeRow != null) {
                                timeEntryDesc = (String) woReChargeRow.get("DESCRIPTION");
                                requestChargeTypeID = (Long) woReChargeRow.get("REQUESTCHARGETYPEID");
                                if (requestChargeTypeID != null) {
                                    final Row reqchType = timeEntryDataObject.getRow("RequestChargeType", new Criteria(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"), requestChargeTypeID, QueryConstants.EQUAL));
                                    if (reqchType != null) {
                                        timeEntryType = (String) reqchType.get("REQUESTCHARGETYPENAME");
                                    }
                                }
                            }
                            if (woTimeEntryDesc == null) {
                                woTimeEntryDesc = timeEntryDesc;
                            }
                            else {
                                woTimeEntryDesc = woTimeEntryDesc + " " + timeEntryDesc;
                            }
                            if (woTimeEntryType == null) {
                                woTimeEntryType = timeEntryType;
                            }
                            else {
                                woTimeEntryType = woTimeEntryType + " " + timeEntryType;
                            }
                        }
                        detailsMap.put("woTimeEntryType", woTimeEntryType);
                        detailsMap.put("woTimeEntryDesc", woTimeEntryDesc);
                    }
                }
                final DataObject woRecipientsDO = this.getWORecipientsDO(woID);
                if (woRecipientsDO.containsTable("WorkOrder_Recipients")) {
                    final Iterator woRecIt = woRecipientsDO.getRows("WorkOrder_Recipients");
                    while (woRecIt.hasNext()) {
                        final Row woRocRow = (Row) woRecIt.next();
                        if (woRocRow != null) {
                            recipient = (String) woRocRow.get("RECIPIENT_EMAIL");
                            if (woRecipients == null) {
                                woRecipients = recipient;
                            }
                            else {
                                woRecipients = woRecipients + " " + recipient;
                            }
                            if (recipient == null || "".equals(recipient)) {
                                continue;
                            }
                            final String domName = this.getDomainName(recipient);
                            if (woRecipients == null) {
                                continue;
                            }
                            final boolean checkContains = woRecipients.contains(" " + domName);
                            if (checkContains) {
                                continue;
                            }
                            woRecipients = woRecipients + " " + domName;
                        }
                    }
                    detailsMap.put("woRecipients", woRecipients);
                }
                // Attachments are read with one more query only when HASATTACHMENTS is set. Names
                // are joined as for tags, each without its extension.
                if (hasAttachments) {
                    final DataObject woAttachMentsDO = this.getWOAttachmenstDO(woID);
                    if (woAttachMentsDO.containsTable("WorkOrderAttachment")) {
                        final Iterator woAttachIt = woAttachMentsDO.getRows("WorkOrderAttachment", new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), woID, QueryConstants.EQUAL));
                        while (woAttachIt.hasNext()) {
                            final Row woAttachRow = (Row) woAttachIt.next();
                            if (woAttachRow != null) {
                                attachID = (Long) woAttachRow.get("ATTACHMENTID");
                                if (attachID != null) {
                                    final Row attach_Row = woAttachMentsDO.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, QueryConstants.EQUAL));
                                    if (attach_Row != null) {
                                        attachmentName = (String) attach_Row.get("ATTACHMENTNAME");
                                        attachmentName = this.getAttachmentName(attachmentName);
                                        if (attachmentNames == null) {
                                            attachmentNames = attachmentName;
                                            continue;
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                continue;
                            }
                            attachmentNames = attachmentNames + " " + attachmentName;
                        }
                        detailsMap.put("attachmentNames", attachmentNames);
                    }
                }
            }
            // A row without an id produces no document, and its map is dropped.
            if (woID != null) {
                final Document document = this.createWorkOrderDocument(detailsMap);
                DocumentIndexer.writer.addDocument(document);
            }
        }
    }
    
    /**
     * Adds one document per Notes row, with the department from the joined WorkOrder row and the
     * author's first name from AaaUser. A note without a work order id is skipped, since its
     * document needs that id.
     */
    private void addNotesToIndex(final DataObject notesDobj) throws Exception {
        if (notesDobj == null || notesDobj.isEmpty()) {
            return;
        }
        final Iterator it = notesDobj.getRows("Notes");
        while (it.hasNext()) {
            Long createdTime = null;
            Long notesID = null;
            Long departmentID = null;
            Long userID = null;
            Long parentID = null;
            Long woId = null;
            String notesText = null;
            String createdBy = null;
            Boolean isPublic = false;
            final Row notesRow = (Row) it.next();
            if (notesRow != null) {
                notesID = (Long) notesRow.get("NOTESID");
                notesText = (String) notesRow.get("NOTESTEXT");
                woId = (Long) notesRow.get("WORKORDERID");
                createdTime = (Long) notesRow.get("NOTESDATE");
                userID = (Long) notesRow.get("USERID");
                isPublic = (Boolean) notesRow.get("ISPUBLIC");
            }
            // The department is looked up in the same DataObject by the note's work order id.
            if (woId != null) {
                final Row woRow = notesDobj.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
                if (woRow != null) {
                    departmentID = (Long) woRow.get("DEPARTMENTID");
                }
            }
            if (userID != null) {
                final Row userIDRow = notesDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL));
                if (userIDRow != null) {
                    createdBy = (String) userIDRow.get("FIRST_NAME");
                }
            }
            if (woId != null) {
                final Document document = this.createNotesDocument(departmentID, notesID, woId, createdTime, notesText, createdBy, isPublic);
                DocumentIndexer.writer.addDocument(document);
            }
        }
    }
    
    /**
     * Empties folder recursively. Subfolders are emptied and then deleted, files are deleted, and
     * folder itself is kept. A folder that does not exist is left alone.
     */
    private void deleteFile(final File folder) {
        if (folder.exists()) {
            final File[] files = folder.listFiles();
            for (int nFileCur = 0; nFileCur < files.length; ++nFileCur) {
                final File oFileCur = files[nFileCur];
                if (oFileCur.isDirectory()) {
                    deleteFile(oFileCur);
                }
                oFileCur.delete();
            }
        }
    }
    
    /**
     * Maps the lower-case module argument of main to the folder name used under index. Names not
     * listed, archive among them, give null.
     */
    private String getModuleName(final String module) {
        String moduleName = null;
        if ("request".equals(module)) {
            moduleName = "Request";
        }
        else if ("contact".equals(module)) {
            moduleName = "Contact";
        }
        else if ("solution".equals(module)) {
            moduleName = "Solution";
        }
        else if ("account".equals(module)) {
            moduleName = "Account";
        }
        else if ("contract".equals(module)) {
            moduleName = "Contract";
        }
        else if ("product".equals(module)) {
            moduleName = "Product";
        }
        else if ("support".equals(module)) {
            moduleName = "Support";
        }
        return moduleName;
    }
	

	/**
	 * Reads conversations either by one CONVERSATIONID or by an id window within a time span. The
	 * inner join on WorkOrder drops conversations without a work order, so each returned
	 * conversation has a row to take its department from.
	 */
	private static DataObject getConversationDetails(Long x, Long y, Long fromTime, Long toTime, Long primaryId) throws Exception {

		Table tb = Table.getTable("Conversation");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("Conversation", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN); 
		sqImpl.addJoin(join1);
		Join join2 = new Join("Conversation", "AaaUser", new String[] { "REQUESTERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Join join3 = new Join("Conversation", "ConversationDescription", new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("Conversation", "ConversationAttachment", new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		Join join5 = new Join("ConversationAttachment", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.LEFT_JOIN);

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
		// A given primaryId wins. Otherwise all four bounds must be non-null, since each is
		// unwrapped with longValue.
		if (primaryId != null) {
			crit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), primaryId, QueryConstants.EQUAL);
		} else {
			// x and y bound CONVERSATIONID. fromTime and toTime bound CREATEDTIME.
			Criteria startLimit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), new Long(x.longValue()), QueryConstants.GREATER_EQUAL);
			Criteria endLimit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), new Long(y.longValue()), QueryConstants.LESS_EQUAL);
			Criteria startYearLimit = new Criteria(Column.getColumn("Conversation", "CREATEDTIME"), new Long(fromTime.longValue()), QueryConstants.GREATER_EQUAL);
			Criteria endYearLimit = new Criteria(Column.getColumn("Conversation", "CREATEDTIME"), new Long(toTime.longValue()), QueryConstants.LESS_EQUAL);
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}

	/**
	 * Adds one document per Conversation row, built like a work order with table Conversation:
	 * primaryid is the conversation id and id its work order. The department comes from the joined
	 * WorkOrder row, and the description from ConversationDescription after getText.
	 */
	private void addConversationToIndex(DataObject woDobj, boolean isMig) throws Exception {
		if (woDobj != null && !woDobj.isEmpty()) {
			HashMap detailsMap = null;
			Iterator it = woDobj.getRows("Conversation");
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
					Row coDesRow = woDobj.getRow("ConversationDescription", new  Criteria(Column.getColumn("ConversationDescription","CONVERSATIONID"), conversationID, QueryConstants.EQUAL));
					if (coDesRow != null) {
						desc = (String) coDesRow.get("DESCRIPTION");
						desc = getText(desc);
						detailsMap.put("desc", desc);
					}
					if (woID != null) {
						Row conversation_Row = woDobj.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
						if (conversation_Row != null) {
							departmentID = (Long) conversation_Row.get("DEPARTMENTID");
							detailsMap.put("departmentID", departmentID);
						}
					}
					if (requesterID != null) {
						Row requester_Row = woDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterID, QueryConstants.EQUAL));
						if (requester_Row != null) {
							contactName = (String) requester_Row.get("FIRST_NAME");
							detailsMap.put("contactName", contactName);
						}
					}
					// Attachment names of this conversation are joined with spaces, each without
					// its extension.
					if (woDobj.containsTable("ConversationAttachment")) {
						Row woAttachRow;
						Iterator woAttachIt = woDobj.getRows("ConversationAttachment", new Criteria(  Column.getColumn("ConversationAttachment","CONVERSATIONID"), conversationID,QueryConstants.EQUAL));
						while (woAttachIt.hasNext()) {
							woAttachRow = (Row) woAttachIt.next();
							if (woAttachRow != null) {
								attachID = (Long) woAttachRow.get("ATTACHMENTID");
								if (attachID != null) {
									Row attach_Row = woDobj.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, QueryConstants.EQUAL));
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
					Document  document  = createWorkOrderDocument(detailsMap, "Conversation");
					writer.addDocument(document);
				}
			}
		}
	}

	/**
	 * Archive form of getConversationDetails over Arc_Conversation and Arc_Conv_Attachment. It
	 * joins no description table, since addArchConversationToIndex reads descriptions from archive
	 * files.
	 */
	private static DataObject getArchConversationDetails(Long x, Long y, Long fromTime, Long toTime, Long primaryId) throws Exception {

		Table tb = Table.getTable("Arc_Conversation");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("Arc_Conversation", "Arc_WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN); 
		sqImpl.addJoin(join1);
		Join join2 = new Join("Arc_Conversation", "AaaUser", new String[] { "REQUESTERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		Join join3 = new Join("Arc_Conversation", "Arc_Conv_Attachment", new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join3);
		Join join4 = new Join("Arc_Conv_Attachment", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.LEFT_JOIN);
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
			crit = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), primaryId, QueryConstants.EQUAL);
		} else {
			Criteria startLimit = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), new Long(x.longValue()), QueryConstants.GREATER_EQUAL);
			Criteria endLimit = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), new Long(y.longValue()), QueryConstants.LESS_EQUAL);
			Criteria startYearLimit = new Criteria(Column.getColumn("Arc_Conversation", "CREATEDTIME"), new Long(fromTime.longValue()), QueryConstants.GREATER_EQUAL);
			Criteria endYearLimit = new Criteria(Column.getColumn("Arc_Conversation", "CREATEDTIME"), new Long(toTime.longValue()), QueryConstants.LESS_EQUAL);
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}

	/**
	 * Same as addConversationToIndex for Arc_Conversation rows, with module Archive and table
	 * Arc_Conversation. The description is read instead through getDescription, with type
	 * arcConversation and the conversation's created time.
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
					// getDescription gives an empty string when the file cannot be read; only
					// non-empty text goes through getText.
					desc = getDescription(conversationID, "arcConversation", createdTime, isMig);
					if (!"".equals(desc) && desc != null) {
						desc = getText(desc);
					}

					detailsMap.put("desc", desc);
					if (woID != null) {
						Row conversation_Row = woDobj.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
						if (conversation_Row != null) {
							departmentID = (Long) conversation_Row.get("DEPARTMENTID");
							detailsMap.put("departmentID", departmentID);
						}
					}
					if (requesterID != null) {
						Row requester_Row = woDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterID, QueryConstants.EQUAL));
						if (requester_Row != null) {
							contactName = (String) requester_Row.get("FIRST_NAME");
							detailsMap.put("contactName", contactName);
						}
					}
					if (woDobj.containsTable("Arc_Conv_Attachment")) {
						Row woAttachRow;
						Iterator woAttachIt = woDobj.getRows("Arc_Conv_Attachment", new Criteria(  Column.getColumn("Arc_Conv_Attachment","CONVERSATIONID"), conversationID,QueryConstants.EQUAL));
						while (woAttachIt.hasNext()) {
							woAttachRow = (Row) woAttachIt.next();
							if (woAttachRow != null) {
								attachID = (Long) woAttachRow.get("ATTACHMENTID");
								if (attachID != null) {
									Row attach_Row = woDobj.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, QueryConstants.EQUAL));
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
					 
					// Arc_Conversation selects the archived variant of the document: module
					// Archive and table Arc_Conversation.
					Document  document = createWorkOrderDocument(detailsMap, "Arc_Conversation");;
					writer.addDocument(document);
				}
			}
		}
	}

	/**
	 * Live-table form of getArchWODetails: the owner, category, status and the like sit on
	 * WorkOrderStates, the account, queue and product on their WorkOrder_ link tables.
	 */
	private static DataObject getWorkOrderDetails(Long startWorkOrderId, Long endWorkOrderId, Long fromTime, Long toTime, Long woId) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[][] joins = {
			{"WorkOrder", "WorkOrderStates", "WORKORDERID", "WORKORDERID", null},
			{"WorkOrder", "WorkOrderToDescription", "WORKORDERID", "WORKORDERID", null},
			{"WorkOrder", "WorkOrder_Fields", "WORKORDERID", "WORKORDERID", null},
			{"WorkOrder", "RequestResolution", "WORKORDERID", "REQUESTID", null},
			{"WorkOrder", "AaaUser", "CREATEDBYID", "USER_ID", "createdUser"},
			{"WorkOrder", "AaaUser", "REQUESTERID", "USER_ID", "requesterName"},
			{"WorkOrderStates", "AaaUser", "OWNERID", "USER_ID", "supportRep"},
			{"WorkOrderStates", "CategoryDefinition", "CATEGORYID", "CATEGORYID", null},
			{"WorkOrderStates", "SubCategoryDefinition", "SUBCATEGORYID", "SUBCATEGORYID", null},
			{"WorkOrderStates", "ItemDefinition", "ITEMID", "ITEMID", null},
			{"WorkOrderStates", "StatusDefinition", "STATUSID", "STATUSID", null},
			{"WorkOrderStates", "PriorityDefinition", "PRIORITYID", "PRIORITYID", null},
			{"WorkOrderStates", "LevelDefinition", "LEVELID", "LEVELID", null},
			{"WorkOrder", "WorkOrder_Queue", "WORKORDERID", "WORKORDERID", null},
			{"WorkOrder_Queue", "QueueDefinition", "QUEUEID", "QUEUEID", null},
			{"WorkOrder", "WorkOrder_Account", "WORKORDERID", "WORKORDERID", null},
			{"WorkOrder_Account", "AaaOrganization", "ACCOUNTID", "ORG_ID", "accName"},
			{"WorkOrder_Account", "AaaOrganization", "SUBACCOUNTID", "ORG_ID", "subAccName"},
			{"WorkOrder", "WorkOrder_Product", "WORKORDERID", "WORKORDERID", null},
			{"WorkOrder_Product", "ComponentDefinition", "PRODUCT_ID", "COMPONENTID", null},
			{"requesterName", "AaaUserContactInfo", "USER_ID", "USER_ID", null},
			{"AaaUserContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID", null}};
		// Each entry lists the left table or alias, the joined table, the two join columns, and an
		// alias or null; a null alias uses the table name. requesterName is an alias, so the real
		// table AaaUser is passed as the base while the alias stays on the join's left side. Every
		// joined alias has all its columns selected, and addRequestsToIndex reads them by these
		// alias names.
		for (String[] j : joins) {
			String alias = j[4] == null ? j[1] : j[4];
			String base = "requesterName".equals(j[0]) ? "AaaUser" : j[0];
			sqImpl.addJoin(new Join(base, j[1], new String[] {j[2]}, new String[] {j[3]}, j[0], alias, Join.LEFT_JOIN));
			sqImpl.addSelectColumn(Column.getColumn(alias, "*"));
		}
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		Criteria crit;
		// An id fetches one work order for incremental indexing. Otherwise the id window and the
		// year bounds apply together, as in the batch loops of createActiveIndex.
		if (woId != null) {
			crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
		} else {
			crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), startWorkOrderId, QueryConstants.GREATER_EQUAL)
					.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), endWorkOrderId, QueryConstants.LESS_EQUAL))
					.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), fromTime, QueryConstants.GREATER_EQUAL))
					.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime, QueryConstants.LESS_EQUAL));
		}
		sqImpl.setCriteria(crit);
		return DataAccess.get(sqImpl);
	}

	/** Live-table form of getArchNotesDetails. */
	private static DataObject getNotesDetails(Long x, Long y, Long fromTime, Long toTime, Long primaryId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notes"));
		// Left joins keep notes whose work order or author row is missing; addNotesToIndex then
		// leaves the department or author empty.
		sqImpl.addJoin(new Join("Notes", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		sqImpl.addJoin(new Join("Notes", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "DEPARTMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("Notes", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		Criteria crit;
		if (primaryId != null) {
			crit = new Criteria(Column.getColumn("Notes", "NOTESID"), primaryId, QueryConstants.EQUAL);
		} else {
			crit = new Criteria(Column.getColumn("Notes", "NOTESID"), x, QueryConstants.GREATER_EQUAL)
					.and(new Criteria(Column.getColumn("Notes", "NOTESID"), y, QueryConstants.LESS_EQUAL))
					.and(new Criteria(Column.getColumn("Notes", "NOTESDATE"), fromTime, QueryConstants.GREATER_EQUAL))
					.and(new Criteria(Column.getColumn("Notes", "NOTESDATE"), toTime, QueryConstants.LESS_EQUAL));
		}
		sqImpl.setCriteria(crit);
		return DataAccess.get(sqImpl);
	}

	/**
	 * Same range rules as getConversationDetails: NOTESID is bounded by x and y, NOTESDATE by
	 * fromTime and toTime.
	 */
	private static DataObject getArchNotesDetails(Long x, Long y, Long fromTime, Long toTime, Long primaryId) throws Exception {

		Table tb = Table.getTable("Arc_WorkOrder_Notes");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1 = new Join("Arc_WorkOrder_Notes", "Arc_WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2 = new Join("Arc_WorkOrder_Notes", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DEPARTMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		Criteria crit = null;
		if (primaryId != null) {
			crit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), primaryId, QueryConstants.EQUAL);
		} else {
			Criteria startLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), new Long(x.longValue()), QueryConstants.GREATER_EQUAL);
			Criteria endLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), new Long(y.longValue()), QueryConstants.LESS_EQUAL);
			Criteria startYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"), new Long(fromTime.longValue()), QueryConstants.GREATER_EQUAL);
			Criteria endYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESDATE"), new Long(toTime.longValue()), QueryConstants.LESS_EQUAL);
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;

	}

	/**
	 * Archive form of addNotesToIndex. Rows come from Arc_WorkOrder_Notes and the department from
	 * the joined Arc_WorkOrder row. The extra "archive" argument makes createNotesDocument mark
	 * the document as archived.
	 */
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
					Row deptRow = notesDobj.getRow("Arc_WorkOrder", new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
					if(deptRow != null){
						departmentID = (Long)deptRow.get("DEPARTMENTID");
					}
				}
				if (userID != null) {
					Row userIDRow = notesDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL));
					if (userIDRow != null) {
						createdBy = (String) userIDRow.get("FIRST_NAME");
					}
				}
				if(woId != null){
					
					
					Document document = createNotesDocument(departmentID, notesID, woId, createdTime, notesText, createdBy, isPublic, "archive");
					writer.addDocument(document);
				}
			}
		}
	}
	
	
	// Reads the archived description file (archive/<type>/<MMMyyyy>/<id>/<id>.html) of a record.
	private static String getDescription(Long id, String type, Long createdTime, boolean isMig) throws Exception {
		// Any failure, a null createdTime included, is caught, and the method still returns the
		// text gathered so far.
		StringBuffer fileDescbuf = new StringBuffer();
		String fileDesc = null;
		try {
			// US month abbreviations make the folder name independent of the default locale: a
			// time in March 2011 gives "Mar2011".
			SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
			String date = sd.format(new Date(createdTime.longValue()));
			String jbossrootdir = System.getProperty("user.dir");
			if (isMig) {
				jbossrootdir = System.getProperty("user.dir");
			} else {
				jbossrootdir = System.getProperty("user.dir") + File.separator + "..";
			}
			String descFilePath = jbossrootdir + File.separator + "archive" + File.separator + type + File.separator
					+ date + File.separator + id.toString() + File.separator + id.toString() + ".html";
			FileReader fin = null;
			BufferedReader bin = null;
			try {
				fin = new FileReader(descFilePath);
				bin = new BufferedReader(fin);
				
				String ch = null;
				while ((ch = bin.readLine()) != null) {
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
	 * Maps archive table names to their active counterparts. Any other name is returned
	 * unchanged.
	 */
	private String getTableNameForActiveIndex(String tableName) throws Exception {
		if ("Arc_WorkOrder".equals(tableName)) {
			tableName = "WorkOrder";
		}
		else if ("Arc_Conversation".equals(tableName)) {
			tableName = "Conversation";
		}
		else if ("Arc_Notification".equals(tableName)) {
			tableName = "Notification";
		} else if ("Arc_WorkOrder_Notes".equals(tableName)) {
			tableName = "Notes";
		}
		return tableName;
	}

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
	 * gone. Example: "<p>Hi&nbsp;there</p>" gives " Hi there\n". A null content gives null.
	 */
	private String getText(String content) throws Exception {
		if (content == null) {
			return null;
		}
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

    
    /*
     * If too many index records are marked as deleted, remove them
     */
	private void deleteOldRecords(String tableName) throws Exception {
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));            
        Criteria crit = new Criteria(Column.getColumn(tableName, "ISDELETED"), true, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn(tableName, "INDEXID"));

        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if(dobj != null){
            int count = dobj.size(tableName);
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
		// A product deleted since it was queued has nothing to index.
		if (!productDO.containsTable("ComponentDefinition")) {
			return;
		}
		if (productDO.containsTable("ComponentDefinition")) {
		    name = (String) productDO.getFirstValue("ComponentDefinition", "COMPONENTNAME");
			description = (String) productDO.getFirstValue("ComponentDefinition", "COMMENTS");
			partNo = (String) productDO.getFirstValue("ComponentDefinition", "PARTNO");
			unitPrice = (Double) productDO.getFirstValue("ComponentDefinition", "UNIT_PRICE");
			compTypeId = (Integer)productDO.getFirstValue("ComponentDefinition", "COMPONENTTYPEID");
			warrantyPeriod = (Integer) productDO.getFirstValue("ComponentDefinition", "WARRANTY_PERIOD"); 
			// The department written to the document comes from the product row, not from the
			// departmentID argument.
			deptId = (Long) productDO.getFirstValue("ComponentDefinition", "DEPARTMENTID");
		}
		if (productDO.containsTable("ComponentType")) {
			Iterator compNameIt = productDO.getRows("ComponentType", new Criteria(Column.getColumn("ComponentType",
							"COMPONENTTYPEID"), new Integer(compTypeId), QueryConstants.EQUAL));
			Row compType = null;
			while (compNameIt.hasNext()) {
				compType = (Row) compNameIt.next();
				if (compType != null) {
					productTypeName = (String)compType.get("COMPONENTTYPENAME");
				}
			}
		}
		if (productDO.containsTable("Product_Fields")) {
			Row proFields = productDO.getRow("Product_Fields");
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
		Document doc = createProductDocument(deptId,productId,name,description,partNo,unitPrice,warrantyPeriod,proFields1,proFields2,proFields3,
				proFields4,proFields5,proFields6,proFields7,proFields8,proFields9,proFields10,proFields11,proFields12,proFieldsLong1,
				proFieldsLong2,proFieldsLong3,proFieldsLong4,proFieldsDate1,proFieldsDate2,proFieldsDate3,proFieldsDate4,productTypeName);
		writer.addDocument(doc);
	}

	private static DataObject getArchWODetails(Long startWorkOrderId, Long endWorkOrderId, Long fromTime, Long toTime, Long woId) throws Exception
	{
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		
		Join join8 = new Join("Arc_WorkOrder", "AaaOrganization", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, "Arc_WorkOrder", "accName", Join.LEFT_JOIN);
		sqImpl.addJoin(join8);
		
		Join join11 = new Join("Arc_WorkOrder", "AaaOrganization", new String[] {"SUBACCOUNTID"}, new String[] {"ORG_ID"}, "Arc_WorkOrder", "subAccName", Join.LEFT_JOIN);
		sqImpl.addJoin(join11);
		
		Join join4 = new Join("Arc_WorkOrder", "Arc_WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join4);
		
		Join join6 = new Join("Arc_WorkOrder", "AaaUser", new String[] {"CREATEDBYID"}, new String[] {"USER_ID"}, "Arc_WorkOrder","createdUser", Join.LEFT_JOIN);
		sqImpl.addJoin(join6);
		
		Join join7 = new Join("Arc_WorkOrder", "AaaUser", new String[] {"REQUESTERID"}, new String[] {"USER_ID"}, "Arc_WorkOrder","requesterName", Join.LEFT_JOIN);
		sqImpl.addJoin(join7);
		
		Join join10 = new Join("Arc_WorkOrder", "Arc_RequestResolution", new String[] {"WORKORDERID"}, new String[] {"REQUESTID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join10);

        Join join12 = new Join("Arc_WorkOrder", "AaaUser", new String[] {"OWNERID"}, new String[] {"USER_ID"}, "Arc_WorkOrder","supportRep", Join.LEFT_JOIN);
        sqImpl.addJoin(join12);
        
        Join join14 = new Join("Arc_WorkOrder", "ComponentDefinition", new String[] {"PRODUCT_ID"}, new String[] {"COMPONENTID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join14);
        
        Join join19 = new Join("Arc_WorkOrder", "CategoryDefinition", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join19);
        
        Join join20 = new Join("Arc_WorkOrder", "SubCategoryDefinition", new String[] {"SUBCATEGORYID"}, new String[] {"SUBCATEGORYID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join20);
        
        Join join21 = new Join("Arc_WorkOrder", "ItemDefinition", new String[] {"ITEMID"}, new String[] {"ITEMID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join21);
        
        Join join22 = new Join("Arc_WorkOrder", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join22);
        
        Join join23 = new Join("Arc_WorkOrder", "PriorityDefinition", new String[] {"PRIORITYID"}, new String[] {"PRIORITYID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join23);
        
        Join join24 = new Join("Arc_WorkOrder", "LevelDefinition", new String[] {"LEVELID"}, new String[] {"LEVELID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join24);
        
        Join join28 = new Join("Arc_WorkOrder", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join28);
        
        Join join29 = new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, "requesterName", "SDUser", Join.LEFT_JOIN);
        sqImpl.addJoin(join29);
        
        Join join30 = new Join("SDUser", "AaaUserContactInfo", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join30);
        
        Join join31 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN);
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
			crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
		}
		else
		{   
			Criteria startLimit = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), new Long(startWorkOrderId.longValue()), QueryConstants.GREATER_EQUAL );
			Criteria endLimit = new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"), new Long(endWorkOrderId.longValue()), QueryConstants.LESS_EQUAL);
			Criteria startYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder","CREATEDTIME"), new Long(fromTime.longValue()), QueryConstants.GREATER_EQUAL );
			Criteria endYearLimit = new Criteria(Column.getColumn("Arc_WorkOrder","CREATEDTIME"), new Long(toTime.longValue()), QueryConstants.LESS_EQUAL);		
			crit = startLimit.and(endLimit).and(startYearLimit).and(endYearLimit);
		}
		sqImpl.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqImpl);
		return dObj;
	}

	private void addArchRequestsToIndex(DataObject woDobj, boolean isMig)
			throws Exception {
		if ((woDobj == null) || (woDobj.isEmpty())) {
			return;
		}
		Iterator it = woDobj.getRows("Arc_WorkOrder");
		while (it.hasNext()) {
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

				desc = getDescription(woID, "arcDescription", createdTime, isMig);

				if (!"".equals(desc) && desc != null) {
					desc = getText(desc);
				}

				detailsMap.put("desc", desc);

				if (woID != null) {
					Row woRes = woDobj.getRow("Arc_RequestResolution",
							new Criteria(Column.getColumn(
									"Arc_RequestResolution", "REQUESTID"),
									woID, QueryConstants.EQUAL));
					if (woRes != null) {
						resolution = (String) woRes.get("RESOLUTION");
					}

					detailsMap.put("resolution", resolution);
				}

				if (createdByID != null) {
					Row createdBy_Row = woDobj.getRow("createdUser",
							new Criteria(Column.getColumn("createdUser",
									"USER_ID"), createdByID, QueryConstants.EQUAL));
					if (createdBy_Row != null) {
						createdBy = (String) createdBy_Row.get("FIRST_NAME");

						detailsMap.put("createdBy", createdBy);
					}

				}

				if (requesterID != null) {
					Row requester_Row = woDobj.getRow("requesterName",
							new Criteria(Column.getColumn("requesterName",
									"USER_ID"), requesterID, QueryConstants.EQUAL));
					if (requester_Row != null) {
						contactName = (String) requester_Row.get("FIRST_NAME");
						detailsMap.put("contactName", contactName);
					}
					Row coEmail_Row = woDobj
							.getRow("AaaUserContactInfo",
									new Criteria(Column.getColumn(
											"AaaUserContactInfo", "USER_ID"),
											requesterID, QueryConstants.EQUAL));
					if (coEmail_Row != null) {
						Long aaauserID = (Long) coEmail_Row
								.get("CONTACTINFO_ID");
						Row coEmail_Row1 = woDobj
								.getRow("AaaContactInfo",
										new Criteria(Column.getColumn(
												"AaaContactInfo",
												"CONTACTINFO_ID"),
												aaauserID, QueryConstants.EQUAL));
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
									"USER_ID"), ownerID, QueryConstants.EQUAL));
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
									customerID, QueryConstants.EQUAL));
					if (cust_Row != null) {
						custName = (String) cust_Row.get("NAME");
					}
				}

				if (subCustomerID != null) {
					Row subCust_Row = woDobj.getRow("subAccName",
							new Criteria(Column.getColumn("subAccName",
									"ORG_ID"), subCustomerID, QueryConstants.EQUAL));
					if (subCust_Row != null) {
						subCustName = (String) subCust_Row.get("NAME");
					}

				}

				accountName = custName + " " + subCustName;
				detailsMap.put("accountName", accountName);

				productID = (Integer) woRow.get("PRODUCT_ID");

				if (productID != null) {
					Row pro_Row = woDobj
							.getRow("ComponentDefinition",
									new Criteria(Column.getColumn(
											"ComponentDefinition",
											"COMPONENTID"),
											productID, QueryConstants.EQUAL));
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
											categoryID, QueryConstants.EQUAL));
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
									subCategoryID, QueryConstants.EQUAL));
					if (subcategory_Row != null) {
						subCategoryName = (String) subcategory_Row.get("NAME");
					}

					detailsMap.put("subCategoryName", subCategoryName);
				}

				if (itemID != null) {
					Row woItem_Row = woDobj.getRow("ItemDefinition",
							new Criteria(Column.getColumn("ItemDefinition",
									"ITEMID"), itemID, QueryConstants.EQUAL));
					if (woItem_Row != null) {
						itemName = (String) woItem_Row.get("NAME");
					}

					detailsMap.put("itemName", itemName);
				}

				if (statusID != null) {
					Row woStatus_Row = woDobj.getRow("StatusDefinition",
							new Criteria(Column.getColumn("StatusDefinition",
									"STATUSID"), statusID, QueryConstants.EQUAL));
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
											priorityID, QueryConstants.EQUAL));
					if (woPriority_Row != null) {
						priorityName = (String) woPriority_Row
								.get("PRIORITYNAME");
					}

					detailsMap.put("priorityName", priorityName);
				}

				if (levelID != null) {
					Row woLevel_Row = woDobj.getRow("LevelDefinition",
							new Criteria(Column.getColumn("LevelDefinition",
									"LEVELID"), levelID, QueryConstants.EQUAL));
					if (woLevel_Row != null) {
						levelName = (String) woLevel_Row.get("LEVELNAME");
					}

					detailsMap.put("levelName", levelName);
				}

				if (queueID != null) {
					Row woGroup_Row = woDobj.getRow("QueueDefinition",
							new Criteria(Column.getColumn("QueueDefinition",
									"QUEUEID"), queueID, QueryConstants.EQUAL));
					if (woGroup_Row != null) {
						groupName = (String) woGroup_Row.get("QUEUENAME");
					}

					detailsMap.put("groupName", groupName);
				}

				Row woFields = woDobj
						.getRow("Arc_WorkOrder_Fields",
								new Criteria(Column.getColumn(
										"Arc_WorkOrder_Fields", "WORKORDERID"),
										woID, QueryConstants.EQUAL));

				HashMap woFieldsMap = new HashMap();

				if (woFields != null) {
					Vector woFieldsVector = getUDFCharNLongFieldsVector(
							"WorkOrder_Fields", departmentID, isMig);
					for (int i = 0; i < woFieldsVector.size(); i++) {
						String columnName = (String) woFieldsVector.get(i);
						// the UDF_CHAR / UDF_LONG prefix is 8 characters; the rest is the field number
						String columnNumber = columnName.substring(8,
								columnName.length());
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
												tagID, QueryConstants.EQUAL));
								if (tag_Row != null) {
									tagName = (String) tag_Row.get("TAGNAME");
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
												attachID, QueryConstants.EQUAL));
								if (attach_Row != null) {
									attachmentName = (String) attach_Row
											.get("ATTACHMENTNAME");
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
														QueryConstants.EQUAL));
								if (reqchType != null) {
									timeEntryType = (String) reqchType
											.get("REQUESTCHARGETYPENAME");
								}
							}
						}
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

			if (woID != null) {
				Document document = createWorkOrderDocument(detailsMap,
						"Archive");
				writer.addDocument(document);
			}
		}
	}

	public int getGlobalConfigLoopCount() throws Exception {
		int loopCount = 50;
		try {
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig",
					"CATEGORY"), "Search", QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig",
					"PARAMETER"), "IndexCount", QueryConstants.EQUAL);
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

	private String getGlobalConfigValue(String category, String parameter)
			throws Exception {
		try {
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig",
					"CATEGORY"), category, QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig",
					"PARAMETER"), parameter, QueryConstants.EQUAL);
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

		return hash;
	}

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
	
	private DataObject getWOTimeEntryDO(Long woID) throws Exception {
		Table tb = Table.getTable("RequestCharges");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join=new Join("RequestCharges", "RequestChargeType", new String[]{"REQUESTCHARGETYPEID"}, new String[]{"REQUESTCHARGETYPEID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "REQUESTCHARGETYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestCharges", "DESCRIPTION"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPENAME"));
		Criteria crit=new Criteria(Column.getColumn("RequestCharges", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	private DataObject getWORecipientsDO(Long woID) throws Exception {
		Table tb = Table.getTable("WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join=new Join("WorkOrder", "WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL"));
		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	
	
	//Atachments for workorder
	private DataObject getWOAttachmenstDO(Long woID) throws Exception {
		Table tb = Table.getTable("WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("WorkOrder", "WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2=new Join("WorkOrderAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));

		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	
	//Tags for work orders
	private DataObject getWOTags(Long woID) throws Exception {
		Table tb = Table.getTable("WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("WorkOrder", "WorkOrder_Tags", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2=new Join("WorkOrder_Tags", "Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDER_TAGID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "TAGID"));
		sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDERID"));
		sqImpl.addSelectColumn(Column.getColumn("Tags", "TAGID"));
		sqImpl.addSelectColumn(Column.getColumn("Tags", "TAGNAME"));

		Criteria crit=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	
	public void updateSCPGlobalConfigValues(String category,String paramValue)throws Exception {
		try{
			Criteria c=new Criteria(Column.getColumn("SCPGlobalConfig", "CATEGORY"), category, QueryConstants.LIKE);
			Criteria c1=new Criteria(Column.getColumn("SCPGlobalConfig", "PARAMETER"), category, QueryConstants.LIKE);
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
	
	
	private DataObject getARCWOTags(Long woID) throws Exception {
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_WorkOrder_Tags", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2=new Join("Arc_WorkOrder_Tags", "Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_WorkOrder_Tags", "*"));
		sqImpl.addSelectColumn(new Column("Tags", "*"));
		Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	private DataObject getARCWORecipients(Long woID) throws Exception {
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_WorkOrder_Recipients", "*"));
		Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
	private DataObject getARCWOAttachments(Long woID) throws Exception {
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_WorkOrderAttachment", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2=new Join("Arc_WorkOrderAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_WorkOrderAttachment", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME")); 
		Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}
	
private DataObject getARCWORequestCharges(Long woID) throws Exception {
		
		Table tb = Table.getTable("Arc_WorkOrder");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		Join join1=new Join("Arc_WorkOrder", "Arc_RequestCharges", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		Join join2=new Join("Arc_RequestCharges", "RequestChargeType", new String[]{"REQUESTCHARGETYPEID"}, new String[]{"REQUESTCHARGETYPEID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
		sqImpl.addSelectColumn(new Column("Arc_RequestCharges", "*"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPENAME")); 
Criteria crit=new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
	}

private Vector getUDFCharNLongFieldsVector(String tableName,Long depID,boolean isMig)throws Exception{
	
	Vector udfFieldsVector = new Vector();
	DataObject columnAliasDO=null;
	if(isMig)
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASID"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","TABLENAME"));
	 sql.addSelectColumn(Column.getColumn("ColumnAliases","FIELD_TYPE"));
	 Criteria migCrit = new Criteria(Column.getColumn("ColumnAliases","DEPARTMENTID"), depID, QueryConstants.EQUAL);
	 sql.setCriteria(migCrit.and(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), tableName, QueryConstants.EQUAL)));
	 columnAliasDO = DataAccess.get(sql);
	}
	else
	{
		columnAliasDO=ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
	}
	 // every field of the table except date/time fields
	 Criteria c1=new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
	 c1=c1.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Date/Time Field", QueryConstants.NOT_EQUAL));
	   Iterator it=columnAliasDO.getRows("ColumnAliases", c1);
	   while(it.hasNext()){
		   	Row row=(Row)it.next();
			String columnName =(String)row.get("COLUMNNAME");
			 udfFieldsVector.add(columnName);
		   }
	 
	return udfFieldsVector;
}

	private DataObject getSolCommentDetails(Long solID,Long primaryId)throws Exception{
		SelectQueryImpl sqImpl=new SelectQueryImpl(new Table("SolutionComments"));
		Join join1=new Join("SolutionComments", "AaaUser",new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		if(primaryId !=null){
			Criteria crit=new Criteria(Column.getColumn("SolutionComments", "COMMENTID"), primaryId, QueryConstants.EQUAL);
			sqImpl.setCriteria(crit);
		}
		else if(solID !=null){
			Criteria crit=new Criteria(Column.getColumn("SolutionComments", "SOLUTIONID"), solID, QueryConstants.EQUAL);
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
	
	private void addSolCommentsToIndex(Long solID,Long primaryID,Long departmentID)throws Exception {
		DataObject commentDobj=getSolCommentDetails(solID, primaryID);
		if(commentDobj !=null && !commentDobj.isEmpty()){
			Iterator it=commentDobj.getRows("SolutionComments");
			while(it.hasNext()){
				HashMap detailsMap=new HashMap();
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
					Row userIDRow=commentDobj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL));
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
        doc.add(new Field("module", "Solution",Field.Store.YES,Field.Index.TOKENIZED));
        doc.add(new Field("table", "SolutionComments",Field.Store.YES,Field.Index.TOKENIZED));
        // primaryid and solId are required here, since a null value makes toString throw
        // NullPointerException. The caller only checks solId. A solution whose topic row is
        // missing has no department, and the departmentid field is left out.
        if(detailsMap.get("departmentID") !=null){
        	doc.add(new Field("departmentid", detailsMap.get("departmentID").toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));
        }
        doc.add(new Field("primaryid", detailsMap.get("primaryid").toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));
        doc.add(new Field("id", detailsMap.get("solId").toString(), Field.Store.YES,Field.Index.UN_TOKENIZED));
        if(detailsMap.get("commentText") !=null){
        	doc.add(new Field("commentText", detailsMap.get("commentText").toString(), Field.Store.YES, Field.Index.TOKENIZED));
        }
        if(detailsMap.get("createdBy") !=null){
        	doc.add(new Field("commentBy", detailsMap.get("createdBy").toString(), Field.Store.YES, Field.Index.TOKENIZED));
        
        }
        if(detailsMap.get("createdTime") !=null){
        	doc.add(new Field("commentDate", detailsMap.get("createdTime").toString(), Field.Store.YES, Field.Index.TOKENIZED));
        }
        return doc;	
	}
	
// customer products and sales fields	
	private DataObject getCustomerAssociatedProducts(Long custId,Long departmentID)throws Exception{
		
		Table tb=Table.getTable("AaaOrganization");
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
		Join join9 = new Join("AaaOrganization","Customer_Product",new String[]{"ORG_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join9);
		Join join10 = new Join("Customer_Product","ComponentDefinition",new String[]{"PRODUCT_ID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join10);
		Join join11 = new Join("Customer_Product","Sales_Fields",new String[]{"CUSTOMER_PRODUCT_ID"}, new String[]{"SALESID"}, Join.LEFT_JOIN);
		sqImpl.addJoin(join11);
		
		sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
		sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("Sales_Fields", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
		Criteria crit=new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), custId, QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
		sqImpl.setCriteria(crit);
		DataObject dObj=DataAccess.get(sqImpl);
		return dObj;
		
	}
	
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
