/*
 * Configures a department's scheduled CSV import, with execute dispatching on the action parameter
 * and on the save and update buttons. Each branch reads or writes rows in ScheduleCsvInfo,
 * CsvHeader, CsvMap, CsvNotification, Schedule, Periodic and Task_Input through the persistence
 * layer. A step request reads the header row of the oldest .csv file in the department's folder
 * and parks it in the session. The save that follows hands the job to SchedulerUtil, stores those
 * headers, then links each chosen form field to a header ID under a fixed key. Edit reads those
 * links back into the form, and update rewrites headers, mappings and notification recipients,
 * always finding the schedule by the name "CsvSchedule" plus the department ID.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.admin.util.CSVCustomerUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.admin.util.CsvMapUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.CsvMapForm;
import com.adventnet.servicedesk.setup.util.SchedulerUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CsvMapAction extends Action
{

	/**
	 * These keys are stored in CsvMap.SCP_COLUMN and looked up again through getHeaderPosition in
	 * the edit branch. Changing a value leaves mappings saved under the old key unreachable.
	 */
	String accNameForScp = "Account_Name";
	/**
	 * Key for the address field; mapCsvFields writes it and the edit branch reads it back through
	 * getHeaderPosition into setAddress.
	 */
	String accAddressForScp = "Address";
	String accPhoneForScp = "Account_Phone";
	String accFaxForScp = "Account_Fax";
	String accWebsiteForScp = "Account_Website";
	String accStateForScp = "Account_State";
	String accPostalcodeForScp = "Account_PostalCode";
	String accCityForScp = "Account_City";
	String accCountryForScp = "Account_Country";
	String accEmailForScp = "Account_Email";
	String accDescForScp = "Account_Desc";
	String accMgrForScp = "Account_Manager";
	/**
	 * The six AccMgr_ keys, together with Account_Manager, cover the account-manager fields that
	 * mapCsvFields writes and the edit branch restores one by one.
	 */
	String accMgrEmailForScp = "AccMgr_Email";
	String accMgrPhoneForScp = "AccMgr_Phone";
	String accMgrMobileForScp = "AccMgr_Mobile";
	String accMgrUserNameForScp = "AccMgr_Username";
	String accMgrUserPwdForScp = "AccMgr_Userpwd";
	String accMgrConfirmUserPwdForScp = "AccMgr_ConfirmUserpwd";
	/**
	 * Date UDF keys; unlike the text and number keys, the CsvMap rows written for them also carry
	 * a CSV_DATEFORMAT pattern taken from the paired form field.
	 */
	String accUdfDatefmt1ForScp ="Account_Udfdatefmt1";
	String accUdfDatefmt2ForScp ="Account_Udfdatefmt2";
	String accUdfDatefmt3ForScp ="Account_Udfdatefmt3";
	String accUdfDatefmt4ForScp ="Account_Udfdatefmt4";

	/**
	 * Numeric UDF keys; mapping only links a CSV column to the key, and no conversion of values
	 * happens in this class.
	 */
	String accUdfLong1ForScp = "Account_Udflong1";
	String accUdfLong2ForScp = "Account_Udflong2";
	String accUdfLong3ForScp = "Account_Udflong3";
	String accUdfLong4ForScp = "Account_Udflong4";
	/**
	 * Twelve text UDF keys; the trailing number of each key matches the udf_charN form field that
	 * feeds it in mapCsvFields and that it refills in edit.
	 */
	String accUdfChar1ForScp = "Account_Udfchar1";
	String accUdfChar2ForScp = "Account_Udfchar2";
	String accUdfChar3ForScp = "Account_Udfchar3";
	String accUdfChar4ForScp = "Account_Udfchar4";
	String accUdfChar5ForScp = "Account_Udfchar5";
	String accUdfChar6ForScp = "Account_Udfchar6";
	String accUdfChar7ForScp = "Account_Udfchar7";
	String accUdfChar8ForScp = "Account_Udfchar8";
	String accUdfChar9ForScp = "Account_Udfchar9";
	String accUdfChar10ForScp = "Account_Udfchar10";
	String accUdfChar11ForScp = "Account_Udfchar11";
	String accUdfChar12ForScp = "Account_Udfchar12";
	/**
	 * Contact keys use the Contact_ prefix; the form's first-name field is stored and restored
	 * under Contact_Name.
	 */
	String conFirstNameForScp = "Contact_Name";
	String conLastNameForScp = "Contact_lastname";
	String conEmailForScp = "Contact_Email";
	String conPhoneForScp = "Contact_Phone";
	String conMobileForScp = "Contact_Mobile";
	String conJobTitleForScp = "Contact_JobTitle";
	String conUserNameForScp = "Contact_LoginName";
	String conPasswordForScp = "Contact_Password";
	String conDescForScp = "Contact_Description";
	/**
	 * Contact date keys work like the account date keys: their CsvMap rows carry the pattern from
	 * the matching cudf_dateN_fmt field.
	 */
	String conUdfDatefmt1ForScp ="Contact_Udfdatefmt1";
	String conUdfDatefmt2ForScp ="Contact_Udfdatefmt2";
	String conUdfDatefmt3ForScp ="Contact_Udfdatefmt3";
	String conUdfDatefmt4ForScp ="Contact_Udfdatefmt4";

	String conUdfLong1ForScp = "Contact_Udflong1";
	String conUdfLong2ForScp = "Contact_Udflong2";
	String conUdfLong3ForScp = "Contact_Udflong3";
	String conUdfLong4ForScp = "Contact_Udflong4";
	String conUdfChar1ForScp = "Contact_Udfchar1";
	String conUdfChar2ForScp = "Contact_Udfchar2";
	String conUdfChar3ForScp = "Contact_Udfchar3";
	String conUdfChar4ForScp = "Contact_Udfchar4";
	String conUdfChar5ForScp = "Contact_Udfchar5";
	String conUdfChar6ForScp = "Contact_Udfchar6";	
	String conUdfChar7ForScp = "Contact_Udfchar7";
	String conUdfChar8ForScp = "Contact_Udfchar8";
	String conUdfChar9ForScp = "Contact_Udfchar9";
	String conUdfChar10ForScp = "Contact_Udfchar10";
	String conUdfChar11ForScp = "Contact_Udfchar11";
	String conUdfChar12ForScp = "Contact_Udfchar12";	

	/**
	 * Struts keeps one action instance per mapping, so these fields are shared by every request it
	 * serves. Headers read by step and edit are kept in the session for later save and update
	 * requests.
	 */
	DataObject dObjectNotification = null;
	DataObject updateHeader = null;
	/**
	 * Holds the CsvHeader result of the latest getCsvHeader call; each call overwrites it.
	 */
	DataObject dObjectHead = null;
	DataObject dObjectHeadd = null;
	DataObject dHeader = null;
	/**
	 * Holds the CsvHistory result of the latest csvListCheck call, replaced on every call.
	 */
	DataObject dObjectCheck = null;
	DataObject upHeader = null;
	Vector headers = null;
	Vector headersForEdit = null;
	Vector editHeader = null;
	Vector addHeader = null;
	Vector getCsvMapping = null;
	/**
	 * Holds the CsvHeader rows that deleteCsvHeader loaded before marking them deleted.
	 */
	DataObject dObjectHeadRow = null;
	DataObject dObjectMapRow = null;
	DataObject dObject1 = null;
	String edit = null;
	Vector getHeader = null;

	private static final int BUF_LEN = 1024;
	/**
	 * Traces each branch at INFO and records list-page setup failures at SEVERE.
	 */
	private static Logger logger = Logger.getLogger(CsvMapAction.class.getName());
	/**
	 * Splits the comma-separated user ID list in sendNotificationForCsv.
	 */
	private StringUtil strUtil = new StringUtil();

	public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Set once in the constructor and used to write the system log entry at the end of the save,
	 * update and delete branches.
	 */
	private ServiceDeskUtil sdUtil = null;

	/**
	 * ServiceDeskUtil is fetched once per action instance and reused for the system log entries.
	 */
	public CsvMapAction() throws Exception {
		sdUtil = ServiceDeskUtil.getInstance();
	}

	/**
	 * Orders File objects by last-modified time, oldest first, so the first element of
	 * getCsvFilesList is the oldest .csv. Example: files last modified at 09:00 and 10:00 sort
	 * with the 09:00 one first. Both arguments must be File instances.
	 */
	public static final Comparator DATE_COMPARE = new Comparator() { 

		public int compare(Object fileA, Object fileB) { 
		// File.lastModified returns 0 for a file that no longer exists, so a file removed between
		// listing and sorting sorts as the oldest.
		Date d1 = new Date(((File)fileA).lastModified()); 
		Date d2 = new Date(((File)fileB).lastModified()); 
			// Equal timestamps compare as 0; since Arrays.sort on objects is stable, such files
			// keep the order listFiles gave them.
			return d1.compareTo(d2); 
		} 
	}; 

	
	/**
	 * Dispatches on the action parameter (showCSV, Add, step, edit, delete) and on the save and
	 * update buttons. The buttons' submitted value is compared with the localized
	 * "sdp.common.save" label. Action branches are tested first, so a request with action=Add
	 * never reaches save. Only showCSV forwards to CsvTypePage; every other path ends at
	 * CsvTypeList.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		logger.log(Level.INFO, "INSIDE CSVMAP ACTION");
		// Set before any branch runs, so every forward, including the error paths, carries the tab
		// name.
		request.setAttribute("tabName", "Admin");
		// The mapping must bind a CsvMapForm; any other form type fails this cast before any
		// branch runs.
		CsvMapForm cmf = (CsvMapForm) form;
		// The form encoding is what save and update pass to the scheduler as CSVENCODING; the step
		// branch replaces it with the request parameter.
		String fileEncoding = cmf.getFileEncoding();
		String step=cmf.getStep();
		String mode = request.getParameter("mode");
		// save and update hold the submitted button values; each is compared with saveStr further
		// down, so a null value matches neither branch.
		String save = cmf.getSave();
		String cancel = cmf.getCancel();
		String checknotif = cmf.getChecknotify();
		String divToShow = "listView";
		// This local hides the field of the same name, so setting it in the edit branch leaves the
		// shared instance field untouched.
		String edit = null;
		String firstEle = null;
		boolean correct = false;
		// The task attribute goes on the request whatever branch runs.
		request.setAttribute("task","csvType");
		// A null or unknown action skips every action branch, leaving only the save and update
		// button checks that can still match.
		String action = request.getParameter("action");
		logger.log(Level.INFO,"Action is {0} ",action);
		String update = cmf.getUpdate();
		String fileNam = null;
		// Schedules are named "CsvSchedule" followed by this department ID. Every Schedule and
		// Task_Input lookup in this class depends on that name.
		Long depID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		// getDirectory creates the department folder when it is missing, so the listings below
		// normally find a directory, possibly an empty one.
		String csvDir = getDirectory(depID);
 		Vector csvFilesList = null;
		// Example: if the bundle maps this key to "Save", a button submitting "Save" enters the
		// save branch, and any other text, including the label of another locale, does not.
		String saveStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.save");
		// For step, the encoding and file name come from request parameters instead of the form.
		// fileEncoding must be present, because URLDecoder.decode throws on null before any branch
		// runs. The file name is kept in the session under "fileNam".
		if ("step".equals(action)){
			step="step";
			fileEncoding= request.getParameter("fileEncoding");
			// The page sends the encoding URL-encoded; decoding turns, say, "UTF%2D8" back into
			// "UTF-8" before it reaches the CSV reader.
			fileEncoding=URLDecoder.decode(fileEncoding,"UTF-8");
			fileNam=request.getParameter("fileName");
			request.getSession().setAttribute("fileNam", fileNam);
		}
		// The department's ScheduleCsvInfo ID is read once here and feeds every branch below. Save
		// and update read it again after scheduling.
		Criteria crit_depID = new Criteria(new Column("ScheduleCsvInfo","DEPARTMENTID"), depID, QueryConstants.EQUAL);
		// Read before any branch, so Add, step and edit all show the state of the row saved by an
		// earlier request.
		Long scheduleCsvID = (Long)DBUtilities.getInstance().getResultObject("ScheduleCsvInfo",crit_depID,"SCHEDULECSVINFOID");
		logger.log(Level.INFO,"scheduleCsvID:"+scheduleCsvID);
		CSVCustomerUtil csvUtil = CSVCustomerUtil.getInstance();
		// Alias names and field types for customers and requesters go to the page on every
		// request, whichever branch runs.
		Hashtable customerAliasName = csvUtil.getCustomerAliasName(depID);
		Hashtable customerFieldType = csvUtil.getCustomerFieldType(depID);
		Hashtable requesterAliasName = csvUtil.getRequesterAliasName(depID);
		Hashtable requesterFieldType = csvUtil.getRequesterFieldType(depID);
		request.setAttribute("customerAliasName",customerAliasName);
		request.setAttribute("customerFieldType",customerFieldType);
		request.setAttribute("requesterAliasName",requesterAliasName);
		request.setAttribute("requesterFieldType",requesterFieldType);
		
		// Failures while preparing the list are logged and the page still renders with whatever
		// attributes were set.
		if ("showCSV".equals(action)) {
			try {
				logger.log(Level.INFO,"Inside showCSV");
				// Fills NEXTSCHEDULETIME from the first task of the department's schedule before
				// the list is built.
				setScheduleGlobalInfo(request,depID);
				// The schedule ID keys both the list model and the CsvHistory check inside
				// setForCsv.
				setForCsv(request,scheduleCsvID);
				logger.log(Level.INFO,"Inside showCSV1");
			}catch (Exception e) {
				// The exception object itself is not passed to the logger, so only this message
				// records the failure.
				logger.log(Level.SEVERE,"Exception while setting values for the csvimport list page in the method setForCsv");
			}
			return mapping.findForward("CsvTypePage");
        }
		if ("Add".equals(action)) {
			
			try{
				// Prefills schedulestatus so the add page shows whether the existing schedule is
				// enabled; it becomes "false" when no ScheduleCsvInfo row exists.
				setScheduleStatusInfo(cmf,scheduleCsvID);
				// Listing throws when the folder cannot be read; that skips the attributes below,
				// but the list setup in the next try still runs.
				csvFilesList = getCsvFilesList(csvDir);
				logger.log(Level.INFO,"csvFilesList Add:"+csvFilesList);
				// firstCsvFile is set only when the directory holds at least one .csv file.
				if((csvFilesList!=null) && (csvFilesList.size()!=0)){
					// The oldest file is the one offered, because getCsvFilesList sorts by
					// modification time, oldest first.
					String firstCsvFile = (String)csvFilesList.firstElement();
					request.setAttribute("firstCsvFile",firstCsvFile);
				}
				request.setAttribute("depID",depID);
				request.setAttribute("Add","add");
			}catch (Exception e) {
				e.printStackTrace();
			}
            try {
				// In its own try so that a failure in the block above still leaves the list page
				// populated.
				setForCsv(request,scheduleCsvID);
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while adding values for the csv list page in the method setForCsv.");
			}
			return mapping.findForward("CsvTypeList");
        }
		// Reads the header row of the oldest CSV with the chosen encoding. The trimmed, non-blank
		// headers are kept in the session for the following save.
		if ("step".equals(action)) {

			try {
				// Keeps the enable flag on the form while the header step redraws the page.
				setScheduleStatusInfo(cmf,scheduleCsvID);
				csvFilesList = getCsvFilesList(csvDir);
				logger.log(Level.INFO,"csvFilesList step:"+csvFilesList);
				// The stream is closed in finally whether or not the header read succeeds.
				FileInputStream fis = null;
				// Starts empty, so a failed read still stores an empty vector in the session
				// instead of leaving older headers there.
				Vector stepHeader = new Vector();
				String fileParse = "";
				String firstCsv = "";
				if((csvFilesList!=null) && (csvFilesList.size()!=0)){
					firstCsv = (String)csvFilesList.firstElement();
					try {
	                    // Example: folder /x/csv_files/3 and oldest file a.csv give
	                    // /x/csv_files/3/a.csv.
	                    fileParse = csvDir + File.separator + firstCsv;
	                    fis = new FileInputStream(new java.io.File(fileParse));
						// The encoding is the request parameter decoded above, so the headers are
						// read the way the user chose on the page.
						Vector readHeaders=CSVUtil.getInstance().getHeadersFromCSV(fis,fileEncoding);
						// The trimmed headers are kept in this user's session for the save
						// branch. A failed read leaves them empty.
						stepHeader = addHeader(readHeaders);
	                }catch (Exception e) {
	                    e.printStackTrace();
	                } finally {
	                    try {
	                        if (fis != null) {
	                            fis.close();
	                        }
	                    }catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
					// The page reads the header choices from headerArrayList.
					request.getSession().setAttribute("csvAddHeader", stepHeader);
					// The page gets the trimmed names, the same text addCsvHeader stores, so the
					// values the user picks later match CSVCOLUMN in mapCsvFields.
					ServiceDeskUtil.getAsArrayList(stepHeader, request, "headerArrayList");
					request.setAttribute("step","step");
					// firstCsvFile names the file whose header row was just read.
					request.setAttribute("firstCsvFile",firstCsv);
				}
				// Runs whether or not a file was found, so the list renders in either case.
				setForCsv(request,scheduleCsvID);
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while configuring  the headers in the csv List Page for the method setForCsv");
				e.printStackTrace();
			}
			return mapping.findForward("CsvTypeList");
        }
		// Save order: drop the old Schedule rows when enabled, schedule, re-read the ID, store
		// headers, map fields, then write notification rows. Each later step relies on the rows
		// the earlier ones wrote.
		if (saveStr.equals(save)) {
			// Starts as the failure text and is switched to the success text only after headers
			// and mappings are stored.
			String errLogMsg = "Error while saving schedule CSV import";
			// typeInfo stays 1 unless the steps up to mapCsvFields finish, then it becomes 2.
			int typeInfo = 1;
			// Replaced by the exception text when any step in the try below throws.
			String cause = "Not Defined";
			// divclose is set on every save, whether it succeeds or fails.
			request.setAttribute("divclose","true");
			try{
				// Listed at save time, so the CSVFILE handed to the scheduler is the oldest file
				// present now, which may differ from the one shown at the step.
				csvFilesList = getCsvFilesList(csvDir);
				logger.log(Level.INFO,"csvFilesList in save");
				String saveSchedulestatus = cmf.getSchedulestatus();
				logger.log(Level.INFO,"saveSchedulestatus:"+saveSchedulestatus);
				// Existing Schedule rows of this name are removed only when the schedule is
				// enabled. When it is disabled, saveScheduleDetails marks the task disabled
				// instead.
				if(saveSchedulestatus !=null && saveSchedulestatus.trim().equals("true")) {
					deleteExistingCalendarSchedules(depID);
				}
				// A false return, from a non-positive interval or a parse error, skips only this
				// refresh; headers, mappings and notifications are still written.
				if(saveScheduleDetails("CsvSchedule"+depID,cmf,request,depID,csvFilesList)){
					// NEXTSCHEDULETIME is set again after the try, so the value the page sees
					// comes from that later call.
					setScheduleGlobalInfo(request,depID);
				}
				// The ID is re-read after saveScheduleDetails. Headers, mappings and notification
				// rows then attach to the ScheduleCsvInfo row as it stands once scheduling has
				// run, not to the value read at the top of execute.
				scheduleCsvID = (Long)DBUtilities.getInstance().getResultObject("ScheduleCsvInfo",crit_depID,"SCHEDULECSVINFOID");
				// Headers must be stored before mapCsvFields runs. That method resolves each
				// chosen CSV column to a CSVHEADERID by looking up the CsvHeader rows of this
				// schedule. Without them, every mapping row would carry a missing header ID.
				addCsvHeader((Vector)request.getSession().getAttribute("csvAddHeader"),scheduleCsvID);
				mapCsvFields(cmf,scheduleCsvID);
				// The success message and typeInfo 2 are set once headers and mappings are stored.
				// The log entry below reports the failure text only when an earlier step threw.
				errLogMsg = "CSV import schedule added successfully";
				typeInfo = 2;
				sendNotificationForCsv(cmf,scheduleCsvID);	
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception while saving values for the csv list page ");
				// Only this catch records cause; if the throw came before the success assignment,
				// the log entry pairs it with the failure text.
				cause = e.toString();
				e.printStackTrace();
			}
            // Set even when the save failed; it marks the response as the result of a save.
            request.setAttribute("SAVEOPERATION", "true"); 
			try {
				// Both calls sit outside the main try, so the list reflects whatever the database
				// holds after the steps above, complete or not.
				setScheduleGlobalInfo(request,depID);
				setForCsv(request,scheduleCsvID);
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while saving values for the csv list page in the method setForCsv.");
			}
            // The last argument differs per branch: 1 here, 2 in update, 3 in delete.
            sdUtil.populateSystemLog("Admin", "Schedule CSV Import", errLogMsg, cause, typeInfo,1);
			return mapping.findForward("CsvTypeList");
        }
		// Loads the saved schedule into the form. Headers come from the oldest CSV, read with the
		// encoding saved for this schedule. When the file read yields nothing, the headers stored
		// in CsvHeader are used instead.
		if("edit".equals(action)){
			request.setAttribute("depID",depID);
			// Called outside the try, so an exception here leaves execute itself and this branch
			// chooses no forward.
			setScheduleStatusInfo(cmf,scheduleCsvID);
			try{
				// step holds "true" here, while the step branch sets it to "step"; the page
				// receives whichever value the branch set.
				step="true";
				edit="true";
				request.setAttribute("edit","true");
				request.setAttribute("step",step);
				// Closed in the finally below, as in the step branch.
				FileInputStream fisEdit = null;
				// Stays null when no .csv exists or the read throws, which is what selects the
				// stored headers below.
				Vector editFileHeaders = null;
				String fileParse = "";
				csvFilesList = getCsvFilesList(csvDir);
				logger.log(Level.INFO,"csvFilesList in edit:"+csvFilesList);
				// The encoding is read back from ScheduleCsvInfo so the file is parsed the same
				// way as when the schedule was saved.
				String fileEncode = (String) DBUtilities.getInstance().getResultObject("ScheduleCsvInfo",new Criteria(new Column("ScheduleCsvInfo","SCHEDULECSVINFOID"), scheduleCsvID,QueryConstants.EQUAL),"FILEENCODING");
				// Putting the stored encoding on the form carries it into the following update,
				// where saveScheduleDetails passes it on as CSVENCODING.
				cmf.setFileEncoding(fileEncode);
				if((csvFilesList!=null) && (csvFilesList.size()!=0)){
					String firstCsv = (String)csvFilesList.firstElement();
					try {
	                    fileParse = csvDir + File.separator + firstCsv;
	                    fisEdit = new FileInputStream(new java.io.File(fileParse));
						// Uses the encoding saved with the schedule, not a request parameter as
						// the step branch does.
						editFileHeaders=CSVUtil.getInstance().getHeadersFromCSV(fisEdit,fileEncode);
	                }catch (Exception e) {
	                    e.printStackTrace();
	                } finally {
	                    try {
	                        if (fisEdit != null) {
	                            fisEdit.close();
	                        }
	                    }catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
				}
				Vector editHeaders = null;
				// Only null falls back: an empty vector from the reader gives an empty header
				// list, and the stored headers are not consulted.
				if(editFileHeaders != null){
					// Trims and drops blank entries so the choices match the stored CSVCOLUMN text
					// that mapCsvFields compares against.
					editHeaders=editHeader(editFileHeaders);
				}
				else{
					logger.log(Level.INFO,"headersForEdit:"+editFileHeaders);
					// Stored headers were trimmed by addCsvHeader when written, so they need no
					// second pass.
					editHeaders=getCsvHeader(scheduleCsvID);
					logger.log(Level.INFO,"getHeader:"+editHeaders);
				}
				// Example: a file header " Phone " stays " Phone " in the session but is shown as
				// "Phone"; addCsvHeader trims it again during update.
				request.getSession().setAttribute("csvEditHeader", (editFileHeaders != null) ? editFileHeaders : editHeaders);
				// The page's choice lists read headerArrayList, the trimmed list.
				ServiceDeskUtil.getAsArrayList(editHeaders, request, "headerArrayList");
				// The date format values are captured before the mapping lookups below. They drive
				// the CSV_DATEFORMAT checks further down.
				String udf_date1_fmt =  cmf.getUdf_date1_fmt();
				String udf_date2_fmt =  cmf.getUdf_date2_fmt();
				String udf_date3_fmt =  cmf.getUdf_date3_fmt();
				String udf_date4_fmt =  cmf.getUdf_date4_fmt();

				String cudf_date1_fmt =  cmf.getCudf_date1_fmt();
				String cudf_date2_fmt =  cmf.getCudf_date2_fmt();
				String cudf_date3_fmt =  cmf.getCudf_date3_fmt();
				String cudf_date4_fmt =  cmf.getCudf_date4_fmt();
				// Each block reads the CsvHeader row that getHeaderPosition returns for one key
				// and copies its CSVCOLUMN into the matching form field. Fields without a saved
				// mapping keep whatever the form already holds.
				DataObject accNameDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accNameForScp);
				logger.log(Level.INFO,"accNameDO:"+accNameDO);
				String accName = null;
				// getHeaderPosition is given the schedule ID and a key, and only its CsvHeader row
				// is read here.
				if((accNameDO!=null) && (accNameDO.containsTable("CsvHeader"))) {
					Row accRow = accNameDO.getRow("CsvHeader");
					logger.log(Level.INFO,"accRow:"+accRow);
					if(accRow!=null) {
						accName = (String)accRow.get("CSVCOLUMN");
						if(accName!=null) {
							cmf.setCustName(accName);
						}
                    }	
				}
				
				// Each block from here repeats the account-name pattern with its own key and
				// setter; the setter sits outside the row check but runs only for a non-null
				// column.
				DataObject accFaxDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accFaxForScp);
				String accFax = null;
				if((accFaxDO!=null) && (accFaxDO.containsTable("CsvHeader"))) {
					Row accFaxRow = accFaxDO.getRow("CsvHeader");
					if(accFaxRow!=null) {
						accFax = (String)accFaxRow.get("CSVCOLUMN");
					}
					if(accFax!=null) {
                        cmf.setFax(accFax);
                    }   
				}
				DataObject accPhoneDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accPhoneForScp);
				String accPhone = null;
				if((accPhoneDO!=null) && (accPhoneDO.containsTable("CsvHeader"))) {
					Row accPhoneRow = accPhoneDO.getRow("CsvHeader");
					if(accPhoneRow!=null) {
						accPhone = (String)accPhoneRow.get("CSVCOLUMN");
					}
					if(accPhone!=null) {
                        cmf.setPhone(accPhone);
                    }   
				}
				DataObject accWebsiteDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accWebsiteForScp);
				String accWebsite = null;
				if((accWebsiteDO!=null) && (accWebsiteDO.containsTable("CsvHeader"))) {
					Row accWebsiteRow = accWebsiteDO.getRow("CsvHeader");
					if(accWebsiteRow!=null) {
						accWebsite = (String)accWebsiteRow.get("CSVCOLUMN");
					}
					if(accWebsite!=null) {
                        cmf.setUrl(accWebsite);
                    }   
				}
				DataObject accStateDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accStateForScp);
				String accState = null;
				if((accStateDO!=null) && (accStateDO.containsTable("CsvHeader"))) {
					Row accStateRow = accStateDO.getRow("CsvHeader");
					if(accStateRow!=null) {
						accState = (String)accStateRow.get("CSVCOLUMN");
					}
					if(accState!=null) {
                        cmf.setState(accState);
                    }   
				}
				DataObject accPostalcodeDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accPostalcodeForScp);
				String accPostalcode = null;
				if((accPostalcodeDO!=null) && (accPostalcodeDO.containsTable("CsvHeader"))) {
					Row accPostalcodeRow = accPostalcodeDO.getRow("CsvHeader");
					if(accPostalcodeRow!=null) {
						accPostalcode = (String)accPostalcodeRow.get("CSVCOLUMN");
					}
					if(accPostalcode!=null) {
                        cmf.setZipCode(accPostalcode);
                    }
				}
				DataObject accAddressDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accAddressForScp);
				String accAddress = null;
				if((accAddressDO!=null) && (accAddressDO.containsTable("CsvHeader"))) {
					Row accAddressRow = accAddressDO.getRow("CsvHeader");
					if(accAddressRow!=null) {
						accAddress = (String)accAddressRow.get("CSVCOLUMN");
					}
					if(accAddress!=null) {
                        cmf.setAddress(accAddress);
                    }   
				}
				DataObject accCityDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accCityForScp);
				String accCity = null;
				if((accCityDO!=null) && (accCityDO.containsTable("CsvHeader"))) {
					Row accCityRow = accCityDO.getRow("CsvHeader");
					if(accCityRow!=null) {
						accCity = (String)accCityRow.get("CSVCOLUMN");
					}
					if(accCity!=null) {
                        cmf.setCity(accCity);
                    }   
				}
				DataObject accCountryDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accCountryForScp);
				String accCountry = null;
				if((accCountryDO!=null) && (accCountryDO.containsTable("CsvHeader"))) {
					Row accCountryRow = accCountryDO.getRow("CsvHeader");
					if(accCountryRow!=null) {
						accCountry = (String)accCountryRow.get("CSVCOLUMN");
					}
					if(accCountry!=null) {
                        cmf.setCountry(accCountry);
                    }   
				}
				DataObject accEmailDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accEmailForScp);
				String accEmail = null;
				if((accEmailDO!=null) && (accEmailDO.containsTable("CsvHeader"))) {
					Row accEmailRow = accEmailDO.getRow("CsvHeader");
					if(accEmailRow!=null) {
						accEmail = (String)accEmailRow.get("CSVCOLUMN");
					}
					if(accEmail!=null) {
                        cmf.setEmailId(accEmail);
                    }   
				}
				// Account_Manager fills the accountmanager field, the same field mapCsvFields
				// reads through getAccountmanager.
				DataObject accMgrDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accMgrForScp);
				String accMgr = null;
				if((accMgrDO!=null) && (accMgrDO.containsTable("CsvHeader"))) {
					Row accMgrRow = accMgrDO.getRow("CsvHeader");
					if(accMgrRow!=null) {
						accMgr = (String)accMgrRow.get("CSVCOLUMN");
					}
					if(accMgr!=null) {
                        cmf.setAccountmanager(accMgr);
                    }   
				}
				// The AccMgr_ keys refill the account-manager contact and login fields; each of
				// these form fields holds a CSV column name, not a value from the file.
				DataObject accMgrEmailDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accMgrEmailForScp);
				String accMgrEmail = null;
				if((accMgrEmailDO!=null) && (accMgrEmailDO.containsTable("CsvHeader"))) {
					Row accMgrEmailRow = accMgrEmailDO.getRow("CsvHeader");
					if(accMgrEmailRow!=null) {
						accMgrEmail = (String)accMgrEmailRow.get("CSVCOLUMN");
					}
					if(accMgrEmail!=null) {
                        cmf.setAccMgrEmail(accMgrEmail);
                    }
				}
				DataObject accMgrMobileDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accMgrMobileForScp);
				String accMgrMobile = null;
				if((accMgrMobileDO!=null) && (accMgrMobileDO.containsTable("CsvHeader"))) {
					Row accMgrMobileRow = accMgrMobileDO.getRow("CsvHeader");
					if(accMgrMobileRow!=null) {
						accMgrMobile = (String)accMgrMobileRow.get("CSVCOLUMN");
					}
					if(accMgrMobile!=null) {
                        cmf.setAccMgrMobile(accMgrMobile);
                    }
				}
				DataObject accMgrPhoneDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accMgrPhoneForScp);
				String accMgrPhone = null;
				if((accMgrPhoneDO!=null) && (accMgrPhoneDO.containsTable("CsvHeader"))) {
					Row accMgrPhoneRow = accMgrPhoneDO.getRow("CsvHeader");
					if(accMgrPhoneRow!=null) {
						accMgrPhone = (String)accMgrPhoneRow.get("CSVCOLUMN");
					}
					if(accMgrPhone!=null) {
                        cmf.setAccMgrPhone(accMgrPhone);
                    }
				}
				DataObject accMgrUserNameDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accMgrUserNameForScp);
				String accMgrUserName = null;
				if((accMgrUserNameDO!=null) && (accMgrUserNameDO.containsTable("CsvHeader"))) {
					Row accMgrUserNameRow = accMgrUserNameDO.getRow("CsvHeader");
					if(accMgrUserNameRow!=null) {
						accMgrUserName = (String)accMgrUserNameRow.get("CSVCOLUMN");
					}
					if(accMgrUserName!=null) {
                        cmf.setAccMgrUserName(accMgrUserName);
                    }
				}
				// accMgrUserPwd receives the name of the CSV column chosen for passwords, never a
				// password itself.
				DataObject accMgrUserPwdDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accMgrUserPwdForScp);
				String accMgrUserPwd = null;
				if((accMgrUserPwdDO!=null) && (accMgrUserPwdDO.containsTable("CsvHeader"))) {
					Row accMgrUserPwdRow = accMgrUserPwdDO.getRow("CsvHeader");
					if(accMgrUserPwdRow!=null) {
						accMgrUserPwd = (String)accMgrUserPwdRow.get("CSVCOLUMN");
					}
					if(accMgrUserPwd!=null) {
                        cmf.setAccMgrUserPwd(accMgrUserPwd);
                    }
				}
				DataObject accMgrConfirmUserPwdDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accMgrConfirmUserPwdForScp);
				String accMgrConfirmUserPwd = null;
				if((accMgrConfirmUserPwdDO!=null) && (accMgrConfirmUserPwdDO.containsTable("CsvHeader"))) {
					Row accMgrConfirmUserPwdRow = accMgrConfirmUserPwdDO.getRow("CsvHeader");
					if(accMgrConfirmUserPwdRow!=null) {
						accMgrConfirmUserPwd = (String)accMgrConfirmUserPwdRow.get("CSVCOLUMN");
					}
					if(accMgrConfirmUserPwd!=null) {
                        cmf.setAccMgrConfirmUserPwd(accMgrConfirmUserPwd);
                    }
				}
				// Contact blocks start here; Contact_Name fills firstName, the field mapCsvFields
				// stores under that key.
				DataObject conNameDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conFirstNameForScp);
				String conName = null;
				if((conNameDO!=null) && (conNameDO.containsTable("CsvHeader"))) {
					Row conNameRow = conNameDO.getRow("CsvHeader");
					if(conNameRow!=null) {
						conName = (String)conNameRow.get("CSVCOLUMN");
					}
					if(conName!=null) {
                        cmf.setFirstName(conName);
                    }
				}
				DataObject conLastNameDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conLastNameForScp);
				String conLastName = null;
				if((conLastNameDO!=null) && (conLastNameDO.containsTable("CsvHeader"))) {
					Row conLastNameRow = conLastNameDO.getRow("CsvHeader");
					if(conLastNameRow!=null) {
						conLastName = (String)conLastNameRow.get("CSVCOLUMN");
					}
					if(conLastName!=null) {
                        cmf.setLastName(conLastName);
                    }
				}
				// Contact phone, email and description use the cphone, cemailId and cdesc fields,
				// which are separate from the account fields with similar names.
				DataObject conPhoneDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conPhoneForScp);
				String conPhone = null;
				if((conPhoneDO!=null) && (conPhoneDO.containsTable("CsvHeader"))) {
					Row conPhoneRow = conPhoneDO.getRow("CsvHeader");
					if(conPhoneRow!=null) {
						conPhone = (String)conPhoneRow.get("CSVCOLUMN");
					}
					if(conPhone!=null) {
                        cmf.setCphone(conPhone);
                    }
				}
				DataObject conMobileDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conMobileForScp);
				String conMobile = null;
				if((conMobileDO!=null) && (conMobileDO.containsTable("CsvHeader"))) {
					Row conMobileRow = conMobileDO.getRow("CsvHeader");
					if(conMobileRow!=null) {
						conMobile = (String)conMobileRow.get("CSVCOLUMN");
					}
					if(conMobile!=null) {
                        cmf.setMobile(conMobile);
                    }
				}
				DataObject conJobTitleDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conJobTitleForScp);
				String conJobTitle = null;
				if((conJobTitleDO!=null) && (conJobTitleDO.containsTable("CsvHeader"))) {
					Row conJobTitleRow = conJobTitleDO.getRow("CsvHeader");
					if(conJobTitleRow!=null) {
						conJobTitle = (String)conJobTitleRow.get("CSVCOLUMN");
					}
					if(conJobTitle!=null) {
                        cmf.setJobTitle(conJobTitle);
                    }
				}
				DataObject conLoginNameDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUserNameForScp);
				String conLoginName = null;
				if((conLoginNameDO!=null) && (conLoginNameDO.containsTable("CsvHeader"))) {
					Row conLoginNameRow = conLoginNameDO.getRow("CsvHeader");
					if(conLoginNameRow!=null) {
						conLoginName = (String)conLoginNameRow.get("CSVCOLUMN");
					}
					if(conLoginName!=null) {
                        cmf.setUserName(conLoginName);
                    }
				}
				// The password key restores a column name into the password field, the same field
				// mapCsvFields reads for Contact_Password.
				DataObject conPasswordDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conPasswordForScp);
				String conPassword = null;
				if((conPasswordDO!=null) && (conPasswordDO.containsTable("CsvHeader"))) {
					Row conPasswordRow = conPasswordDO.getRow("CsvHeader");
					if(conPasswordRow!=null) {
						conPassword = (String)conPasswordRow.get("CSVCOLUMN");
					}
					if(conPassword!=null) {
                        cmf.setPassword(conPassword);
                    }
				}
				DataObject conDescriptionDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conDescForScp);
				String conDescription = null;
				if((conDescriptionDO!=null) && (conDescriptionDO.containsTable("CsvHeader"))) {
					Row conDescriptionRow = conDescriptionDO.getRow("CsvHeader");
					if(conDescriptionRow!=null) {
						conDescription = (String)conDescriptionRow.get("CSVCOLUMN");
					}
					if(conDescription!=null) {
                        cmf.setCdesc(conDescription);
                    }
				}
				DataObject conEmailDO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conEmailForScp);
				String conEmail = null;
				if((conEmailDO!=null) && (conEmailDO.containsTable("CsvHeader"))) {
					Row conEmailRow = conEmailDO.getRow("CsvHeader");
					if(conEmailRow!=null) {
						conEmail = (String)conEmailRow.get("CSVCOLUMN");
					}
					if(conEmail!=null) {
                        cmf.setCemailId(conEmail);
                    }
				}
				// Account text UDFs: the trailing number of the key and of the setter agree in
				// every block, from 1 to 12.
				DataObject accUdfChar1DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar1ForScp);
				String accUdfChar1 = null;
				if((accUdfChar1DO!=null) && (accUdfChar1DO.containsTable("CsvHeader"))) {
					Row accUdfChar1Row = accUdfChar1DO.getRow("CsvHeader");
					if(accUdfChar1Row!=null) {
						accUdfChar1 = (String)accUdfChar1Row.get("CSVCOLUMN");
					}
					if(accUdfChar1!=null) {
                        cmf.setUdf_char1(accUdfChar1);
                    }
				}
				DataObject accUdfChar2DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar2ForScp);
				String accUdfChar2 = null;
				if((accUdfChar2DO!=null) && (accUdfChar2DO.containsTable("CsvHeader"))) {
					Row accRow = accUdfChar2DO.getRow("CsvHeader");
					if(accRow!=null) {
						accUdfChar2 = (String)accRow.get("CSVCOLUMN");
					}
					if(accUdfChar2!=null) {
                        cmf.setUdf_char2(accUdfChar2);
                    }
				}
				DataObject accUdfChar3DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar3ForScp);
				String accUdfChar3 = null;
				if((accUdfChar3DO!=null) && (accUdfChar3DO.containsTable("CsvHeader"))) {
					Row accUdfChar3Row = accUdfChar3DO.getRow("CsvHeader");
					if(accUdfChar3Row!=null) {
						accUdfChar3 = (String)accUdfChar3Row.get("CSVCOLUMN");
					}
					if(accUdfChar3!=null) {
                        cmf.setUdf_char3(accUdfChar3);
                    }
				}
				DataObject accUdfChar4DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar4ForScp);
				String accUdfChar4 = null;
				if((accUdfChar4DO!=null) && (accUdfChar4DO.containsTable("CsvHeader"))) {
					Row accUdfChar4Row = accUdfChar4DO.getRow("CsvHeader");
					if(accUdfChar4Row!=null) {
						accUdfChar4 = (String)accUdfChar4Row.get("CSVCOLUMN");
					}
					if(accUdfChar4!=null) {
                        cmf.setUdf_char4(accUdfChar4);
                    }
				}
				DataObject accUdfChar5DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar5ForScp);
				String accUdfChar5 = null;
				if((accUdfChar5DO!=null) && (accUdfChar5DO.containsTable("CsvHeader"))) {
					Row accUdfChar5Row = accUdfChar5DO.getRow("CsvHeader");
					if(accUdfChar5Row!=null) {
						accUdfChar5 = (String)accUdfChar5Row.get("CSVCOLUMN");
					}
					if(accUdfChar5!=null) {
                        cmf.setUdf_char5(accUdfChar5);
                    }
				}
				DataObject accUdfChar6DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar6ForScp);
				String accUdfChar6 = null;
				if((accUdfChar6DO!=null) && (accUdfChar6DO.containsTable("CsvHeader"))) {
					Row accUdfChar6Row = accUdfChar6DO.getRow("CsvHeader");
					if(accUdfChar6Row!=null) {
						accUdfChar6 = (String)accUdfChar6Row.get("CSVCOLUMN");
					}
					if(accUdfChar6!=null) {
                        cmf.setUdf_char6(accUdfChar6);
                    }
				}
				DataObject accUdfChar7DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar7ForScp);
				String accUdfChar7 = null;
				if((accUdfChar7DO!=null) && (accUdfChar7DO.containsTable("CsvHeader"))) {
					Row accUdfChar7Row = accUdfChar7DO.getRow("CsvHeader");
					if(accUdfChar7Row!=null) {
						accUdfChar7 = (String)accUdfChar7Row.get("CSVCOLUMN");
					}
					if(accUdfChar7!=null) {
                        cmf.setUdf_char7(accUdfChar7);
                    }
				}
				DataObject accUdfChar8DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar8ForScp);
				String accUdfChar8 = null;
				if((accUdfChar8DO!=null) && (accUdfChar8DO.containsTable("CsvHeader"))) {
					Row accUdfChar8Row = accUdfChar8DO.getRow("CsvHeader");
					if(accUdfChar8Row!=null) {
						accUdfChar8 = (String)accUdfChar8Row.get("CSVCOLUMN");
					}
					if(accUdfChar8!=null) {
                        cmf.setUdf_char8(accUdfChar8);
                    }
				}
				DataObject accUdfChar9DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar9ForScp);
				String accUdfChar9 = null;
				if((accUdfChar9DO!=null) && (accUdfChar9DO.containsTable("CsvHeader"))) {
					Row accUdfChar9Row = accUdfChar9DO.getRow("CsvHeader");
					if(accUdfChar9Row!=null) {
						accUdfChar9 = (String)accUdfChar9Row.get("CSVCOLUMN");
					}
					if(accUdfChar9!=null) {
                        cmf.setUdf_char9(accUdfChar9);
                    }
				}
				DataObject accUdfChar10DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar10ForScp);
				String accUdfChar10 = null;
				if((accUdfChar10DO!=null) && (accUdfChar10DO.containsTable("CsvHeader"))) {
					Row accUdfCharRow = accUdfChar10DO.getRow("CsvHeader");
					if(accUdfCharRow!=null) {
						accUdfChar10 = (String)accUdfCharRow.get("CSVCOLUMN");
					}
					if(accUdfChar10!=null) {
                        cmf.setUdf_char10(accUdfChar10);
                    }
				}
				DataObject accUdfChar11DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar11ForScp);
				String accUdfChar11 = null;
				if((accUdfChar11DO!=null) && (accUdfChar11DO.containsTable("CsvHeader"))) {
					Row accUdfChar11Row = accUdfChar11DO.getRow("CsvHeader");
					if(accUdfChar11Row!=null) {
						accUdfChar11 = (String)accUdfChar11Row.get("CSVCOLUMN");
					}
					if(accUdfChar11!=null) {
                        cmf.setUdf_char11(accUdfChar11);
                    }
				}
				DataObject accUdfChar12DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfChar12ForScp);
				String accUdfChar12 = null;
				if((accUdfChar12DO!=null) && (accUdfChar12DO.containsTable("CsvHeader"))) {
					Row accUdfChar12Row = accUdfChar12DO.getRow("CsvHeader");
					if(accUdfChar12Row!=null) {
						accUdfChar12 = (String)accUdfChar12Row.get("CSVCOLUMN");
					}
					if(accUdfChar12!=null) {
                        cmf.setUdf_char12(accUdfChar12);
                    }
				}
				// Account numeric UDF slots 1 to 4 follow the same pattern with setUdf_longN.
				DataObject accUdfLong1DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfLong1ForScp);
				String accUdfLong1 = null;
				if((accUdfLong1DO!=null) && (accUdfLong1DO.containsTable("CsvHeader"))) {
					Row accUdfLong1Row = accUdfLong1DO.getRow("CsvHeader");
					if(accUdfLong1Row!=null) {
						accUdfLong1 = (String)accUdfLong1Row.get("CSVCOLUMN");
					}
					if(accUdfLong1!=null) {
                        cmf.setUdf_long1(accUdfLong1);
                    }
				}
				DataObject accUdfLong2DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfLong2ForScp);
				String accUdfLong2 = null;
				if((accUdfLong2DO!=null) && (accUdfLong2DO.containsTable("CsvHeader"))) {
					Row accUdfLong2Row = accUdfLong2DO.getRow("CsvHeader");
					if(accUdfLong2Row!=null) {
						accUdfLong2 = (String)accUdfLong2Row.get("CSVCOLUMN");
					}
					if(accUdfLong2!=null) {
                        cmf.setUdf_long2(accUdfLong2);
                    }
				}
				DataObject accUdfLong3DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfLong3ForScp);
				String accUdfLong3 = null;
				if((accUdfLong3DO!=null) && (accUdfLong3DO.containsTable("CsvHeader"))) {
					Row accUdfLong3Row = accUdfLong3DO.getRow("CsvHeader");
					if(accUdfLong3Row!=null) {
						accUdfLong3 = (String)accUdfLong3Row.get("CSVCOLUMN");
					}
					if(accUdfLong3!=null) {
                        cmf.setUdf_long3(accUdfLong3);
                    }
				}
				DataObject accUdfLong4DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,accUdfLong4ForScp);
				String accUdfLong4 = null;
				if((accUdfLong4DO!=null) && (accUdfLong4DO.containsTable("CsvHeader"))) {
					Row accUdfLong4Row = accUdfLong4DO.getRow("CsvHeader");
					if(accUdfLong4Row!=null) {
						accUdfLong4 = (String)accUdfLong4Row.get("CSVCOLUMN");
					}
					if(accUdfLong4!=null) {
                        cmf.setUdf_long4(accUdfLong4);
                    }
				}
				// Date columns: only the column name returns to udf_dateN; the parse pattern lives
				// in CsvMap.CSV_DATEFORMAT and is handled after these blocks.
				DataObject accUdfdatefmt1DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, accUdfDatefmt1ForScp);
				String accUdfdatefmt1 = null;
				if((accUdfdatefmt1DO!=null) && (accUdfdatefmt1DO.containsTable("CsvHeader"))){
					Row accUdfdate1Row = accUdfdatefmt1DO.getRow("CsvHeader");
					if(accUdfdate1Row!=null){
						accUdfdatefmt1 = (String)accUdfdate1Row.get("CSVCOLUMN");
					}
					if(accUdfdatefmt1!=null){
						cmf.setUdf_date1(accUdfdatefmt1);
					}
				}
				DataObject accUdfdatefmt2DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, accUdfDatefmt2ForScp);
				String accUdfdatefmt2 = null;
				if((accUdfdatefmt2DO!=null) && (accUdfdatefmt2DO.containsTable("CsvHeader"))){
					Row accUdfdate2Row = accUdfdatefmt2DO.getRow("CsvHeader");
					if(accUdfdate2Row!=null){
						accUdfdatefmt2 = (String)accUdfdate2Row.get("CSVCOLUMN");
					}
					if(accUdfdatefmt2!=null){
						cmf.setUdf_date2(accUdfdatefmt2);
					}
				}
				DataObject accUdfdatefmt3DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, accUdfDatefmt3ForScp);
				String accUdfdatefmt3 = null;
				if((accUdfdatefmt3DO!=null) && (accUdfdatefmt3DO.containsTable("CsvHeader"))){
					Row accUdfdate3Row = accUdfdatefmt3DO.getRow("CsvHeader");
					if(accUdfdate3Row!=null){
						accUdfdatefmt3 = (String)accUdfdate3Row.get("CSVCOLUMN");
					}
					if(accUdfdatefmt3!=null){
						cmf.setUdf_date3(accUdfdatefmt3);
					}
				}
				DataObject accUdfdatefmt4DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, accUdfDatefmt4ForScp);
				String accUdfdatefmt4 = null;
				if((accUdfdatefmt4DO!=null) && (accUdfdatefmt4DO.containsTable("CsvHeader"))){
					Row accUdfdate4Row = accUdfdatefmt4DO.getRow("CsvHeader");
					if(accUdfdate4Row!=null){
						accUdfdatefmt4 = (String)accUdfdate4Row.get("CSVCOLUMN");
					}
					if(accUdfdatefmt4!=null){
						cmf.setUdf_date4(accUdfdatefmt4);
					}
				}
				// Contact date columns use the cudf_dateN setters, slots 1 to 4.
				DataObject cUdfdatefmt1DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, conUdfDatefmt1ForScp);
				String cUdfdatefmt1 = null;
				if((cUdfdatefmt1DO!=null) && (cUdfdatefmt1DO.containsTable("CsvHeader"))){
					Row cUdfdatefmt1Row = cUdfdatefmt1DO.getRow("CsvHeader");
					if(cUdfdatefmt1Row!=null){
						cUdfdatefmt1 = (String)cUdfdatefmt1Row.get("CSVCOLUMN");
					}
					if(cUdfdatefmt1!=null){
						cmf.setCudf_date1(cUdfdatefmt1);
					}
				}
				DataObject cUdfdatefmt2DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, conUdfDatefmt2ForScp);
				String cUdfdatefmt2 = null;
				if((cUdfdatefmt2DO!=null) && (cUdfdatefmt2DO.containsTable("CsvHeader"))){
					Row cUdfdatefmt2Row = cUdfdatefmt2DO.getRow("CsvHeader");
					if(cUdfdatefmt2Row!=null){
						cUdfdatefmt2 = (String)cUdfdatefmt2Row.get("CSVCOLUMN");
					}
					if(cUdfdatefmt2!=null){
						cmf.setCudf_date2(cUdfdatefmt2);
					}
				}
				DataObject cUdfdatefmt3DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, conUdfDatefmt3ForScp);
				String cUdfdatefmt3 = null;
				if((cUdfdatefmt3DO!=null) && (cUdfdatefmt3DO.containsTable("CsvHeader"))){
					Row cUdfdatefmt3Row = cUdfdatefmt3DO.getRow("CsvHeader");
					if(cUdfdatefmt3Row!=null){
						cUdfdatefmt3 = (String)cUdfdatefmt3Row.get("CSVCOLUMN");
					}
					if(cUdfdatefmt3!=null){
						cmf.setCudf_date3(cUdfdatefmt3);
					}
				}
				DataObject cUdfdatefmt4DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID, conUdfDatefmt4ForScp);
				String cUdfdatefmt4 = null;
				if((cUdfdatefmt4DO!=null) && (cUdfdatefmt4DO.containsTable("CsvHeader"))){
					Row cUdfdatefmt4Row = cUdfdatefmt4DO.getRow("CsvHeader");
					if(cUdfdatefmt4Row!=null){
						cUdfdatefmt4 = (String)cUdfdatefmt4Row.get("CSVCOLUMN");
					}
					if(cUdfdatefmt4!=null){
						cmf.setCudf_date4(cUdfdatefmt4);
					}
				}
				// The lookup filters CsvMap on CSV_DATEFORMAT equal to the form's own value and
				// returns that same column, so a non-null result is the same text. The form field
				// is rewritten only when that format exists in some CsvMap row.
				String accudfdfmt1 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), udf_date1_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(accudfdfmt1 != null){
					cmf.setUdf_date1_fmt(accudfdfmt1);
					accudfdfmt1 = cmf.getUdf_date1_fmt();
				}
				String accudfdfmt2 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), udf_date2_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(accudfdfmt2 != null){
					cmf.setUdf_date2_fmt(accudfdfmt2);
					accudfdfmt2 = cmf.getUdf_date2_fmt();
				}
				// Slots 3 and 4 and the contact formats below use the same CSV_DATEFORMAT check as
				// slots 1 and 2.
				String accudfdfmt3 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), udf_date3_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(accudfdfmt3 != null){
					cmf.setUdf_date3_fmt(accudfdfmt3);
				}
				String accudfdfmt4 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), udf_date4_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(accudfdfmt4 != null){
					cmf.setUdf_date4_fmt(accudfdfmt4);
				}
				String conudfdfmt1 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), cudf_date1_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(conudfdfmt1 != null){
					cmf.setCudf_date1_fmt(conudfdfmt1);
				}
				String conudfdfmt2 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), cudf_date2_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(conudfdfmt2 != null){
					cmf.setCudf_date2_fmt(conudfdfmt2);
				}
				String conudfdfmt3 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), cudf_date3_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(conudfdfmt3 != null){
					cmf.setCudf_date3_fmt(conudfdfmt3);
				}
				String conudfdfmt4 = (String) DBUtilities.getInstance().getResultObject("CsvMap",new Criteria(new Column("CsvMap","CSV_DATEFORMAT"), cudf_date4_fmt,QueryConstants.EQUAL),"CSV_DATEFORMAT");
				if(conudfdfmt4 != null){
					cmf.setCudf_date4_fmt(conudfdfmt4);
				}
				// Contact text UDFs map key number N to setCudf_charN, for N from 1 to 12.
				DataObject cUdfChar1DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar1ForScp);
				String cUdfChar1 = null;
				if((cUdfChar1DO!=null) && (cUdfChar1DO.containsTable("CsvHeader"))) {
					Row cUdfChar1Row = cUdfChar1DO.getRow("CsvHeader");
					if(cUdfChar1Row!=null) {
						cUdfChar1 = (String)cUdfChar1Row.get("CSVCOLUMN");
					}
					if(cUdfChar1!=null) {
                        cmf.setCudf_char1(cUdfChar1);
                    }
				}
				DataObject cUdfChar2DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar2ForScp);
				String cUdfChar2 = null;
				if((cUdfChar2DO!=null) && (cUdfChar2DO.containsTable("CsvHeader"))) {
					Row cUdfChar2Row = cUdfChar2DO.getRow("CsvHeader");
					if(cUdfChar2Row!=null) {
						cUdfChar2 = (String)cUdfChar2Row.get("CSVCOLUMN");
					}
					if(cUdfChar2!=null) {
                        cmf.setCudf_char2(cUdfChar2);
                    }
				}
				DataObject cUdfChar3DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar3ForScp);
				String cUdfChar3 = null;
				if((cUdfChar3DO!=null) && (cUdfChar3DO.containsTable("CsvHeader"))) {
					Row cUdfChar3Row = cUdfChar3DO.getRow("CsvHeader");
					if(cUdfChar3Row!=null) {
						cUdfChar3 = (String)cUdfChar3Row.get("CSVCOLUMN");
					}
					if(cUdfChar3!=null) {
                        cmf.setCudf_char3(cUdfChar3);
                    }
				}
				DataObject cUdfChar4DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar4ForScp);
				String cUdfChar4 = null;
				if((cUdfChar4DO!=null) && (cUdfChar4DO.containsTable("CsvHeader"))) {
					Row cUdfChar4Row = cUdfChar4DO.getRow("CsvHeader");
					if(cUdfChar4Row!=null) {
						cUdfChar4 = (String)cUdfChar4Row.get("CSVCOLUMN");
					}
					if(cUdfChar4!=null) {
                        cmf.setCudf_char4(cUdfChar4);
                    }
				}
				DataObject cUdfChar5DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar5ForScp);
				String cUdfChar5 = null;
				if((cUdfChar5DO!=null) && (cUdfChar5DO.containsTable("CsvHeader"))) {
					Row cUdfChar5Row = cUdfChar5DO.getRow("CsvHeader");
					if(cUdfChar5Row!=null) {
						cUdfChar5 = (String)cUdfChar5Row.get("CSVCOLUMN");
					}
					if(cUdfChar5!=null) {
                        cmf.setCudf_char5(cUdfChar5);
                    }
				}
				DataObject cUdfChar6DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar6ForScp);
				String cUdfChar6 = null;
				if((cUdfChar6DO!=null) && (cUdfChar6DO.containsTable("CsvHeader"))) {
					Row cUdfChar6Row = cUdfChar6DO.getRow("CsvHeader");
					if(cUdfChar6Row!=null) {
						cUdfChar6 = (String)cUdfChar6Row.get("CSVCOLUMN");
					}
					if(cUdfChar6!=null) {
                        cmf.setCudf_char6(cUdfChar6);
                    }
				}
				DataObject cUdfChar7DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar7ForScp);
				String cUdfChar7 = null;
				if((cUdfChar7DO!=null) && (cUdfChar7DO.containsTable("CsvHeader"))) {
					Row cUdfChar7Row = cUdfChar7DO.getRow("CsvHeader");
					if(cUdfChar7Row!=null) {
						cUdfChar7 = (String)cUdfChar7Row.get("CSVCOLUMN");
					}
					if(cUdfChar7!=null) {
                        cmf.setCudf_char7(cUdfChar7);
                    }
				}
				DataObject cUdfChar8DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar8ForScp);
				String cUdfChar8 = null;
				if((cUdfChar8DO!=null) && (cUdfChar8DO.containsTable("CsvHeader"))) {
					Row cUdfChar8Row = cUdfChar8DO.getRow("CsvHeader");
					if(cUdfChar8Row!=null) {
						cUdfChar8 = (String)cUdfChar8Row.get("CSVCOLUMN");
					}
					if(cUdfChar8!=null) {
                        cmf.setCudf_char8(cUdfChar8);
                    }
				}
				DataObject cUdfChar9DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar9ForScp);
				String cUdfChar9 = null;
				if((cUdfChar9DO!=null) && (cUdfChar9DO.containsTable("CsvHeader"))) {
					Row cUdfChar9Row = cUdfChar9DO.getRow("CsvHeader");
					if(cUdfChar9Row!=null) {
						cUdfChar9 = (String)cUdfChar9Row.get("CSVCOLUMN");
					}
					if(cUdfChar9!=null) {
                        cmf.setCudf_char9(cUdfChar9);
                    }
				}
				DataObject cUdfChar10DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar10ForScp);
				String cUdfChar10 = null;
				if((cUdfChar10DO!=null) && (cUdfChar10DO.containsTable("CsvHeader"))) {
					Row cUdfChar10Row = cUdfChar10DO.getRow("CsvHeader");
					if(cUdfChar10Row!=null) {
						cUdfChar10 = (String)cUdfChar10Row.get("CSVCOLUMN");
					}
					if(cUdfChar10!=null) {
                        cmf.setCudf_char10(cUdfChar10);
                    }
				}
				DataObject cUdfChar11DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar11ForScp);
				String cUdfChar11 = null;
				if((cUdfChar11DO!=null) && (cUdfChar11DO.containsTable("CsvHeader"))) {
					Row cUdfChar11Row = cUdfChar11DO.getRow("CsvHeader");
					if(cUdfChar11Row!=null) {
						cUdfChar11 = (String)cUdfChar11Row.get("CSVCOLUMN");
					}
					if(cUdfChar11!=null) {
                        cmf.setCudf_char11(cUdfChar11);
                    }
				}
				DataObject cUdfChar12DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfChar12ForScp);
				String cUdfChar12 = null;
				if((cUdfChar12DO!=null) && (cUdfChar12DO.containsTable("CsvHeader"))) {
					Row cUdfChar12Row = cUdfChar12DO.getRow("CsvHeader");
					if(cUdfChar12Row!=null) {
						cUdfChar12 = (String)cUdfChar12Row.get("CSVCOLUMN");
					}
					if(cUdfChar12!=null) {
                        cmf.setCudf_char12(cUdfChar12);
                    }
				}
				// Contact numeric UDFs, slots 1 to 4.
				DataObject cUdflong1DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfLong1ForScp);
				String cUdflong1 = null;
				if((cUdflong1DO!=null) && (cUdflong1DO.containsTable("CsvHeader"))) {
					Row cUdflong1Row = cUdflong1DO.getRow("CsvHeader");
					if(cUdflong1Row!=null) {
						cUdflong1 = (String)cUdflong1Row.get("CSVCOLUMN");
					}
					if(cUdflong1!=null) {
                        cmf.setCudf_long1(cUdflong1);
                    }
				}
				DataObject cUdflong2DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfLong2ForScp);
				String cUdflong2 = null;
				if((cUdflong2DO!=null) && (cUdflong2DO.containsTable("CsvHeader"))) {
					Row cUdflong2Row = cUdflong2DO.getRow("CsvHeader");
					if(cUdflong2Row!=null) {
						cUdflong2 = (String)cUdflong2Row.get("CSVCOLUMN");
					}
					if(cUdflong2!=null) {
                        cmf.setCudf_long2(cUdflong2);
                    }
				}
				DataObject cUdflong3DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfLong3ForScp);
				String cUdflong3 = null;
				if((cUdflong3DO!=null) && (cUdflong3DO.containsTable("CsvHeader"))) {
					Row cUdflong3Row = cUdflong3DO.getRow("CsvHeader");
					if(cUdflong3Row!=null) {
						cUdflong3 = (String)cUdflong3Row.get("CSVCOLUMN");
					}
					if(cUdflong3!=null) {
                        cmf.setCudf_long3(cUdflong3);
                    }
				}
				DataObject cUdflong4DO = CsvMapUtil.getInstance().getHeaderPosition(scheduleCsvID,conUdfLong4ForScp);
				String cUdflong4 = null;
				if((cUdflong4DO!=null) && (cUdflong4DO.containsTable("CsvHeader"))) {
					Row cUdflong4Row = cUdflong4DO.getRow("CsvHeader");
					if(cUdflong4Row!=null) {
						cUdflong4 = (String)cUdflong4Row.get("CSVCOLUMN");
					}
					if(cUdflong4!=null) {
                        cmf.setCudf_long4(cUdflong4);
                    }
				}
				// The schedule is found by its department name. Its Periodic row fills hour,
				// minute, interval and start date on the form.
				Long scheduleID = getScheduleID(depID);
				// Hour, minute and oncedate are written in the forms saveScheduleDetails parses,
				// so submitting the edited form as an update reuses them unchanged.
				getPeriodicDetails(cmf,scheduleID,request);
				// Restores checknotify from the ISNOTIFICATIONENABLED column of the schedule row.
				setNotifyStatusInfo(request,cmf,scheduleCsvID);
				// Refills the selected recipients, so an update rewrites the same list unless the
				// user changes it.
				setNotifyListInformation(cmf,scheduleCsvID);
				setScheduleGlobalInfo(request,depID);
				// Null when no Schedule row with the department's name exists.
				request.setAttribute("scheduleID",scheduleID);
				}
				catch(Exception e){
					// A failure part-way leaves the form filled up to that point, and the branch
					// still renders the list.
					e.printStackTrace();
		           }
			try {

                // In its own try so the list loads even when filling the form failed.
                setForCsv(request,scheduleCsvID);
			}catch (Exception e) {
                logger.log(Level.SEVERE," Exception while setting values for the csv list page in the method setForCsv."+e);
            }	
            return mapping.findForward("CsvTypeList");			
        }
		// Rebuilds headers, mappings and notifications for the department's schedule. Headers are
		// taken from those the last edit request kept in the session, or else from the stored ones.
		if(saveStr.equals(update)){
			// Same failure-first pattern as save: the text and typeInfo switch to success only at
			// the end of the try.
			String errLogMsg = "Error while updating schedule CSV import";
			int typeInfo = 1;
			String cause = "Not Defined";
			request.setAttribute("divclose","true");
			// Declared outside the try so the list setup below can use it; it stays null if a step
			// throws before it is read.
			Long scheduleCsvIDEdit = null;
			try{
				csvFilesList = getCsvFilesList(csvDir);
				logger.log(Level.INFO,"csvFilesList in UPdate:"+csvFilesList);
				String status = cmf.getSchedulestatus();
				logger.log(Level.INFO,"status:"+status);
				// Same enable rule as save: only an enabled schedule has its old Schedule rows
				// removed before rescheduling.
				if(status !=null && status.trim().equals("true")) {
					deleteExistingCalendarSchedules(depID);
				}
				if(saveScheduleDetails("CsvSchedule"+depID,cmf,request,depID,csvFilesList)){
					setScheduleGlobalInfo(request,depID);
				}
				Criteria scheduleInfoID = new Criteria(new Column("ScheduleCsvInfo","DEPARTMENTID"), depID, QueryConstants.EQUAL);
				if(scheduleInfoID!=null){
					// Re-read after scheduling, as in save; the headers, mappings and recipients
					// below attach to this value.
					scheduleCsvIDEdit=(Long)DBUtilities.getInstance().getResultObject("ScheduleCsvInfo",scheduleInfoID,"SCHEDULECSVINFOID");
				}
				logger.log(Level.INFO,"scheduleCsvIDEdit:"+scheduleCsvIDEdit);
				// The session may hold untrimmed headers from the file. addCsvHeader trims them
				// before storing.
				Vector sessionHeader = (Vector)request.getSession().getAttribute("csvEditHeader");
				if(sessionHeader!=null){
					// Old header rows are removed before the new ones are written. addCsvHeader
					// also clears the rows of the ID it is given.
					deleteCsvHeader(scheduleCsvID);
					addCsvHeader(sessionHeader,scheduleCsvIDEdit);
				}
				else{
					// Read before the delete that follows, since afterwards the stored rows would
					// be gone and the list would come back empty.
					Vector storedHeader = getCsvHeader(scheduleCsvID);
					deleteCsvHeader(scheduleCsvID);
					// Rewriting the stored list renumbers HEADER_POSITION by the order of this
					// vector, which follows the read order of getCsvHeader.
					addCsvHeader(storedHeader,scheduleCsvIDEdit);
				}
				// mapCsvFields only adds CsvMap rows; it removes none.
				mapCsvFields(cmf,scheduleCsvIDEdit);
				sendNotificationForCsv(cmf,scheduleCsvIDEdit);
				errLogMsg = "CSV import schedule updated successfully";
				typeInfo = 2;
			}catch (Exception e) {
				// Unlike save, cause is not set here, so a failed update is logged with cause "Not
				// Defined".
				e.printStackTrace();
			}
			// EDITOPERATION is set whether or not the update succeeded.
			request.setAttribute("EDITOPERATION", "true");
			// Clears update on the form so a reused form object does not match the update branch
			// again.
			setFormValuesNull(cmf);
			try {
				// Uses the re-read ID, which is null when the update failed before that read.
				setForCsv(request,scheduleCsvIDEdit);
			}catch (Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the csv list page in the method setForCsv."+e);
			}		        
			sdUtil.populateSystemLog("Admin", "Schedule CSV Import", errLogMsg, cause, typeInfo,2);
			return mapping.findForward("CsvTypeList");
		}
		// Removes the department's Schedule rows by name first, then its ScheduleCsvInfo row.
		if("delete".equals(action)){
			String errLogMsg = "Error while deleting CSV import schedule";
			int typeInfo = 1;
			String cause = "Not Defined";
			try{
				logger.log(Level.INFO,"delete schedue");
				// Both deletes happen in this one call; a throw from either goes into cause and
				// keeps the failure text.
				deleteSchedules(depID,scheduleCsvID);	
				errLogMsg = "CSV import schedule deleted successfully";
				typeInfo = 2;
			}catch(Exception e){
				e.printStackTrace();
				cause = e.toString();
			}
			try{
				setForCsv(request,depID);
			}
			catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the csv list page in the method setForCsv."+e);
            }
			// Refreshed after the delete, so NEXTSCHEDULETIME shows "-" once the department's
			// Schedule rows are gone.
			setScheduleGlobalInfo(request,depID);
			sdUtil.populateSystemLog("Admin", "Schedule CSV Import", errLogMsg, cause, typeInfo,3);

		}
		// Requests matching no branch, such as an unknown action with neither button value
		// matching, end here with only the shared attributes set.
		return mapping.findForward("CsvTypeList");
	}

	/**
	 * Writes one CsvMap row for each form field that names a CSV column. A field holding "-1"
	 * means not mapped, and a null field is skipped the same way. CSVMAPID holds the CSVHEADERID
	 * of the header with that name for this schedule. SCP_COLUMN holds the matching key from the
	 * fields at the top of the class. Example: the customer name field set to "Company" finds this
	 * schedule's CsvHeader row "Company", say ID 5, and adds CsvMap(5, "Account_Name").
	 */
	public com.adventnet.persistence.DataObject mapCsvFields(CsvMapForm cmf,Long scheduleCsvID)throws Exception{
		// Every CsvMap row below goes into dObj and reaches the database through the single add at
		// the end.
		PersistenceRemote persistence = ResourcesUtil.getInstance().getPersistenceRemote();
		DataObject dObj = persistence.constructDataObject();
		// Each getter returns the CSV column name picked for that field, or "-1" when none was
		// picked.
		String custName = cmf.getCustName();
		System.out.println("custName in map:"+custName);
		String custAddress = cmf.getAddress();
		String custCity = cmf.getCity();
		String custState = cmf.getState();
		String custCountry = cmf.getCountry();
		String custZipCode = cmf.getZipCode();
		String custEmail = cmf.getEmailId();
		String custPhone = cmf.getPhone();
		String custFax = cmf.getFax();
		String custUrl = cmf.getUrl();
		String custDesc = cmf.getDesc();
		String contactFirstName = cmf.getFirstName();
		String contactLastName = cmf.getLastName();
		String contactJobTitle = cmf.getJobTitle();
		String contactEmail = cmf.getCemailId();
		String contactPhone = cmf.getCphone();
		String contactMobile = cmf.getMobile();
		String contactUserName = cmf.getUserName();
		String contactPassword = cmf.getPassword();
		String contactDesc = cmf.getCdesc();
		String accMgrName = cmf.getAccountmanager();
		String accMgrEmail = cmf.getAccMgrEmail();
		String accMgrMobile = cmf.getAccMgrMobile();
		String accMgrPhone = cmf.getAccMgrPhone();
		String accMgrUserName = cmf.getAccMgrUserName();
		String accMgrUserPwd = cmf.getAccMgrUserPwd();
		String accMgrConfirmUserPwd = cmf.getAccMgrConfirmUserPwd();
		// The *_fmt getters carry the date pattern of each date slot; the plain udf_dateN getters
		// carry the column name.
		String accUdfDatefmt1 = cmf.getUdf_date1_fmt();
		String accUdfDatefmt2 = cmf.getUdf_date2_fmt();
		String accUdfDatefmt3 = cmf.getUdf_date3_fmt();
		String accUdfDatefmt4 = cmf.getUdf_date4_fmt();
		String accUdfDate1 = cmf.getUdf_date1();
		String accUdfDate2 = cmf.getUdf_date2();
		String accUdfDate3 = cmf.getUdf_date3();
		String accUdfDate4 = cmf.getUdf_date4();
		String accUdfChar1 = cmf.getUdf_char1();
		String accUdfChar2 = cmf.getUdf_char2();
		String accUdfChar3 = cmf.getUdf_char3();
		String accUdfChar4 = cmf.getUdf_char4();
		String accUdfChar5 = cmf.getUdf_char5();
		String accUdfChar6 = cmf.getUdf_char6();
		String accUdfChar7 = cmf.getUdf_char7();
		String accUdfChar8 = cmf.getUdf_char8();
		String accUdfChar9 = cmf.getUdf_char9();
		String accUdfChar10 = cmf.getUdf_char10();
		String accUdfChar11 = cmf.getUdf_char11();
		String accUdfChar12 = cmf.getUdf_char12();
		String accUdfLong1 = cmf.getUdf_long1();
		String accUdfLong2 = cmf.getUdf_long2();
		String accUdfLong3 = cmf.getUdf_long3();
		String accUdfLong4 = cmf.getUdf_long4();
		String contactUdfDatefmt1 = cmf.getCudf_date1_fmt();
		String contactUdfDatefmt2 = cmf.getCudf_date2_fmt();
		String contactUdfDatefmt3 = cmf.getCudf_date3_fmt();
		String contactUdfDatefmt4 = cmf.getCudf_date4_fmt();
		String contactUdfDate1 = cmf.getCudf_date1();
		String contactUdfDate2 = cmf.getCudf_date2();
		String contactUdfDate3 = cmf.getCudf_date3();
		String contactUdfDate4 = cmf.getCudf_date4();
		String contactUdfChar1 = cmf.getCudf_char1();
		String contactUdfChar2 = cmf.getCudf_char2();
		String contactUdfChar3 = cmf.getCudf_char3();
		String contactUdfChar4 = cmf.getCudf_char4();
		String contactUdfChar5 = cmf.getCudf_char5();
		String contactUdfChar6 = cmf.getCudf_char6();
		String contactUdfChar7 = cmf.getCudf_char7();
		String contactUdfChar8 = cmf.getCudf_char8();
		String contactUdfChar9 = cmf.getCudf_char9();
		String contactUdfChar10 = cmf.getCudf_char10();
		String contactUdfChar11 = cmf.getCudf_char11();
		String contactUdfChar12 = cmf.getCudf_char12();
		String contactUdfLong1 = cmf.getCudf_long1();
		String contactUdfLong2 = cmf.getCudf_long2();
		String contactUdfLong3 = cmf.getCudf_long3();
		String contactUdfLong4 = cmf.getCudf_long4();
		// This empty DataObject is the return value unless the add below completes.
		DataObject dObject=persistence.constructDataObject();
		Long csvHeaderID = null;
		// Every lookup below combines this schedule filter with one CSVCOLUMN match, so only this
		// schedule's headers are considered.
		Criteria criScheduleInfoID = new Criteria (new Column("CsvHeader","SCHEDULECSVINFOID"),scheduleCsvID,QueryConstants.EQUAL);
		try{
			// Two fields set to the same CSV column produce two CsvMap rows with the same
			// CSVMAPID.
			if((custName!=null) && (!custName.equals("-1"))){
				// The header lookup compares CSVCOLUMN for equality. The form value must equal the
				// trimmed header text stored by addCsvHeader, or the ID found is null.
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custName,QueryConstants.EQUAL)),"CSVHEADERID");
				logger.log(Level.INFO,"csvHeaderID in CCC:"+csvHeaderID);
				Row addCsvMap = new Row ("CsvMap");
				// CSVMAPID takes the header ID, so the mapping points at a CsvHeader row of this
				// schedule rather than holding the column text.
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accNameForScp);
				dObj.addRow(addCsvMap);
				logger.log(Level.INFO,"dObj:"+dObj);
			}
			// Remaining fields follow the same lookup-and-add pattern, each with its own key from
			// the fields at the top of the class.
			if((custPhone!=null) && (!custPhone.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custPhone,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row ("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accPhoneForScp);
				dObj.addRow(addCsvMap);
			}
			if((custFax!=null) && (!custFax.equals("-1"))){
				logger.log(Level.INFO,"custFax:");
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custFax,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row ("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accFaxForScp);
				dObj.addRow(addCsvMap);
			}
			if((custUrl!=null) && (!custUrl.equals("-1"))){
				logger.log(Level.INFO,"custUrl");
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custUrl,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accWebsiteForScp);
				dObj.addRow(addCsvMap);
			}
			if((custState!=null) && (!custState.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custState,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accStateForScp);
				dObj.addRow(addCsvMap);
			}
			if((custZipCode!=null) && (!custZipCode.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custZipCode,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accPostalcodeForScp);
				dObj.addRow(addCsvMap);
			}
			if((custAddress!=null) && (!custAddress.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custAddress,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accAddressForScp);
				dObj.addRow(addCsvMap);
			}
			if((custCity!=null) && (!custCity.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custCity,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accCityForScp);
				dObj.addRow(addCsvMap);
			}
			if((custCountry!=null) && (!custCountry.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custCountry,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accCountryForScp);
				dObj.addRow(addCsvMap);
			}
			// The description field is stored under Account_Desc.
			if((custDesc!=null) && (!custDesc.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custDesc,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accDescForScp);
				dObj.addRow(addCsvMap);
			}
			if((custEmail!=null) && (!custEmail.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),custEmail,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accEmailForScp);
				dObj.addRow(addCsvMap);
			}
			// Account-manager fields start here, keyed Account_Manager and AccMgr_*.
			if((accMgrName!=null) && (!accMgrName.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accMgrName,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accMgrForScp);
				dObj.addRow(addCsvMap);
			}
			if((accMgrEmail!=null) && (!accMgrEmail.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accMgrEmail,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accMgrEmailForScp);
				dObj.addRow(addCsvMap);
			} 
			if((accMgrMobile!=null) && (!accMgrMobile.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accMgrMobile,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accMgrMobileForScp);
				dObj.addRow(addCsvMap);
			}
			if((accMgrPhone!=null) && (!accMgrPhone.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accMgrPhone,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accMgrPhoneForScp);
				dObj.addRow(addCsvMap);
			}
			if((accMgrUserName!=null) && (!accMgrUserName.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accMgrUserName,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accMgrUserNameForScp);
				dObj.addRow(addCsvMap);
			}
			if((accMgrUserPwd!=null) && (!accMgrUserPwd.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accMgrUserPwd,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accMgrUserPwdForScp);
				dObj.addRow(addCsvMap);
			}
			if((accMgrConfirmUserPwd!=null) && (!accMgrConfirmUserPwd.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accMgrConfirmUserPwd,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accMgrConfirmUserPwdForScp);
				dObj.addRow(addCsvMap);
			}
			// Date fields also store the format chosen for them in CSV_DATEFORMAT, taken from the
			// paired *_fmt form field. The column value alone does not say how to parse the dates.
			if((accUdfDate1!=null) && (!accUdfDate1.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfDate1,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfDatefmt1ForScp);
				// CSV_DATEFORMAT is null when the form has no pattern for this slot; the row is
				// still added.
				addCsvMap.set("CSV_DATEFORMAT", accUdfDatefmt1);
				dObj.addRow(addCsvMap);
			}
			if((accUdfDate2!=null) && (!accUdfDate2.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfDate2,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfDatefmt2ForScp);
				addCsvMap.set("CSV_DATEFORMAT", accUdfDatefmt2);
				dObj.addRow(addCsvMap);
			}
			if((accUdfDate3!=null) && (!accUdfDate3.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfDate3,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfDatefmt3ForScp);
				addCsvMap.set("CSV_DATEFORMAT", accUdfDatefmt3);
				dObj.addRow(addCsvMap);
			}
			if((accUdfDate4!=null) && (!accUdfDate4.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfDate4,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfDatefmt4ForScp);
				addCsvMap.set("CSV_DATEFORMAT", accUdfDatefmt4);
				dObj.addRow(addCsvMap);
			}
			// Text UDFs: form field N is stored under Account_UdfcharN.
			if((accUdfChar1!=null) && (!accUdfChar1.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar1,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar1ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar2!=null) && (!accUdfChar2.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar2,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar2ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar3!=null) && (!accUdfChar3.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar3,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar3ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar4!=null) && (!accUdfChar4.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar4,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar4ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar5!=null) && (!accUdfChar5.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar5,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar5ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar6!=null) && (!accUdfChar6.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar6,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar6ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar7!=null) && (!accUdfChar7.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar7,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar7ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar8!=null) && (!accUdfChar8.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar8,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar8ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar9!=null) && (!accUdfChar9.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar9,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar9ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar10!=null) && (!accUdfChar10.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar10,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar10ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar11!=null) && (!accUdfChar11.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar11,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar11ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfChar12!=null) && (!accUdfChar12.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfChar12,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfChar12ForScp);
				dObj.addRow(addCsvMap); 
			}
			// Numeric UDFs: form field N is stored under Account_UdflongN.
			if((accUdfLong1!=null) && (!accUdfLong1.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfLong1,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfLong1ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfLong2!=null) && (!accUdfLong2.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfLong2,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfLong2ForScp);
				dObj.addRow(addCsvMap);
			}
			if((accUdfLong3!=null) && (!accUdfLong3.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfLong3,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfLong3ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((accUdfLong4!=null) && (!accUdfLong4.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),accUdfLong4,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",accUdfLong4ForScp);
				addCsvMap.set("CSVCOLUMN",accUdfLong4);
				dObj.addRow(addCsvMap); 
			}
			// Contact fields start here, all keyed with the Contact_ prefix.
			if((contactFirstName!=null) && (!contactFirstName.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactFirstName,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conFirstNameForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactLastName!=null) && (!contactLastName.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactLastName,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conLastNameForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactJobTitle!=null) && (!contactJobTitle.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactJobTitle,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conJobTitleForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactEmail!=null) && (!contactEmail.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactEmail,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conEmailForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactPhone!=null) && (!contactPhone.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactPhone,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conPhoneForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactMobile!=null) && (!contactMobile.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactMobile,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conMobileForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactUserName!=null) && (!contactUserName.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUserName,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUserNameForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactPassword!=null) && (!contactPassword.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactPassword,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conPasswordForScp);
				dObj.addRow(addCsvMap);
			}		
			if((contactDesc!=null) && (!contactDesc.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactDesc,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conDescForScp);
				dObj.addRow(addCsvMap); 
			}
			// Contact text UDFs 1 to 12, each under Contact_UdfcharN.
			if((contactUdfChar1!=null) && (!contactUdfChar1.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar1,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar1ForScp);
				dObj.addRow(addCsvMap);
			}	
			if((contactUdfChar2!=null) && (!contactUdfChar2.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar2,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar2ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar3!=null) && (!contactUdfChar3.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar3,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar3ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar4!=null) && (!contactUdfChar4.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar4,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar4ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar5!=null) && (!contactUdfChar5.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar5,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar5ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar6!=null) && (!contactUdfChar6.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar6,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar6ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar7!=null) && (!contactUdfChar7.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar7,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar7ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar8!=null) && (!contactUdfChar8.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar8,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar8ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar9!=null) && (!contactUdfChar9.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar9,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar9ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar10!=null) && (!contactUdfChar10.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar10,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar10ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar11!=null) && (!contactUdfChar11.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar11,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar11ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfChar12!=null) && (!contactUdfChar12.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfChar12,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfChar12ForScp);
				dObj.addRow(addCsvMap); 
			}
			// Contact numeric UDFs 1 to 4, each under Contact_UdflongN.
			if((contactUdfLong1!=null) && (!contactUdfLong1.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfLong1,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfLong1ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfLong2!=null) && (!contactUdfLong2.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfLong2,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfLong2ForScp);
				dObj.addRow(addCsvMap);
			}
			if((contactUdfLong3!=null) && (!contactUdfLong3.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfLong3,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfLong3ForScp);
				dObj.addRow(addCsvMap); 
			}
			if((contactUdfLong4!=null) && (!contactUdfLong4.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfLong4,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfLong4ForScp);
				dObj.addRow(addCsvMap); 
			}
			// Contact date slots store the cudf_dateN_fmt pattern beside the mapping, as the
			// account date slots do.
			if((contactUdfDate1!=null) && (!contactUdfDate1.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfDate1,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfDatefmt1ForScp);
				addCsvMap.set("CSV_DATEFORMAT", contactUdfDatefmt1);
				dObj.addRow(addCsvMap);
			}
			if((contactUdfDate2!=null) && (!contactUdfDate2.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfDate2,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfDatefmt2ForScp);
				addCsvMap.set("CSV_DATEFORMAT", contactUdfDatefmt2);
				dObj.addRow(addCsvMap);
			}
			if((contactUdfDate3!=null) && (!contactUdfDate3.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfDate3,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfDatefmt3ForScp);
				addCsvMap.set("CSV_DATEFORMAT", contactUdfDatefmt3);
				dObj.addRow(addCsvMap);
			}
			if((contactUdfDate4!=null) && (!contactUdfDate4.equals("-1"))){
				csvHeaderID = (Long)DBUtilities.getInstance().getResultObject("CsvHeader",criScheduleInfoID.and(new Criteria(new Column("CsvHeader","CSVCOLUMN"),contactUdfDate4,QueryConstants.EQUAL)),"CSVHEADERID");
				Row addCsvMap = new Row("CsvMap");
				addCsvMap.set("CSVMAPID",csvHeaderID);
				addCsvMap.set("SCP_COLUMN",conUdfDatefmt4ForScp);
				addCsvMap.set("CSV_DATEFORMAT", contactUdfDatefmt4);
				dObj.addRow(addCsvMap);
			} 

			// All rows reach the database in this single add. On any failure before or during it,
			// the exception is printed and the DataObject built at the start is returned
			// unchanged.
			dObject=persistence.add(dObj);
		 }
		catch(Exception e){
			// The error is not rethrown, so save and update go on to the notification step.
			e.printStackTrace();
		}
		// Save and update both ignore this return value.
		return dObject;
	}

	/**
	 * Only the update value is cleared; every other form value stays as submitted.
	 */
	public void setFormValuesNull(CsvMapForm cmf){
		cmf.setUpdate(null);
	}

	/**
	 * Puts the csvType list model and view options on the request. Errors are logged and not
	 * rethrown, despite the throws clause.
	 */
	private void setForCsv(HttpServletRequest request, Long depI) throws Exception 
	{
		try {
			// The model is built for the list named csvType and keyed on the ID passed in.
			CVTableModelImpl model = (CVTableModelImpl) (AdminSelectQueryUtil.getInstance()).setCVTableModelToAdmin("csvType", depI);
			// Without a model the list range is skipped, but view options and the history check
			// still run.
			if (model != null) {
				request.setAttribute("csvTypeModel", model);
			    AdminUtil.getInstance().setListViewRange(request, model);
			}
			AdminUtil.getInstance().setViewOptionsList(request);
			// Sets the edit attribute from the CsvHistory rows of the same ID.
			csvListCheck(request,depI);
		}
		catch(Exception dae) {
			logger.log(Level.SEVERE," Exception while trying to get the CsvType List.",dae);
		}
	}

	/**
	 * Sets "edit" to "true" when any CsvHistory row exists for the ID, and to "false" when the
	 * table comes back without a first row. When the table is absent the attribute is left as it
	 * was, so an earlier "true" stays.
	 */
	public void csvListCheck(HttpServletRequest request,Long scheduleCsvID){

		try{
		
			// Selects every CsvHistory column for rows of this ID; only whether a first row exists
			// matters.
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("CsvHistory"));
			sqi.addSelectColumn(new Column("CsvHistory", "*"));
			Criteria c = new Criteria(new Column("CsvHistory", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
			sqi.setCriteria(c);
			// The result is stored in the instance field before being tested.
			dObjectCheck = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			if(dObjectCheck.containsTable("CsvHistory")){
				Row rowCheck = dObjectCheck.getFirstRow("CsvHistory");
				if(rowCheck != null){
					request.setAttribute("edit","true");
				}
				else{
					request.setAttribute("edit","false");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns <user.dir>/../csv_files/<depID>. Example: user.dir /opt/app/bin and department 3
	 * give /opt/app/bin/../csv_files/3. mkdir creates only the last level, so csv_files must
	 * already exist. depID must not be null.
	 */
	public String getDirectory(Long depID){
		String os = System.getProperty("os.name");
		// user.dir is the JVM working directory, so the folder location follows the directory the
		// server is started from.
		String home = System.getProperty("user.dir");
		String csvDir = home +File.separator+ ".."+File.separator+"csv_files"+File.separator+depID.toString();
		File fileDir = new File(csvDir);
		if(!fileDir.exists()) {
			// The mkdir result is not checked; if the folder cannot be made, getCsvFilesList finds
			// nothing to list there.
			fileDir.mkdir();
		}
		return csvDir;
	}
	
	/**
	 * Returns the names of .csv files in csvDir, oldest first. The suffix test is case-sensitive,
	 * so "DATA.CSV" is left out, and names without the suffix are dropped after sorting. csvDir
	 * must be a readable directory: listFiles returns null otherwise and the sort throws.
	 */
	public Vector getCsvFilesList(String csvDir){
		File csvDirn = new File(csvDir);
		// Subdirectories are listed too, and one whose name ends in .csv is returned like a file.
		File[] dirCsvFiles = csvDirn.listFiles();
		// Sorts the array in place; files with equal timestamps keep the order listFiles returned,
		// which the platform does not define.
		Arrays.sort(dirCsvFiles, DATE_COMPARE);
		Vector csvFilesVec = new Vector();
		for(int i=0; i<dirCsvFiles.length; i++){
			String sortFile = dirCsvFiles[i].getName();
			if (sortFile.endsWith(".csv")){
				csvFilesVec.add(sortFile);
			}
		}
		return csvFilesVec;			
	}

	/**
	 * Copies the trimmed, non-blank entries in order. Nulls and blanks are removed, so indexes
	 * shift. Example: [" A ", "", "B"] gives ["A", "B"]. Entries must be Strings; a non-String
	 * ends the copy and returns what was gathered so far.
	 */
	public Vector addHeader(Vector editHead){
		String eHead = "";
		Vector editHeading = new Vector();
		try{
			// An empty vector skips the loop and gives an empty result.
			Enumeration e = editHead.elements();
			while(e.hasMoreElements()){
				// The index only counts enumeration steps; this loop drains the enumeration, so
				// the enclosing while body runs once.
				for(int i=0;i<editHead.size();i++){
					String editHeadd = (String) e.nextElement();
					// The empty test runs before trimming, so an all-space entry such as "  "
					// passes and is added as an empty string.
					if(editHeadd !=null && !editHeadd.equals("")){
						eHead = editHeadd.trim();
						editHeading.add(eHead);
					}
				}
			}
		}catch(Exception e){
			// A ClassCastException from a non-String entry lands here, after the entries before it
			// were copied.
			e.printStackTrace();
		}
		return editHeading;
	}

	/**
	 * Replaces the stored header list of one schedule. The select runs before its criteria are
	 * set, so every CsvHeader row is fetched. deleteRows then removes only the rows of
	 * scheduleCsvID before the update. The new headers are written afterwards whether or not that
	 * delete succeeded. Each header goes in its own DataObject and its own add call.
	 */
	public void addCsvHeader(Vector headerss,Long scheduleCsvID){
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("CsvHeader"));
			sqi.addSelectColumn(new Column("CsvHeader", "*"));
			DataObject dObjectgetRow = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			Criteria c = new Criteria(new Column("CsvHeader", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
			sqi.setCriteria(c);
			logger.log(Level.INFO,"dObjectgetRow:"+dObjectgetRow);
			// The table is present when CsvHeader has rows for any schedule, because the select
			// had no filter; only then is a delete attempted, and both branches write the same new
			// rows.
			if(dObjectgetRow.containsTable("CsvHeader")){
				try{
					// deleteRows marks only the rows matching this schedule, and update sends
					// those deletions to the database.
					dObjectgetRow.deleteRows("CsvHeader",c);
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObjectgetRow);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				String headd = "";
				String head = "";
				try{
					Enumeration e = headerss.elements();
					while(e.hasMoreElements()){
						// On its first pass the inner loop consumes every element of the
						// enumeration, so the enclosing while body runs once. The index i is what
						// becomes the header position.
						for(int i=0;i<headerss.size();i++){
							// A fresh DataObject per element makes each add separate, so a failed
							// add ends the loop while headers added before it stay written.
							DataObject dHeader = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
							// A non-String entry throws here and stops the headers after it.
							headd = (String) e.nextElement();
							// As in addHeader, an all-space entry passes this test and is stored
							// as an empty CSVCOLUMN.
							if(headd !=null && !headd.equals("")){
								head = headd.trim();
								Row aRow = new Row("CsvHeader");
								aRow.set("CSVCOLUMN",head);
								// HEADER_POSITION is the index in the incoming vector, and skipped
								// blank entries still count. The stored position therefore matches
								// the column index in the CSV file. Example: the vector ["Name",
								// "", " Phone "] stores "Name" at 0 and "Phone" at 2.
								aRow.set("HEADER_POSITION",i);
								aRow.set("SCHEDULECSVINFOID",scheduleCsvID);
								dHeader.addRow(aRow);
							}
							// A blank or null header still leads to an add call, with an empty
							// DataObject.
							ResourcesUtil.getInstance().getPersistenceRemote().add(dHeader);
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			else{
				// No CsvHeader rows exist anywhere, so there is nothing to delete before writing.
				String headd = "";
				String head = "";
				try{
					Enumeration e = headerss.elements();
					logger.log(Level.INFO,"headerss:"+headerss);
					while(e.hasMoreElements()){
						for(int i=0;i<headerss.size();i++){
							DataObject dHeader = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
							headd = (String) e.nextElement();
							if(headd !=null && !headd.equals("")){
								head = headd.trim();
								Row aRow = new Row("CsvHeader");
								// Headers are trimmed before storing. The CSV column names later
								// compared in mapCsvFields must match this trimmed text exactly.
								aRow.set("CSVCOLUMN",head);
								// Same position rule as the first branch: the raw index in the
								// vector, skipped blanks included.
								aRow.set("HEADER_POSITION",i);
								aRow.set("SCHEDULECSVINFOID",scheduleCsvID);
								dHeader.addRow(aRow);
								logger.log(Level.INFO,"dHeader.:"+dHeader);
							}
							ResourcesUtil.getInstance().getPersistenceRemote().add(dHeader);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Removes the department's Schedule rows so that the scheduling which follows starts without
	 * one of that name.
	 */
	private void deleteExistingCalendarSchedules(Long depID) throws Exception
    {
        PersistenceRemote persistenceAPI = ResourcesUtil.getInstance().getPersistenceRemote();
		// The match is on the exact name, so only this department's schedule is removed; other
		// departments' names end in other IDs.
		Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "CsvSchedule"+depID, QueryConstants.EQUAL);
        persistenceAPI.delete(c);
    }

	/**
	 * Deletes the Schedule rows by name, then the ScheduleCsvInfo row by ID. If the first delete
	 * throws, the second does not run.
	 */
	private void deleteSchedules(Long depID,Long schedulecsvID) throws Exception
    {
        PersistenceRemote persistenceAPI = ResourcesUtil.getInstance().getPersistenceRemote();
		Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "CsvSchedule"+depID, QueryConstants.EQUAL);
        persistenceAPI.delete(c);
		// Runs only after the Schedule rows were removed by the call above.
		Criteria cri = new Criteria(new Column("ScheduleCsvInfo","SCHEDULECSVINFOID"), schedulecsvID, QueryConstants.EQUAL);
		persistenceAPI.delete(cri);
    }

	/**
	 * Hands the department's schedule to SchedulerUtil and reports whether that happened. It
	 * returns false for a non-positive interval or any exception, and throws nothing itself.
	 */
	public boolean saveScheduleDetails(String scheduleName,CsvMapForm cmf,HttpServletRequest request,Long depID,Vector csvFilesList) throws Exception
    {
		
        try{
			String scheduleStatus = cmf.getSchedulestatus();
			String notifyStatus = cmf.getChecknotify();
			// An unchecked checkbox posts nothing, so notifications default to "false".
			if(notifyStatus==null){
				notifyStatus="false";
			}
			// The encoding travels to the scheduler together with the job.
			String csvEncoding = cmf.getFileEncoding();
			// A "false" status disables the existing task and the ScheduleCsvInfo flag. Scheduling
			// below still runs, with SCHEDULESTATUS "false" in the table.
			if(scheduleStatus !=null && scheduleStatus.trim().equals("false")) {
    			// Disabling runs before scheduling, so it acts on the task that existed before
    			// this save.
    			disableCsvSchedule(cmf,depID);
    			disableScheduleStatus(depID);
    		}
			// All three fields must hold integer text; null or non-numeric input throws
			// NumberFormatException and ends in the catch below.
			int hours = Integer.parseInt(cmf.getHours());
			int hour = Integer.parseInt(cmf.getHour());
			int minute = Integer.parseInt(cmf.getMinute());
			// The interval is in hours. The minute product is used only to reject zero or negative
			// intervals, which return false with nothing scheduled. It is computed in int before
			// widening, so hours above 35791394 wrap to a negative value and are rejected.
			long schedule = hours * 60 ;
			// Example: hours "24" gives 1440 and continues; hours "0" gives 0 and returns false
			// before anything is scheduled.
			if (schedule <= 0) {
				logger.log(Level.INFO,"Invalid time : "+schedule);
				return false;
			}
			Hashtable hash = new Hashtable();
			hash.put("schedule_name",scheduleName);
			// schedule_interval carries the hour count, not the minute product above.
			hash.put("schedule_interval",new Long(hours));
			// Locale.US fixes the calendar rules regardless of the server's default locale.
			GregorianCalendar cal = new GregorianCalendar(Locale.US);
			SimpleDateFormat format = new  SimpleDateFormat("yyyy-MM-dd");
			// oncedate must be in yyyy-MM-dd form. The hour and minute fields set the time of day
			// and seconds are zeroed. START_DATE is then passed on as yyyy-MM-dd HH:mm:ss text.
			cal.setTime(format.parse(cmf.getOncedate()));
			cal.set(Calendar.HOUR_OF_DAY,hour);
			cal.set(Calendar.MINUTE,minute);
			cal.set(Calendar.SECOND,0);
			format = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Example: hour 9 and minute 30 give a time part of 09:30:00 on the chosen day.
			hash.put("START_DATE",  format.format(cal.getTime()));
			hash.put("DEPTID",depID);
			// SCHEDULESTATUS passes the raw form text, which may be null.
			hash.put("SCHEDULESTATUS",scheduleStatus);
			hash.put("NOTIFYSTATUS",notifyStatus);
			hash.put("CSVENCODING",csvEncoding);
			String firstCsv = null;
			// CSVFILE is the oldest .csv in the department directory, or the literal "No CSV
			// found" when there is none. A null list throws here and ends up in the catch below.
			if(csvFilesList.size()!=0){
				firstCsv = (String)csvFilesList.firstElement();
			}
			else{
				firstCsv = "No CSV found";
			}
			hash.put("CSVFILE",firstCsv);
			// The scheduler receives everything through this table; the method reports true once
			// this call returns without throwing.
			SchedulerUtil.HandleCsvScheduling(hash);
			return true;
		}
		catch (Exception e) {
			// Unparsable hours, hour, minute or date text lands here too. It triggers the rollback
			// and returns false, and the caller then skips setScheduleGlobalInfo.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, SAVE GLOBAL : ");
			e.printStackTrace();
			return false;
		}
    }

	/**
	 * Replaces the CsvNotification rows of a schedule with the user IDs in selectederror, a
	 * comma-separated list. Each entry must parse as a Long, or the method throws. When rows
	 * already exist, they are deleted before the new ones are added. With an empty selection they
	 * are deleted and none are added.
	 */
	public void sendNotificationForCsv(CsvMapForm cmf,Long scheduleCsvID)throws Exception{
		PersistenceRemote notifypersistence = ResourcesUtil.getInstance().getPersistenceRemote();
		// All new recipient rows gather here and go to the database in one add.
		DataObject notifydObj = notifypersistence.constructDataObject();
		String checkNotifyList=cmf.getNotifylist();
		logger.log(Level.INFO,"checkNotifyList:"+checkNotifyList);
		// selectederror holds the comma-separated user IDs chosen on the page.
		String checkSelected = cmf.getSelectederror();
		logger.log(Level.INFO,"checkSelected:"+checkSelected);
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CsvNotification"));
		sql.addSelectColumn(new Column("CsvNotification", "*"));
		Criteria c = new Criteria(new Column("CsvNotification", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
		sql.setCriteria(c);
		// Whether rows already exist decides between replacing them and a plain insert.
		DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		logger.log(Level.INFO,"daob in CSV:"+daob);
		if((daob!= null) && (daob.containsTable("CsvNotification"))) {
			Iterator notify = daob.getRows("CsvNotification");
			// One existing row is enough; the delete below removes every row of the schedule, not
			// only this one.
			if(notify.hasNext()){
				Row currRow = (Row)notify.next();
				logger.log(Level.INFO,"currRow:"+currRow);
				if(currRow != null){
					ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("CsvNotification","SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL));
					Vector notifyList = new Vector();
					// Example: "5,7" gives ["5","7"] and produces two rows, with USERID 5 and 7.
					notifyList = strUtil.makeVector(checkSelected,",");
					logger.log(Level.INFO,"notifyList in CSV"+notifyList);
					if (notifyList.size() > 0) {
						for (int j=0;j<notifyList.size();j++) {
							Row notifyRow = new Row ("CsvNotification");
							// new Long does not trim, so an entry such as " 7" throws
							// NumberFormatException; by then the old rows are already deleted and
							// nothing new is added.
							notifyRow.set("USERID", new Long((String)notifyList.get(j)));
							notifyRow.set("SCHEDULECSVINFOID",scheduleCsvID);
							notifydObj.addRow(notifyRow);
							logger.log(Level.INFO,"notifydObj:"+notifydObj);								
						}
						ResourcesUtil.getInstance().getPersistenceRemote().add(notifydObj);
					}

				}
			}
		}
		else
        {
			// First save for this schedule: there is nothing to delete, so rows are only added.
			Vector notifyList = new Vector();
			notifyList = strUtil.makeVector(checkSelected,",");
			logger.log(Level.INFO,"notifyList in CSV else"+notifyList);
			logger.log(Level.INFO,"scheduleCsvID else:"+scheduleCsvID);
			if (notifyList.size() > 0) {
				for (int j=0;j<notifyList.size();j++) {
					Row notifyRow = new Row ("CsvNotification");
					notifyRow.set("USERID", new Long((String)notifyList.get(j)));
					notifyRow.set("SCHEDULECSVINFOID",scheduleCsvID);
					notifydObj.addRow(notifyRow);
					logger.log(Level.INFO,"notifydObj:"+notifydObj);
				}
				ResourcesUtil.getInstance().getPersistenceRemote().add(notifydObj);
			}
        }
	}

	/**
	 * Sets OPERATIONAL_STATUS 4 on the first Task_Input row of the department's schedule and
	 * leaves any further rows as they are. Does nothing when no schedule has that name.
	 */
	public void disableCsvSchedule(CsvMapForm cmf,Long depID)throws Exception{
		boolean statusValue = false;
    	SelectQueryImpl sqi = new SelectQueryImpl(new Table("Task_Input"));
        sqi.addSelectColumn(new Column("Task_Input", "*")); 
        // Task_Input rows are reached through their Schedule, which is picked by the department's
        // schedule name.
        Join j0 = new Join("Task_Input", "Schedule", new String[] {"SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);
        sqi.addJoin(j0);
        Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),"CsvSchedule"+depID, QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if(dObject.containsTable("Task_Input")) {
            Iterator it = dObject.getRows("Task_Input");
            if(it.hasNext()){
                Row userRow = (Row) it.next();
                // Only OPERATIONAL_STATUS changes on the row; it goes back through updateRow and
                // update.
                userRow.set("OPERATIONAL_STATUS",4);
    			dObject.updateRow(userRow);
    			ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
            }
	    }
	}

	/**
	 * Clears ISSCHEDULEENABLED on the first ScheduleCsvInfo row of the department.
	 */
	public void disableScheduleStatus(Long depID)throws Exception{
    	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ScheduleCsvInfo"));
        sqi.addSelectColumn(new Column("ScheduleCsvInfo", "*"));
        Criteria c = new Criteria(new Column("ScheduleCsvInfo", "DEPARTMENTID"),depID, QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if(dObject.containsTable("ScheduleCsvInfo")) {
        	String scheduleStatusValue = null;
		    Iterator it = dObject.getRows("ScheduleCsvInfo");
		    if(it.hasNext()){
		        Row statusRow = (Row) it.next();
		        // The row stays in place; this flag is what setScheduleStatusInfo later reads back
		        // as "false".
		        statusRow.set("ISSCHEDULEENABLED",false);
		        dObject.updateRow(statusRow);
		        ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		    }
	    }
	}

	/**
	 * Returns the ID of the first Schedule named for the department, or null when there is none.
	 */
	private Long getScheduleID(Long depID) throws Exception{
	    Long scId = null;
		Criteria cri = new Criteria(new Column("Schedule","SCHEDULE_NAME"), "CsvSchedule"+depID, QueryConstants.EQUAL);
		// Loads whole Schedule rows that carry the department's name.
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get("Schedule",cri);
		if(dObject.containsTable("Schedule")) {
            Iterator it = dObject.getRows("Schedule");
		    // Only the first match is used if several rows share the name.
		    if(it.hasNext()){
		        Row userRow = (Row) it.next();
		        scId = (Long)userRow.get("SCHEDULE_ID");
		    }
	    }
		return scId;
	} 

	/**
	 * Sets the form's schedulestatus to "true" or "false" from ISSCHEDULEENABLED, and to "false"
	 * when no row exists. A null column value makes the unboxing throw.
	 */
	private void setScheduleStatusInfo(CsvMapForm form,Long ScheduleCsvID)throws Exception{
    	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ScheduleCsvInfo"));
        sqi.addSelectColumn(new Column("ScheduleCsvInfo", "*"));
        Criteria c = new Criteria(new Column("ScheduleCsvInfo", "SCHEDULECSVINFOID"),ScheduleCsvID, QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if(dObject.containsTable("ScheduleCsvInfo")) {
        	String scheduleStatusValue = null;
        	boolean statusValue = false;
		    Iterator it = dObject.getRows("ScheduleCsvInfo");
		    if(it.hasNext()){
		        Row statusRow = (Row) it.next();
		        statusValue = (Boolean)statusRow.get("ISSCHEDULEENABLED");
		        logger.log(Level.INFO,"statusValue:"+statusValue);
		        // Example: a stored true becomes "true", the text save and update compare against
		        // when deciding to delete old Schedule rows.
		        scheduleStatusValue = (new Boolean (statusValue)).toString();
		        logger.log(Level.INFO,"scheduleStatusValue:"+scheduleStatusValue);
		        form.setSchedulestatus(scheduleStatusValue);
		    }
	    }
        else{
        	boolean statusValue = false;
        	String scheduleStatusValue = (new Boolean (statusValue)).toString();
        	logger.log(Level.INFO,"scheduleStatusValue else:"+scheduleStatusValue);
		    form.setSchedulestatus(scheduleStatusValue);
        }
	}

	/**
	 * Copies ISNOTIFICATIONENABLED into the form; when several rows match, the last one read wins.
	 * The column must be non-null for the unboxing.
	 */
	private void setNotifyStatusInfo(HttpServletRequest request,CsvMapForm form,Long scheduleCsvID)throws Exception{
	    SelectQueryImpl sqi = new SelectQueryImpl(new Table("ScheduleCsvInfo"));
        sqi.addSelectColumn(new Column("ScheduleCsvInfo", "*"));
        Criteria c = new Criteria(new Column("ScheduleCsvInfo", "SCHEDULECSVINFOID"),scheduleCsvID, QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if(dObject.containsTable("ScheduleCsvInfo")) {
        	String scheduleNotifyValue = null;
        	boolean notifyValue;
		    Iterator it = dObject.getRows("ScheduleCsvInfo");
		    while(it.hasNext()){
		        Row notifyRow = (Row) it.next();
		        notifyValue = (Boolean)notifyRow.get("ISNOTIFICATIONENABLED");
		        logger.log(Level.INFO,"notifyValue:"+notifyValue);
		        scheduleNotifyValue = (new Boolean (notifyValue)).toString();
		        logger.log(Level.INFO,"scheduleNotifyValue:"+scheduleNotifyValue);
		        // The checknotify value set here is what saveScheduleDetails later sends as
		        // NOTIFYSTATUS.
		        form.setChecknotify(scheduleNotifyValue);
		        if(scheduleNotifyValue =="true"){
		        	request.setAttribute("checknotify","checknotify");
		        }
		    }
	    }
	}

	/**
	 * Fills hour, minute, interval hours and once-date from the schedule's Periodic row, and skips
	 * this when there is no row. CurrentDate is always set to today in yyyy-MM-dd form.
	 */
	private void getPeriodicDetails(CsvMapForm cmf,Long scheduleID,HttpServletRequest request) throws Exception{
		DataObject periodicDo = getPeriodicDO(scheduleID);
		// isEmpty is true when the join found no Periodic row for the schedule.
		if(!periodicDo.isEmpty()){
		    Row periodicRow = periodicDo.getFirstRow("Periodic");
		    Long interval = (Long)periodicRow.get("TIME_PERIOD");
		    Date date = (Date)periodicRow.get("START_DATE" );
		    logger.log(Level.INFO,"SSL Date = "+date);
            if(date!=null){
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				// Hour and minute are written without padding, such as "9" and "5", which parseInt
				// in saveScheduleDetails accepts.
				cmf.setHour(cal.get(Calendar.HOUR_OF_DAY)+"");
				cmf.setMinute(cal.get(Calendar.MINUTE)+"");
            }
            if (interval.toString() != null) {
                long inter = interval.longValue();
				// TIME_PERIOD is copied unchanged into the hours field.
				cmf.setHours(inter+"");
				
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);			
				SimpleDateFormat format = new  SimpleDateFormat("yyyy-MM-dd");
				// The once-date uses yyyy-MM-dd, the pattern saveScheduleDetails parses.
				cmf.setOncedate(format.format(cal.getTime()));
			}
        }
		Date date = new Date();
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		cal.setTime(date);			
		SimpleDateFormat format = new  SimpleDateFormat("yyyy-MM-dd");
		// CurrentDate is today's date in the server's default time zone.
		request.setAttribute("CurrentDate",format.format(cal.getTime()));
		request.setAttribute("CurrentDate",format.format(cal.getTime()));
	}

	/**
	 * Schedule inner-joined with Periodic. The result is empty when the schedule has no Periodic
	 * row.
	 */
	private DataObject getPeriodicDO(Long scheduleId)throws Exception {
		String table0 = "Schedule";
		String table1 = "Periodic";
		SelectQuery sq = new SelectQueryImpl(new Table(table0));
		sq.addSelectColumn(new Column(table0, "*"));
		sq.addSelectColumn(new Column(table1, "*"));
		Criteria c = new Criteria(new Column(table0, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        sq.setCriteria(c);
		// The inner join drops the schedule when Periodic has no matching row.
		Join j0 = new Join(table0,table1,new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},Join.INNER_JOIN);
		sq.addJoin(j0);
		DataObject periodicDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		return periodicDO;
	}
	
	/**
	 * Removes every CsvHeader row of the schedule. Failures are printed and ignored.
	 */
	public void deleteCsvHeader(Long scheduleCsvID){
			
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("CsvHeader"));
			sqi.addSelectColumn(new Column("CsvHeader", "*"));
			Criteria c = new Criteria(new Column("CsvHeader", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
			sqi.setCriteria(c);
			// The loaded rows are kept in the instance field dObjectHeadRow.
			dObjectHeadRow = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			if(dObjectHeadRow.containsTable("CsvHeader"))
			{
				// Marks this schedule's rows deleted; update applies the removal.
				dObjectHeadRow.deleteRows("CsvHeader",c);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dObjectHeadRow);
	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored CSVCOLUMN values of the schedule. No ordering is set on HEADER_POSITION,
	 * so the order follows what the persistence layer returns. The vector is empty when there are
	 * no rows or the read fails.
	 */
	public Vector getCsvHeader(Long scheduleCsvID){
		Vector userHeading = new Vector();
		try{
			
			Object userHead = null;
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("CsvHeader"));
			sqi.addSelectColumn(new Column("CsvHeader", "*"));
			Criteria c = new Criteria(new Column("CsvHeader", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
			sqi.setCriteria(c);
			dObjectHead = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			if(dObjectHead.containsTable("CsvHeader")){
				// Values are added in the order the iterator returns them, with no trimming or
				// filtering.
				Iterator it = dObjectHead.get("CsvHeader","CSVCOLUMN");
				while(it.hasNext()) {
					userHead = it.next();
					userHeading.add(userHead);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return userHeading;
	
	}

	/**
	 * NEXTSCHEDULETIME is SCHEDULE_TIME formatted as "dd, MMM yyyy - HH:mm a" in the default
	 * locale. It is "-" when no task or no time is set. A failure leaves the attribute unset.
	 */
	private void setScheduleGlobalInfo(HttpServletRequest request,Long depID) {
        try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("Task_Input"));
            sqi.addSelectColumn(new Column("Task_Input", "*")); 
            Join j0 = new Join("Task_Input", "Schedule", new String[] {"SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);
            sqi.addJoin(j0);
            Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),"CsvSchedule"+depID, QueryConstants.EQUAL);
            sqi.setCriteria(c);
            DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
            // Stays "-" when no Task_Input row exists for the department's schedule.
            String nbt = "-"; 
			String lbt = "-";
            if(dObject.containsTable("Task_Input")) {
                Iterator it = dObject.getRows("Task_Input");
                // Only the first task row is read.
                if(it.hasNext()){
                    Row userRow = (Row) it.next();
                    if(userRow.get("SCHEDULE_TIME")!= null)
                    {
                    	java.util.Date date = new Date(((Timestamp)userRow.get("SCHEDULE_TIME")).getTime());
						// HH together with the a marker prints 24-hour time plus AM/PM, so 14:05
						// appears as "14:05 PM".
						nbt = new SimpleDateFormat("dd, MMM yyyy - HH:mm a").format(date);
                    }
					else
						nbt ="-";
                }
            }
			// Set outside the row checks, so the page gets a value unless the query throws.
			request.setAttribute("NEXTSCHEDULETIME", nbt);            
        }
		catch (Exception e) {
            e.printStackTrace();
        }
    }

 	/**
 	 * Same copy rules as addHeader: trimmed, non-blank Strings in order, with a partial result on
 	 * a non-String entry.
 	 */
 	public Vector editHeader(Vector editHead){
		String eHead = "";
		Vector editHeading = new Vector();
		try{
			Enumeration e = editHead.elements();
			while(e.hasMoreElements()){
				// As in addHeader, this loop drains the enumeration in one pass, and an all-space
				// entry is kept as empty text.
				for(int i=0;i<editHead.size();i++){
					String editHeadd = (String) e.nextElement();
					if(editHeadd !=null && !editHeadd.equals("")){
						eHead = editHeadd.trim();
						editHeading.add(eHead);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return editHeading;
	}

	/**
	 * selectederror gets the user IDs joined by makeString, and notifylist gets their first names
	 * joined by ", ". Both become null when no users are found, which clears any earlier values.
	 */
	public void setNotifyListInformation(CsvMapForm cmf,Long scheduleCsvID) throws Exception {
		try{
			Vector notifyUsers = getNotifyUsers(scheduleCsvID);
			logger.log(Level.INFO," getNotifyUsers "+notifyUsers);
			String csvNotifyUsers = null;
			String csvUserNameStr = null;
			if(notifyUsers.size() > 0) { 
				// The IDs arrive from getNotifyUsers already as strings.
				csvNotifyUsers = StringUtil.getInstance().makeString(notifyUsers); 
				logger.log(Level.INFO,"csvNotifyUsers:"+csvNotifyUsers);
				// Looks up FIRST_NAME in AaaUser for each listed USER_ID.
				Vector csvUserName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",notifyUsers);
				csvUserNameStr =  StringUtil.getInstance().makeSeparatedString(csvUserName,", ");       	   
				logger.log(Level.INFO,"csvUserNameStr:"+csvUserNameStr);
			}
			cmf.setSelectederror(csvNotifyUsers);
			cmf.setNotifylist(csvUserNameStr);
		}catch(Exception e){
			// On error the form's recipient fields keep the values they had.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the USER_ID values, as strings, of users that have CsvNotification rows for the
	 * schedule.
	 */
	public Vector getNotifyUsers(Long scheduleCsvID) throws Exception {
		Vector vecUsers = new Vector();
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaUser"));
		Criteria criteria = new Criteria(new Column("CsvNotification", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
		String [] joinCol1 = {"USER_ID"};
		String []  joinCol2 = {"USERID"};
		// The inner join keeps only users with a CsvNotification row, and a recipient row whose
		// user is missing from AaaUser yields nothing.
		Join join = new Join("AaaUser","CsvNotification",joinCol1, joinCol2, Join.INNER_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
		sqi.addSelectColumn(new Column("AaaUser", "USER_ID"));
		// The filter is on CsvNotification, the joined table, so only this schedule's recipients
		// come back.
		sqi.setCriteria(criteria);
		DataObject csvNotifyInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		Iterator it = csvNotifyInfoDO.getRows("AaaUser");
		while(it.hasNext()){
			Row row = (Row) it.next();
			// IDs are turned into strings, the form that sendNotificationForCsv parses back with
			// new Long.
			vecUsers.add(((Long)row.get("USER_ID")).toString());
		}
	  logger.log(Level.INFO,"vecUsers:"+vecUsers);
	  return vecUsers;
	}
}
