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
   private static IndexWriter writer;
   private static Properties p = new Properties();
   private static DocumentIndexer documentIndexer = null;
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
		if (documentIndexer == null) {
			documentIndexer = new DocumentIndexer();
		}
	        return documentIndexer;
	}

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
            Hashtable indexDetails = DocumentIndexer.getInstance().getDocIndexDetails(true);
            SDClientUtil util = new SDClientUtil();
            boolean isServerAlreadyRunning = util.isServerAlreadyRunning();
            if(isServerAlreadyRunning)
            {
                // Only a running server's flag is consulted; standalone runs keep "false" and
                // always index. A missing key yields null, which does not equal "false", so
                // indexing is skipped.
                isLuceneThreadRunning = (String)indexDetails.get("ISLUCENETHREADSTARTS");
            }
            out.log(Level.INFO,"isLuceneThreadRunning::::::"+isLuceneThreadRunning);
            // The index root is resolved from the working directory, so its location depends on
            // where the JVM is launched.
            String index_file = System.getProperty("user.dir") + File.separator + "index";
            if("false".equalsIgnoreCase(isLuceneThreadRunning))
            {
                // The batch flag is raised before any index folder is deleted and lowered again
                // only after every step below finishes without throwing.
                indexDetails.remove("ISLUCENEBATCHFILESTARTS");
                indexDetails.put("ISLUCENEBATCHFILESTARTS", "TRUE");
                DocumentIndexer.getInstance().updateDocIndexDetails(indexDetails, true);
                out.log(Level.INFO,"\nStarting Indexing >>>>>>>> \n");

                File file = null;
                // With no arguments the whole index tree is wiped and all seven modules are
                // rebuilt.
                if(args.length == 0)
                {
                    file = new File(index_file);
                    DocumentIndexer.getInstance().deleteFile(file);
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
                    // The module name is case-insensitive, so "Request" is accepted.
                    String param = args[0].trim();
                    param= param.toLowerCase();

                    if("request".equals(param) || "contact".equals(param) || "solution".equals(param) ||
                       "account".equals(param) || "contract".equals(param) || "product".equals(param) || "archive".equals(param))
                    {
                        String folderName = DocumentIndexer.getInstance().getModuleName(param);
                        // A single argument clears only that module's folder. Active requests live
                        // under folderName/Active, and archived requests always go under
                        // Request/Archive.
                        if(args.length == 1)
                        {
                            if("request".equals(param))
                            {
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
                        if(args.length == 2 && "request".equals(param))
                        {
                            String year = args[1].trim();
                            // The year is passed as both start and end. For example, "2008" clears
                            // only index/folderName/Active/2008.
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
                            // Begin year must start with "200" and end year with "2", both four
                            // characters. For example, "2005 2008" deletes Active/2005 through
                            // Active/2008 and then builds the whole range in one call. If the
                            // begin year is after the end year, nothing is deleted. Non-digit
                            // input makes parseInt throw, which ends in the catch below.
                            if((year1.startsWith("200") && year2.startsWith("2")) && (year1.length() == 4 && year2.length() == 4))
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
                        // Four or more arguments are always rejected.
                        if(args.length >= 4)
                            out.log(Level.INFO,"-----> Wrong Usage, Please Refer Help. <------");
                    }
                    else
                        out.log(Level.INFO,"-----> Wrong Usage, Please Refer Help. <------");
                }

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
            // The exception itself is not logged, only this message.
            out.log(Level.INFO," Exception while trying to Index Documents");
            return;
        }
        finally {
               // Runs even after the catch returns. The DB is stopped and the JVM exits with
               // status 0 only when no server is running; otherwise the DB stays up for the
               // server.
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

}
