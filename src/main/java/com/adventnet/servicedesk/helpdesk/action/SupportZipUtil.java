/*
 * Gathers diagnostic files from the server install into a zip, gzips that zip into a per-user
 * folder under the web application's support directory, and returns a relative download path. The
 * servlet's GET handler runs this for the session's login name and passes the path to the parent
 * window through an inline script. Before zipping, createSupportZip writes several fresh files (a
 * product and user-type summary, schedule and table statistics, a thread dump and a DID file),
 * then uses zipRecursively and getFileContents to copy bytes. Because that method is static and
 * synchronized, only one archive is built at a time across every instance.
 * getReportIssueDescription separately assembles an HTML summary of the session user, database,
 * build number, active session count and user type.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.ThreadDumpAction;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.supportcenter.tools.ScheduleStatistics;
import com.calvodex.supportcenter.tools.TableDataCount;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SupportZipUtil extends HttpServlet
{ 	
	private String userName="";
	/**
	 * Holds the timestamp-based base name computed by the one-argument constructor; the empty
	 * default is kept by the no-argument constructor the servlet container uses.
	 */
	public String fileName="";
	/**
	 * Written by MyThread.run with the relative download path, or null when the archive could not
	 * be built.
	 */
	public String fileLink="";
	/**
	 * Starts true and is cleared by MyThread.run only after createSupportZip returns without
	 * throwing, so it stays true when zipping fails with an exception.
	 */
	public boolean stillZipping = true;
	private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());
	
	public SupportZipUtil(String userName)
	{
		System.out.println("CREATING ZIPUTIL INSTANCE");
		this.userName=userName;
		// The name is fixed at construction, so a later createSupportZip call through this
		// instance reuses this timestamp rather than a new one.
		this.fileName=getFileName();
	}
    public SupportZipUtil()
    {
    	
    }

    
    /**
     * Builds the archive synchronously on the request thread, then writes either an HTML error
     * line or a script that reports the link to the parent frame.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
    	try
    	{
        java.io.OutputStream outstream =  response.getOutputStream();
        java.io.PrintWriter out = new java.io.PrintWriter(outstream);
        String userName = (String)request.getSession().getAttribute("loginName");
        
        // An empty message is passed, so the debug text file written for this request has no
        // content.
        String fileLink = createSupportZip("",getFileName(),userName);
        if(fileLink == null){
        	out.write("<b> Error occured while trying to create zip file :  </b>");
        	out.flush();
        }
        else
        {
        	System.out.println("Calling the SCript ::: ZIPUTILDEBUG");
        	System.out.println("The filelink outta thread is :::::::"+fileLink);
			// The link contains the user name from the session, so it goes through
			// getFeedBackFunction's escaping before being placed in script.
			out.write(getFeedBackFunction(fileLink));
        	out.flush();
        }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		throw new RuntimeException(ex.getMessage(),ex);
    	}
	}

	private String getFeedBackFunction(String args) {
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again; for example a quote becomes backslash-quote, and a "<" becomes \x3C so
		// the link cannot close the surrounding script element.
		String safe = args.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("<", "\\x3C").replace(">", "\\x3E").replace("\r", "\\r").replace("\n", "\\n");
		return "<script language=\"javascript\">window.parent.textWriter('" + safe + "');</script>";
	}
	
	/**
	 * Returns "/support/<userName>/<fileName>.zip.gz" on success and null when an IOException
	 * occurs; any other exception, for example from the product-info calls, propagates to the
	 * caller instead.
	 */
	public static synchronized String createSupportZip(String messageToSupport,String fileName,String userName) throws Exception {
		String downLoadLink = "/support/"+userName+"/";
		try
		{
			System.out.println(":::ENTERED ZIPCREATOR:::");
			// Resolved against user.dir (the bin folder under the install root, which the start-up sets).
			String SERVER_HOME = new File(System.getProperty("user.dir"), "..").getCanonicalPath()+File.separator;
			String logs = SERVER_HOME+"server"+File.separator+"default"+File.separator+"log";
			System.out.println("The logs folder is "+logs);
			// The debug folder receives the message text file and is created if absent.
			String debug =SERVER_HOME+"server"+File.separator+"default"+File.separator+"log"+File.separator+"debug";
		
			File debugF = new File(debug);
			debugF.mkdirs();	
			File supportDir = new File(SERVER_HOME+"applications"+File.separator+"extracted"+File.separator+"AdventNetSupportCenter.eear"+File.separator+"AdventNetServiceDeskWC.ear"+File.separator+"AdventNetServiceDesk.war"+File.separator+"support"+File.separator+userName);
	        
	        // Clears any archives left from a previous run for this user, so the user folder holds
	        // only the newest gzip.
	        deleteDirectoryIfExists(supportDir);
	        supportDir.mkdirs();
	        
	        // Keeps the bare base name for the debug text file before fileName is extended below.
	        String uniqueStr = fileName;
	        
	        // For a base name N, the gzip is N.zip.gz in the user's folder, while the intermediate
	        // N.zip is written to the support root.
	        String outFilename = fileName+".zip.gz";

	        fileName = fileName+".zip";
	        try
	        {
	        	// A failure writing the message is only printed; archive creation continues.
	        	writeToFile(messageToSupport,debugF.getAbsolutePath()+File.separator+uniqueStr+".txt");
	        }
	        catch(Exception e)
	        {
	        	System.out.println(e);
	        }
	        
	        // The plain zip sits directly in the support folder, not the user folder, and is
	        // deleted once it has been gzipped.
	        fileName=SERVER_HOME+"applications"+File.separator+"extracted"+File.separator+"AdventNetSupportCenter.eear"+File.separator+"AdventNetServiceDeskWC.ear"+File.separator+"AdventNetServiceDesk.war"+File.separator+"support"+File.separator+fileName;
	        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileName));
	        String directory = SERVER_HOME+"server"+File.separator+"default"+File.separator+"log";
	        // Sixteen fixed slots; each index is assigned exactly once below and all sixteen are
	        // turned into File objects later.
	        String filesToZip[]=new String[16];
	        
	        filesToZip[0] = directory+File.separator+"serverout0.txt";
	        filesToZip[1] = directory+File.separator+"serverout1.txt";
	        filesToZip[2] = directory+File.separator+"boot.log";
	        filesToZip[3] = directory+File.separator+"cache_info.txt";
	        
	        
	        directory = SERVER_HOME+"server"+File.separator+"default"+File.separator+"conf";

	        filesToZip[4] = directory+File.separator+"buildInfo.xml";
	        
	        directory = SERVER_HOME+"bin"+File.separator;
	        filesToZip[5] = directory+File.separator+"wrapper.log";
	        
	        
	        // These properties supply the user and account counts appended at the end of the
	        // summary.
	        Properties prop = ServiceDeskUtil.getInstance().getLicenseProperties();
	        System.out.println("Properties"+prop);
	        Wield w = Wield.getInstance();
	        // Built as "key ::value" pairs separated by commas, with no comma after the final
	        // account count.
	        String license_info = "";
	        String licenseType = w.getUserType();
	        license_info = license_info + "licenseType ::"+licenseType+",";
	        System.out.println("userType : "+licenseType);
	        String productName = w.getProductName();
	        license_info = license_info + "productName ::"+productName+",";
	        System.out.println("productName : "+productName);
	        String productVersion = SDDataManager.getInstance().getReleaseNumber();
	        license_info = license_info + "productVersion ::"+productVersion+",";
	        System.out.println("productVersion : "+productVersion);
	        String companyName = w.getCompanyName();
	        license_info = license_info + "companyName ::"+companyName+",";
	        System.out.println("companyName : "+companyName);
	        String licenseTo = w.getUserName();
	        license_info = license_info + "licenseTo ::"+licenseTo+",";
	        System.out.println("licenseTo : "+licenseTo);
	        Date d = Vendee.getInstance().getEvaluationExpiryDate();
	        license_info = license_info + "Vendee expiryDate ::"+d+",";
	        System.out.println("Date : "+d);
	        String expiryDate = w.getEvaluationExpiryDate();
	        license_info = license_info + "Expiry Date ::"+expiryDate+",";
	        System.out.println("Expiry Date : "+expiryDate);
	        String noOfUsers = (String) prop.get("NoOfUsers");
	        license_info = license_info + "No of Users ::"+noOfUsers+",";
	        String noOfACC = (String)prop.get("NoOfAccounts");
	        license_info = license_info + "No of Account ::"+noOfACC;
	        // The lib folder is created first so opening LicenseInfo.txt there does not fail for a
	        // missing directory.
	        new File(SERVER_HOME+"lib").mkdirs();
	        FileOutputStream fos = new FileOutputStream(SERVER_HOME+"lib"+File.separator+"LicenseInfo.txt");
	        try {
	            fos.write(license_info.getBytes());
	            fos.close();
	        }
	        catch (Exception exp) {
	            exp.printStackTrace();
	        }
	        finally {
		        if (fos != null) {
		            fos.close();
		        }
	        }

		filesToZip[6] = SERVER_HOME+"lib"+File.separator+"LicenseInfo.txt";
	        
	        String osName = System.getProperties().getProperty("os.name");
	        
	        // Slots 7 to 10 pick shell scripts on any OS name without "Windows" and batch files
	        // otherwise.
	        if(osName!=null && osName.indexOf("Windows") == -1)
	        {
	        	filesToZip[7] = SERVER_HOME+"bin"+File.separator+"startDB.sh";
	            filesToZip[8] = SERVER_HOME+"bin"+File.separator+"restoreData.sh";
	            filesToZip[9] = SERVER_HOME+"bin"+File.separator+"run.sh";
	            filesToZip[10] = SERVER_HOME+"bin"+File.separator+"backUpData.sh";
	        }
	        else if(osName!=null && osName.indexOf("Windows") >= 0)
	        {
	            filesToZip[7] = SERVER_HOME+"bin"+File.separator+"startDB.bat";
	            filesToZip[8] = SERVER_HOME+"bin"+File.separator+"restoreData.bat";
	            filesToZip[9] = SERVER_HOME+"bin"+File.separator+"run.bat";
	            filesToZip[10] = SERVER_HOME+"bin"+File.separator+"backUpData.bat";
	        }		
		filesToZip[11] = SERVER_HOME+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"wrapper.conf";
	       
	       
	        // Slot 12 names ScheduleList.html in the log folder; zipRecursively includes it only
	        // if the file exists when zipping runs.
	        ScheduleStatistics scheduleStats = new ScheduleStatistics();
	        scheduleStats.process();
	        filesToZip[12] = SERVER_HOME+"server"+File.separator+"default"+File.separator+"log"+File.separator+"ScheduleList.html";
	        
	        TableDataCount tableCountObj = new TableDataCount();
	        tableCountObj.process();
	        filesToZip[13] = SERVER_HOME+"server"+File.separator+"default"+File.separator+"log"+File.separator+"TableDataCount.html";   
	        
	        /*added new file to zip for getting threaddump0.txt */		
            ThreadDumpAction.dumpThreadInfo(ManagementFactory.getThreadMXBean());
	        // Slot 14 points at the thread dump file in the log folder, written by the dump call
	        // just before.
	        filesToZip[14] = SERVER_HOME+"server"+File.separator+"default"+File.separator+"log"+File.separator+"threaddump0.txt";
		/* created scp_did.txt file for getting DID number*/
		FileOutputStream fos1 = new FileOutputStream(SERVER_HOME+"server"+File.separator+"default"+File.separator+"log"+File.separator+"scp_did.txt");
		// The DID value is written as a single "DID=<value>" line that slot 15 then includes.
		String did = "DID="+ServiceDeskUtil.getInstance().getDidNumber();
        	try {
	            fos1.write(did.getBytes());
	            fos1.close();
        	}
        catch (Exception exp) {
            exp.printStackTrace();
        }
        finally {
	        if (fos1 != null) {
	            fos1.close();
	        }
        }

	filesToZip[15] = SERVER_HOME+"server"+File.separator+"default"+File.separator+"log"+File.separator+"scp_did.txt";		
	        // Paths that do not exist are skipped by zipRecursively, so a missing log or script
	        // only drops that entry.
	        File[] files = { new File(filesToZip[0]),new File(filesToZip[1]),new File(filesToZip[2]),new File(filesToZip[3]), new File(filesToZip[4]), new File(filesToZip[5]),new File(filesToZip[6]),new File(filesToZip[7]),new File(filesToZip[8]),new File(filesToZip[9]),new File(filesToZip[10]),new File(filesToZip[11]),new File(filesToZip[12]),new File(filesToZip[13]) , new File(filesToZip[14]),new File(filesToZip[15])};
	        zipRecursively(out, files);
	        // The zip is closed before it is read back, so its central directory is complete when
	        // copied into the gzip.
	        out.close();
	        
	        // The gzip goes into the per-user folder recreated near the start of this method.
	        GZIPOutputStream out1 = 
	        	new GZIPOutputStream(
	        			new FileOutputStream(
	        					SERVER_HOME+File.separator+"applications"+File.separator+"extracted"+File.separator+"AdventNetSupportCenter.eear"+File.separator+"AdventNetServiceDeskWC.ear"+File.separator+"AdventNetServiceDesk.war"+File.separator+"support"+File.separator+userName+File.separator+outFilename));
	        FileInputStream in = null;
	        try 
	        {
	            in = new FileInputStream(fileName);
	            byte[] buf = new byte[1024];
	            int len;
	            // Copies the zip in 1024-byte chunks until read reports end of stream.
	            while ((len = in.read(buf)) > 0) {
	                out1.write(buf, 0, len);
	            }
	            in.close();
	            // finish writes the gzip trailer; the plain zip is deleted only after the gzip is
	            // fully written.
	            out1.finish();
	            out1.close();
	            File zippedFile = new File(fileName);
	            zippedFile.delete();
	        }
	        catch (Exception epn)
	        { 
	            System.out.println("Error in Create Support Zip");
	            epn.printStackTrace();
	            // Rethrown as IOException so the outer catch turns it into a null link.
	            throw new IOException(epn.getMessage(), epn);
	        }
	        finally
	        {
	        	in.close();
	        }
		    downLoadLink+=outFilename;
		    System.out.println("*********************************");
		    System.out.println(downLoadLink);
		}
		catch(IOException e)
		{
			// just log and go ahead
		    System.out.println("There was a problem in creating the support file. Please zip it manually.");
		    // A null return is what makes doGet print its error line.
		    downLoadLink = null;
		}
		return downLoadLink;
	}

    /**
     * Writes each existing regular file of the array as an entry into the given zip stream.
     */
    public static void zipRecursively(ZipOutputStream jos,File[] files) 
    {

        // Entry names are absolute paths, so each entry carries the full server directory
        // structure; directories are skipped rather than descended into.
        ZipEntry je = null;
        String fi = null;
        File file = null;

        for(int i=0;i<files.length;i++)
        {
            file = files[i];
            if(!file.exists())
            {
            	continue;
            }
            fi = file.getAbsolutePath();
            logger.log(Level.INFO,"File path obtained while zipping : {0}",fi);
            if (!file.isDirectory())
            {
                je = new ZipEntry(fi);
                try
				{
                    // putNextEntry also closes any previous open entry, so entries need no
                    // explicit closeEntry; if it fails, the copy below is still attempted.
                    jos.putNextEntry(je);
                }
                catch(IOException ioe)
				{
						System.out.println(ioe);
				}
                getFileContents(file.getAbsolutePath(), jos);
            }
        }
    }
    /**
     * Copies one byte at a time through a buffered stream and returns false if the file cannot be
     * opened or a read or write fails; the target stream is left open for the caller.
     */
    public static boolean getFileContents(String fileName,OutputStream ous)  
    {
        File fi = new File(fileName);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try
        {
            fis=new FileInputStream(fi);
            bis=new BufferedInputStream(fis);
        }
        catch(FileNotFoundException fnfe)
        {
            System.out.println(fnfe);
            return(false);
        }
        try
        {
            int i;
            while((i=bis.read())!=-1)
            {
                ous.write(i);
            }
            if(fis!=null)
            {
                fis.close();
            }
            if(bis!=null)
            {
                bis.close();
            }
            return(true);
        }
        catch(IOException ioe)
        {
            return(false);
        }
    }
    
    /**
     * Adds up file sizes recursively, passing the running total down; once the total exceeds 50
     * MiB (52,428,800 bytes), remaining children are skipped. The check runs before each child, so
     * the result can exceed the limit: 49 MiB plus a 5 MiB file returns 54 MiB.
     */
    public static long getFileSize(File file,long totalsize)
    {
		  // Unreadable directories list as null and contribute zero.
		  if (file.isDirectory())
		  {
				String[] entries = file.list();
				int maxlen = ((entries == null) ? 0 : entries.length);
				for (int i = 0; i < maxlen; i++)
				{
					if(totalsize > 50*1024*1024)
					{
						break;
					}
					else
					{
						totalsize = getFileSize(new File(file, entries[i]),totalsize);
					}
				}
		  }
          else if(file.isFile())
          {
              totalsize = totalsize + file.length();
  		  }
	      return totalsize;
    }
    
    public static String getFileName()
    {
    	// Calendar.MONTH is zero-based, so index 2 maps to "Mar".
    	String[] Months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    	Calendar rightNow = Calendar.getInstance(Locale.US);
        // Fields are not zero-padded (hour 9, minute 5 gives "_9_5_"), and resolution is one
        // second, so two calls in the same second produce the same name.
        String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)]+"_"+rightNow.get(Calendar.DAY_OF_MONTH)+"_"+rightNow.get(Calendar.YEAR)+"_"+rightNow.get(Calendar.HOUR_OF_DAY)+"_"+rightNow.get(Calendar.MINUTE)+"_"+rightNow.get(Calendar.SECOND);
        String fileName =uniqueTimeStr+"_sd_logs";
        return fileName;
    }
    
    /**
     * writeBytes keeps only the low byte of each char, so characters outside Latin-1 are altered
     * in the file.
     */
    public static void writeToFile(Object fileContents,String fileName) throws Exception
    {
    	DataOutputStream out = null;
    	try
    	{
    	    out=new DataOutputStream(new FileOutputStream(fileName));
    	    out.writeBytes(fileContents.toString());
        	out.close();
    	}
    	catch(Exception ent)
    	{
    		// Write failures are printed rather than thrown, so callers only see an exception from
    		// the close in finally.
    		ent.printStackTrace();
    	}
    	finally
    	{
    		out.close();
    	}
    }
    /**
     * Deletes children depth-first because File.delete removes only empty directories; a path that
     * does not exist is a no-op since delete just returns false.
     */
    public static void deleteDirectoryIfExists(File dir)
    {
		try
		{
		    if (dir.isDirectory())
		    {
		        String[] children = dir.list();
		        for (int i=0; i<children.length; i++)
		        {
		            deleteDirectoryIfExists(new File(dir, children[i]));
		        }
		    }
		    dir.delete();
		}
		catch(Exception e)
		{
			throw new RuntimeException("Error occurred while trying to delete preexisting zipped log files for user",e);
		}
    }
    
    
    
    /**
     * Runs createSupportZip on its own thread and publishes the result into the enclosing
     * instance's fileLink and stillZipping; all setters must be called before start, because run
     * reads those fields.
     */
    public class MyThread extends Thread
    {
        private String mailMsg;
        private String fileName;
        private String userName;
        private PrintWriter out;

        public void setmailMsg(String mailMsg){
            this.mailMsg = mailMsg;
        }
		
        public void setfileName(String fileName){
           this.fileName = fileName;
        }
		
        public void setuserName(String userName){
           this.userName = userName;
        }
        public void setPrintWriter(PrintWriter out){
            this.out = out;
        }

        public void run()
        {
            try{
            	System.out.println("Calling RUN ::: ZIPUTILDEBUG");
            	System.out.println("The filelink within the  thread is :::::::"+fileLink);
				// Overwrites the outer fileLink, which the line above prints as its previous
				// value.
				fileLink = createSupportZip(mailMsg,fileName,userName);
				stillZipping = false;
				System.out.println("DECLARED ZIPPING FALSE");
                } catch(Exception e) { e.printStackTrace(); }
        }		
    }
    /**
     * Returns an HTML fragment assembled from the session's userName and userID attributes, a
     * database lookup, the build file and the product information.
     */
    public static String getReportIssueDescription(HttpServletRequest request) throws Exception{
    	StringBuffer reportIssueBuffer = new StringBuffer();
    	reportIssueBuffer.append("<b> Issue Description </b>");
    	reportIssueBuffer.append("<br/><br/><br/><br/>");
    	
    	DocumentBuilderFactory docFactory = null;
    	DocumentBuilder docBuilder = null;
    	Document doc = null;  
        NodeList nodeList = null;
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String emailId = "";
        String mobileNo = "";
        String separator = File.separator;
        String buildNo = "";
        String dbName = "";
        String dbVersion = "";
        int noOfUsers = -1;
        String bitNo = "";
        
    	String username = (String)request.getSession().getAttribute("userName");
    	reportIssueBuffer.append("<br/> Username: "+username +"");
    	
    	Long userId = (Long)request.getSession().getAttribute("userID");
    	try{
	    	conn = RelationalAPI.getInstance().getConnection();
	    	// Joins through the user's contact-info id; if several rows come back, the last row's
	    	// email and mobile are kept.
	    	stmt = conn.prepareStatement("select emailid,mobile from AAACONTACTINFO where contactinfo_id = (select contactinfo_id from AAAUSERCONTACTINFO where user_id = "+userId+")");
	    	rs = stmt.executeQuery();
	    	while(rs.next()){
	    		emailId = rs.getString(1);
	    		mobileNo = rs.getString(2);
	    	}
	    	reportIssueBuffer.append("<br/>Mobile Number: "+mobileNo);
	    	//get db details
	    	DatabaseMetaData databaseMetaData = conn.getMetaData();
	    	//to getDbName
	    	dbName = databaseMetaData.getDatabaseProductName();
	    	//to getDbVersion
	    	dbVersion = databaseMetaData.getDatabaseProductVersion();
	    	reportIssueBuffer.append("<br/>Database: "+dbName);
	    	reportIssueBuffer.append("<br/>DB Version: "+dbVersion);	
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		rs.close();
     		if(stmt!=null)
        	{
        		stmt.close();
       	}
    		
    	}
    	
    	// The build file path is taken from the data manager's root directory rather than from
    	// user.dir as in createSupportZip.
    	String buildNumber = SDDataManager.getInstance().getRootDir()+separator+"server"+separator+"default"+separator+"conf"+separator+"buildInfo.xml";
        docFactory = DocumentBuilderFactory.newInstance();
        // Both external-entity features are disabled before the builder is created, so the parse
        // does not load entities referenced by the build file.
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilder = docFactory.newDocumentBuilder();
        
        try{
        	  doc = docBuilder.parse(buildNumber);           
              nodeList = doc.getElementsByTagName("BUILD");
              // If several BUILD elements exist, the last one's number attribute wins; on any
              // parse error the build number stays empty.
              for (int i = 0; i < nodeList.getLength(); i++){
              	buildNo = nodeList.item(i).getAttributes().getNamedItem("number").getNodeValue();
              }
        }
        catch(Exception e){
        	e.printStackTrace();
        }
                
        reportIssueBuffer.append("<br/>Build Number: "+buildNo);
        try{
	    	// The connection from the first block is reused, so it stays open until the finally
	    	// below; noOfUsers stays -1 if this query fails.
	    	stmt = conn.prepareStatement("select count(status) from AAAACCSESSION where status = ?");
	    	stmt.setString(1,"ACTIVE");
	    	rs = stmt.executeQuery();
	    	while(rs.next()){
	    		noOfUsers = rs.getInt(1);
	    	}
        }
        catch(Exception e){
        	e.printStackTrace();
        }finally {
        	rs.close();
        	conn.close();
        	if(stmt!=null)
        	{
        		stmt.close();
        	}
        	
        }
        reportIssueBuffer.append("<br/>No. Of Active Users: "+noOfUsers);
        
        Wield w = Wield.getInstance();
        reportIssueBuffer.append("<br/>Product Type: "+w.getLicenseTypeString());
        
        String userType = w.getUserType();
        String message = "";
        // Maps the single-letter user type to a label; any other value leaves the label empty.
        if("T".equals(userType))
        {
        	message = "Trial";
        }
        else if("F".equals(userType))
        {
        	message = "Free";
        }
        else if("R".equals(userType))
        {
        	message = "Registered";
        }
        reportIssueBuffer.append("<br/>License Type: "+message);
        
        return reportIssueBuffer.toString();
    }
}
