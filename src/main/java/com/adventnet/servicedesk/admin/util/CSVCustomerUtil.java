/*
 * Imports customers, account managers and contacts from a CSV into one department, adding new
 * records and updating those the department already has. importCSVData turns the form's column
 * mappings into zero-based positions and reads the header row. For each data row it fills three
 * forms, then saves the account manager first so its user id can become the customer's sales rep,
 * then the customer so its organization id can reach the contact, and then the contact. It returns
 * outcome counts at end of input. The other public methods return the header row or map a
 * department's field columns to aliases or types.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.customer.form.CustomersForm;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.AccountManagerDefForm;
import com.adventnet.servicedesk.setup.form.ConfirmCustomerImportForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.AccountManagersUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This is a Util class which provides utilities for importing customers,
 * contacts and account managers from csv.
 * 
 * 
 */
public class CSVCustomerUtil
{
    /**
     * Shared by every instance. Per-column tracing goes to FINEST, while looked-up ids, branch
     * decisions and the final summary go to INFO.
     */
    private static Logger logger = Logger
            .getLogger(CSVCustomerUtil.class.getName());

    /**
     * Filled by getInstance on its first call. The class keeps no instance fields, so a directly
     * constructed instance behaves the same as this shared one.
     */
    private static CSVCustomerUtil csvCustomerUtil = null;


    /**
     * Public and empty, because nothing needs setting up. getInstance uses it, and callers may
     * also call it themselves.
     */
    public CSVCustomerUtil()
    {

    }

    /**
     * Creates the shared instance on the first call and returns it on later calls.
     */
    public static CSVCustomerUtil getInstance() throws Exception
    {
        if (csvCustomerUtil == null)
        {
            csvCustomerUtil = new CSVCustomerUtil();
        }
        return csvCustomerUtil;
    }

    /**
     * Method to get the csv headers
     */
    public Vector getHeadersFromCSV(InputStream isr) throws Exception
    {
        // Only the first line is read, and it is returned as the list of header names. The reader
        // is closed afterwards.
        CSVReader reader = new CSVReader(new InputStreamReader(isr));
        Vector headers = new Vector();
        // The header line is decoded with the platform's default charset, because the
        // InputStreamReader is built without one. importCSVData instead decodes with the caller's
        // fileEnc, so both methods read a non-ASCII header the same way only when the default
        // charset matches fileEnc.
        headers.addAll(reader.getAllFieldsInLine());
        reader.close();
        return headers;
    }

    /**
     * Method to Import CSV Data
     */
    public Hashtable importCSVData(InputStream isr,
            ConfirmCustomerImportForm cif, String fileEnc, Long depID) throws Exception
    {
        // Reads the header row, then one customer, account manager and contact per data row, and
        // returns counts keyed TOTAL, ADDED, FAILED, UPDATED, CADDED, CFAILED, CUPDATED,
        // NAME_UNAVAILABLE and UNKNOWN_ERROR. Every mapping value in cif is a zero-based column
        // position in the CSV row.
        Hashtable addition_details = new Hashtable();
        // totalEntries counts every data row, including rows that failed to read. addSuccess,
        // addFailure and updateSuccess count customers. The c-prefixed counters count contacts,
        // and nameUnavailable counts empty customer names and empty first names together.
        int totalEntries = 0;
        int addSuccess = 0;
		   int updateSuccess = 0;
        int addFailure = 0;
		   int caddSuccess = 0;
		   int cupdateSuccess = 0;
		   int caddFailure = 0;
		   int accaddSuccess = 0;
		   int accupdateSuccess = 0;
		   int accaddFailure = 0;
        int nameUnavailable = 0;
		   int duplicateLoginName = 0;
        int unknownError = 0;
        CSVReader reader = new CSVReader(new InputStreamReader(isr, fileEnc));
		   // These mappings are parsed without a null or empty check. Each must be a numeric
		   // string, or Integer.parseInt throws and the import stops before any row is read.
		   int icn = Integer.parseInt(cif.getCustName());
		   int iaddress = Integer.parseInt(cif.getAddress());
		   int icity = Integer.parseInt(cif.getCity());
		   int istate = Integer.parseInt(cif.getState());
		   int icountry = Integer.parseInt(cif.getCountry());
		   int izipCode = Integer.parseInt(cif.getZipCode());
		   int iemail = Integer.parseInt(cif.getEmailId());
		   int iphone = Integer.parseInt(cif.getPhone());
		   int ifax = Integer.parseInt(cif.getFax());
		   int iurl = Integer.parseInt(cif.getUrl());
			// -2 marks an unmapped account manager column. Column positions j start at 0, so -2
			// never matches and the field stays unset.
			int iaccmgr =-2;
			int iaccmgremail =-2;
			int iaccmgrmobile =-2;
			int iaccmgrphone =-2;
			int iaccmgrusername =-2;
			int iaccmgruserpwd =-2;
			int iaccmgrconfirmuserpwd =-2;
		
		// Each account manager mapping stays at -2 when it is null or empty. A non-empty mapping
		// that is not numeric still throws NumberFormatException, which ends the import before any
		// row is read.
		if(cif.getAccountmanager() != null && !cif.getAccountmanager().equals("")){
			iaccmgr = Integer.parseInt(cif.getAccountmanager());
		}
		if(cif.getAccMgrEmail() != null && !cif.getAccMgrEmail().equals("")){
			iaccmgremail = Integer.parseInt(cif.getAccMgrEmail());
		}
		if(cif.getAccMgrPhone() != null && !cif.getAccMgrPhone().equals("")){
			iaccmgrphone = Integer.parseInt(cif.getAccMgrPhone());
		}
		if(cif.getAccMgrMobile() != null && !cif.getAccMgrMobile().equals("")){
			iaccmgrmobile = Integer.parseInt(cif.getAccMgrMobile());
		}
		if(cif.getAccMgrUserName() != null && !cif.getAccMgrUserName().equals("")){
			iaccmgrusername = Integer.parseInt(cif.getAccMgrUserName());
		}
		if(cif.getAccMgrUserPwd() != null && !cif.getAccMgrUserPwd().equals("")){
			iaccmgruserpwd = Integer.parseInt(cif.getAccMgrUserPwd());
		}
		if(cif.getAccMgrConfirmUserPwd() != null && !cif.getAccMgrConfirmUserPwd().equals("")){
			iaccmgrconfirmuserpwd = Integer.parseInt(cif.getAccMgrConfirmUserPwd());
		}
		   // The contact's first name, last name, job title, email, phone and mobile mappings must
		   // all be numeric strings, like the customer mappings above. A null or empty one throws
		   // at once.
		   int ifn = Integer.parseInt(cif.getFirstName());
		   int iln = Integer.parseInt(cif.getLastName());
		   int ijobTitle = Integer.parseInt(cif.getJobTitle());
		   int icemail = Integer.parseInt(cif.getCemailId());
		   int icphone = Integer.parseInt(cif.getCphone());
		   int imobile = Integer.parseInt(cif.getMobile());
		   // -1 marks an unmapped user name or password column, and like -2 it never matches a
		   // column.
		   int iusername = -1, ipassword = -1;
		   cif.getUserName();
		   // Only null skips the parse here. An empty string still reaches Integer.parseInt and
		   // throws, unlike the account manager and user-defined mappings, which skip empty values
		   // too.
		   if(cif.getUserName() != null)
			iusername = Integer.parseInt(cif.getUserName());
		   if(cif.getPassword() != null)
			ipassword = Integer.parseInt(cif.getPassword());
		   // The contact description mapping is required in the same way. With it, every contact
		   // field that has no null check has now been parsed.
		   int icdesc = Integer.parseInt(cif.getCdesc());

		   // -2 leaves a user-defined field unmapped. Customer (iu_) and contact (ciu_) fields are
		   // mapped separately.
		   int iu_c1 = -2;
           int iu_c2 = -2;
           int iu_c3 = -2;
           int iu_c4 = -2;
           int iu_c5 = -2;
           int iu_c6 = -2;
           int iu_c7 = -2;
           int iu_c8 = -2;
           int iu_c9 = -2;
           int iu_c10 = -2;
           int iu_c11 = -2;
           int iu_c12 = -2;
           int iu_l1 = -2;
           int iu_l2 = -2;
           int iu_l3 = -2;
           int iu_l4 = -2;
           int iu_d1 = -2;
           int iu_d2 = -2;
           int iu_d3 = -2;
           int iu_d4 = -2;

           int ciu_c1 = -2;
           int ciu_c2 = -2;
           int ciu_c3 = -2;
           int ciu_c4 = -2;
           int ciu_c5 = -2;
           int ciu_c6 = -2;
           int ciu_c7 = -2;
           int ciu_c8 = -2;
           int ciu_c9 = -2;
           int ciu_c10 = -2;
           int ciu_c11 = -2;
           int ciu_c12 = -2;
           int ciu_l1 = -2;
           int ciu_l2 = -2;
           int ciu_l3 = -2;
           int ciu_l4 = -2;
           int ciu_d1 = -2;
           int ciu_d2 = -2;
           int ciu_d3 = -2;
           int ciu_d4 = -2;

		   
           // Each date format is used only for the date field with the same number, so for example
           // udf_date2_fmt applies only to the column in iu_d2. The formats are handed to
           // parseValue unchanged.
           String udf_date1_fmt = cif.getUdf_date1_fmt();
           String udf_date2_fmt = cif.getUdf_date2_fmt();
           String udf_date3_fmt = cif.getUdf_date3_fmt();
           String udf_date4_fmt = cif.getUdf_date4_fmt();
           String cudf_date1_fmt = cif.getCudf_date1_fmt();
           String cudf_date2_fmt = cif.getCudf_date2_fmt();
           String cudf_date3_fmt = cif.getCudf_date3_fmt();
           String cudf_date4_fmt = cif.getCudf_date4_fmt();

           // The raw mapping strings are printed to standard output before they are parsed. If a
           // mapping later fails Integer.parseInt, its value is already visible in the output.
           System.out.println("uc1 : " + cif.getUdf_char1());
           System.out.println("uc2 : " + cif.getUdf_char2());
           System.out.println("uc3 : " + cif.getUdf_char3());
           System.out.println("uc4 : " + cif.getUdf_char4());
           System.out.println("uc5 : " + cif.getUdf_char5());
           System.out.println("uc6 : " + cif.getUdf_char6());
           System.out.println("uc7 : " + cif.getUdf_char7());
           System.out.println("uc8 : " + cif.getUdf_char8());
           System.out.println("uc9 : " + cif.getUdf_char9());
           System.out.println("uc10 : " + cif.getUdf_char10());
		   System.out.println("uc11 : " + cif.getUdf_char11());
           System.out.println("uc12 : " + cif.getUdf_char12());
           System.out.println("ul1 : " + cif.getUdf_long1());
           System.out.println("ul2 : " + cif.getUdf_long2());
           System.out.println("ul3 : " + cif.getUdf_long3());
           System.out.println("ul4 : " + cif.getUdf_long4());
		   System.out.println("ud1 : " + cif.getUdf_date1());
           System.out.println("ud2 : " + cif.getUdf_date2());
           System.out.println("ud3 : " + cif.getUdf_date3());
           System.out.println("ud4 : " + cif.getUdf_date4());

           System.out.println("cuc1 : " + cif.getCudf_char1());
           System.out.println("cuc2 : " + cif.getCudf_char2());
           System.out.println("cuc3 : " + cif.getCudf_char3());
           System.out.println("cuc4 : " + cif.getCudf_char4());
           System.out.println("cuc5 : " + cif.getCudf_char5());
           System.out.println("cuc6 : " + cif.getCudf_char6());
           System.out.println("cuc7 : " + cif.getCudf_char7());
           System.out.println("cuc8 : " + cif.getCudf_char8());
           System.out.println("cuc9 : " + cif.getCudf_char9());
           System.out.println("cuc10 : " + cif.getCudf_char10());
		   System.out.println("cuc11 : " + cif.getCudf_char11());
           System.out.println("cuc12 : " + cif.getCudf_char12());
           System.out.println("cul1 : " + cif.getCudf_long1());
           System.out.println("cul2 : " + cif.getCudf_long2());
           System.out.println("cul3 : " + cif.getCudf_long3());
           System.out.println("cul4 : " + cif.getCudf_long4());
		   System.out.println("cud1 : " + cif.getCudf_date1());
           System.out.println("cud2 : " + cif.getCudf_date2());
           System.out.println("cud3 : " + cif.getCudf_date3());
           System.out.println("cud4 : " + cif.getCudf_date4());

           // Customer user-defined mappings follow the account manager rule: null or empty leaves
           // -2, and anything else must parse as an integer column position.
           if (cif.getUdf_char1() != null && !cif.getUdf_char1().equals("")) {
                iu_c1 = Integer.parseInt(cif.getUdf_char1());
           }
           if (cif.getUdf_char2() != null && !cif.getUdf_char2().equals(""))
           {
                iu_c2 = Integer.parseInt(cif.getUdf_char2());
           }
           if (cif.getUdf_char3() != null && !cif.getUdf_char3().equals(""))
           {
                iu_c3 = Integer.parseInt(cif.getUdf_char3());
           }
           if (cif.getUdf_char4() != null && !cif.getUdf_char4().equals(""))
           {
                iu_c4 = Integer.parseInt(cif.getUdf_char4());
           }
           if (cif.getUdf_char5() != null && !cif.getUdf_char5().equals(""))
           {
                iu_c5 = Integer.parseInt(cif.getUdf_char5());
           }
           if (cif.getUdf_char6() != null && !cif.getUdf_char6().equals(""))
           {
                iu_c6 = Integer.parseInt(cif.getUdf_char6());
           }
           if (cif.getUdf_char7() != null && !cif.getUdf_char7().equals(""))
           {
                iu_c7 = Integer.parseInt(cif.getUdf_char7());
           }
           if (cif.getUdf_char8() != null && !cif.getUdf_char8().equals(""))
           {
                iu_c8 = Integer.parseInt(cif.getUdf_char8());
           }
          if (cif.getUdf_char9() != null && !cif.getUdf_char9().equals(""))
           {
                iu_c9 = Integer.parseInt(cif.getUdf_char9());
           }
          if (cif.getUdf_char10() != null && !cif.getUdf_char10().equals(""))
           {
                iu_c10 = Integer.parseInt(cif.getUdf_char10());
           }
		  if (cif.getUdf_char11() != null && !cif.getUdf_char11().equals(""))
           {
                iu_c11 = Integer.parseInt(cif.getUdf_char11());
           }
		  if (cif.getUdf_char12() != null && !cif.getUdf_char12().equals(""))
           {
                iu_c12 = Integer.parseInt(cif.getUdf_char12());
           }
           //for long
          if (cif.getUdf_long1() != null && !cif.getUdf_long1().equals(""))
           {
                // The long mappings use Integer.parseInt like the rest, because the value is a
                // column position. The cell values in these columns are parsed later by
                // parseValue.
                iu_l1 = Integer.parseInt(cif.getUdf_long1());
           }
          if (cif.getUdf_long2() != null && !cif.getUdf_long2().equals(""))
           {
                iu_l2 = Integer.parseInt(cif.getUdf_long2());
           }
		  if (cif.getUdf_long3() != null && !cif.getUdf_long3().equals(""))
           {
                iu_l3 = Integer.parseInt(cif.getUdf_long3());
           }
		  if (cif.getUdf_long4() != null && !cif.getUdf_long4().equals(""))
           {
                iu_l4 = Integer.parseInt(cif.getUdf_long4());
           }
          //for date
          if (cif.getUdf_date1() != null && !cif.getUdf_date1().equals(""))
           {
                // Date mappings give only the column. How the cell text is read depends on the
                // matching udf_date format captured above.
                iu_d1 = Integer.parseInt(cif.getUdf_date1());
           }
          if (cif.getUdf_date2() != null && !cif.getUdf_date2().equals(""))
           {
                iu_d2 = Integer.parseInt(cif.getUdf_date2());
           }
		  if (cif.getUdf_date3() != null && !cif.getUdf_date3().equals(""))
           {
                iu_d3 = Integer.parseInt(cif.getUdf_date3());
           }
		  if (cif.getUdf_date4() != null && !cif.getUdf_date4().equals(""))
           {
                iu_d4 = Integer.parseInt(cif.getUdf_date4());
           }
           //for contact
          if (cif.getCudf_char1() != null && !cif.getCudf_char1().equals(""))
           {
                // Contact mappings are filled from the Cudf getters and kept apart from the
                // customer ones. One CSV column may therefore feed both a customer field and a
                // contact field in the same row.
                ciu_c1 = Integer.parseInt(cif.getCudf_char1());
           }
           if (cif.getCudf_char2() != null && !cif.getCudf_char2().equals(""))
           {
                ciu_c2 = Integer.parseInt(cif.getCudf_char2());
           }
           if (cif.getCudf_char3() != null && !cif.getCudf_char3().equals(""))
           {
                ciu_c3 = Integer.parseInt(cif.getCudf_char3());
           }
           if (cif.getCudf_char4() != null && !cif.getCudf_char4().equals(""))
           {
                ciu_c4 = Integer.parseInt(cif.getCudf_char4());
           }
           if (cif.getCudf_char5() != null && !cif.getCudf_char5().equals(""))
           {
                ciu_c5 = Integer.parseInt(cif.getCudf_char5());
           }
           if (cif.getCudf_char6() != null && !cif.getCudf_char6().equals(""))
           {
                ciu_c6 = Integer.parseInt(cif.getCudf_char6());
           }
           if (cif.getCudf_char7() != null && !cif.getCudf_char7().equals(""))
           {
                ciu_c7 = Integer.parseInt(cif.getCudf_char7());
           }
           if (cif.getCudf_char8() != null && !cif.getCudf_char8().equals(""))
           {
                ciu_c8 = Integer.parseInt(cif.getCudf_char8());
           }
          if (cif.getCudf_char9() != null && !cif.getCudf_char9().equals(""))
           {
                ciu_c9 = Integer.parseInt(cif.getCudf_char9());
           }
          if (cif.getCudf_char10() != null && !cif.getCudf_char10().equals(""))
           {
                ciu_c10 = Integer.parseInt(cif.getCudf_char10());
           }
		  if (cif.getCudf_char11() != null && !cif.getCudf_char11().equals(""))
           {
                ciu_c11 = Integer.parseInt(cif.getCudf_char11());
           }
		  if (cif.getCudf_char12() != null && !cif.getCudf_char12().equals(""))
           {
                ciu_c12 = Integer.parseInt(cif.getCudf_char12());
           }
           //for long
          if (cif.getCudf_long1() != null && !cif.getCudf_long1().equals(""))
           {
                ciu_l1 = Integer.parseInt(cif.getCudf_long1());
           }
          if (cif.getCudf_long2() != null && !cif.getCudf_long2().equals(""))
           {
                ciu_l2 = Integer.parseInt(cif.getCudf_long2());
           }
		  if (cif.getCudf_long3() != null && !cif.getCudf_long3().equals(""))
           {
                ciu_l3 = Integer.parseInt(cif.getCudf_long3());
           }
		  if (cif.getCudf_long4() != null && !cif.getCudf_long4().equals(""))
           {
                ciu_l4 = Integer.parseInt(cif.getCudf_long4());
           }
          //for date
          if (cif.getCudf_date1() != null && !cif.getCudf_date1().equals(""))
           {
                ciu_d1 = Integer.parseInt(cif.getCudf_date1());
           }
          if (cif.getCudf_date2() != null && !cif.getCudf_date2().equals(""))
           {
                ciu_d2 = Integer.parseInt(cif.getCudf_date2());
           }
		  if (cif.getCudf_date3() != null && !cif.getCudf_date3().equals(""))
           {
                ciu_d3 = Integer.parseInt(cif.getCudf_date3());
           }
		  if (cif.getCudf_date4() != null && !cif.getCudf_date4().equals(""))
           {
                ciu_d4 = Integer.parseInt(cif.getCudf_date4());
           }

        // The first record is taken as the header row and is never imported as data, even when its
        // cells look like customer values.
        Vector headers = new Vector();
        logger.log(Level.FINEST,"Before headers...");
        // Without a header row, nothing can be imported. The reader is closed and the error is
        // passed to the caller.
        try
        {
            headers.addAll(reader.getAllFieldsInLine());
        }
        catch (Exception ettn)
        {
            ettn.printStackTrace();
            reader.close();
            throw ettn;
        }
        logger.log(Level.FINEST,"iterating...");
		// i numbers nameless customers and k numbers nameless contacts. Both start at 1 on every
		// call, so the first nameless customer of each import is again "Not Provided1".
		int i = 1;
		int k = 1;
        // The loop returns the summary only when the reader throws EOFException. Any other I/O
        // error from the stream leaves the method.
        while (true)
        {
            Vector data = null;
            try
            {
                // End of input is detected only through the EOFException caught below. Each
                // successful read hands back the fields of one record.
                data = reader.getAllFieldsInLine();
				System.out.println("line: " + totalEntries);
            }
            catch (EOFException eof)
            {
				System.out.println("Inside eof exception");
                reader.close();
                // Counts are stored as strings, so three added customers give "3" under ADDED.
                // Callers must parse the values to do arithmetic.
                addition_details.put("TOTAL", totalEntries + "");
                addition_details.put("ADDED", addSuccess + "");
                addition_details.put("FAILED", addFailure + "");
                addition_details.put("UPDATED", updateSuccess + "");
                addition_details.put("CADDED", caddSuccess + "");
                addition_details.put("CFAILED", caddFailure + "");
                addition_details.put("CUPDATED", cupdateSuccess + "");
                addition_details.put("NAME_UNAVAILABLE", nameUnavailable + "");
                addition_details.put("UNKNOWN_ERROR", unknownError + "");
                logger.log(Level.INFO,"addition_details :: "+addition_details);
                return addition_details;
            }
            catch (IOException ioe)
            {
                // EOFException is a subclass of IOException, so it must be caught first. If the
                // order were reversed, the code would not compile, and end of input could no
                // longer end the loop normally.
                ioe.printStackTrace();
                reader.close();
                throw ioe;
            }
            catch (Exception ettn1)
            {
				// Any other read failure counts the record once as a customer failure and once as
				// an unknown error. It also adds to totalEntries, and the loop then moves on to
				// the next read.
				System.out.println("Inside general exception.  Continuing...");
                ettn1.printStackTrace();
                unknownError++;
                addFailure++;
                totalEntries++;
                continue;
            }
            // New forms are made for each row, so no value from an earlier row carries over into
            // the next customer, contact or account manager.
            CustomersForm cdf = new CustomersForm();
			// These defaults remain when no column supplies the value.
			cdf.setDescription("No Description");
			RequesterDefForm rdf = new RequesterDefForm();
			AccountManagerDefForm acmf = new AccountManagerDefForm();
			// No CSV column maps to the department name, so every imported contact gets "None"
			// here.
			rdf.setDeptName("None");
			String firstName = null;
			String lastName = null;
			boolean isCustomerAlreadyAvailable = false;
			boolean isUserAlreadyAvailable = false;
			boolean isAccountManagerAlreadyAvailable = false;
            // The checks are independent ifs, not else-ifs, so one column mapped to several fields
            // sets all of them. A column matching no mapping is ignored.
            for (int j = 0; j < data.size(); j++)
            {
                // Each field is cast to String, so the reader must supply String values. strData
                // may be replaced below, for the customer name and the contact email, before later
                // checks in the same iteration use it.
                String  strData = (String) data.get(j);
				// Columns past the end of the header row have no header name.
				String head = j < headers.size() ? (String) headers.get(j) : null;
				// The customer name check runs first. If the same column is also mapped to another
				// field, that field receives the substituted "Not Provided" rather than the empty
				// cell.
				if(j == icn)
                {
					// An empty customer name is counted in NAME_UNAVAILABLE and numbered later,
					// before the organization lookup.
					if(strData == null || strData.equals("")) 
					{
						System.out.println("Customer name is empty.  So adding a dummy entry");
						nameUnavailable++;
						strData = "Not Provided";
					}
					// "Not Provided" is a placeholder only. The numbered name is chosen after the
					// column loop, once the account manager has been handled.
					cdf.setCustomerName(strData);
                }
				if(j == iaddress)
                {
					logger.log(Level.FINEST,"assigning address as : "+strData);
					// The address column fills the form's street. No column maps to door number or
					// landmark.
					cdf.setStreet(strData);
                }
				if(j == icity)
                {
					logger.log(Level.FINEST,"assigning city as : "+strData);
					cdf.setCity(strData);
                }
				if(j == istate)
                {
					logger.log(Level.FINEST,"assigning state as : "+strData);
					cdf.setState(strData);
                }
				if(j == icountry)
                {
					logger.log(Level.FINEST,"assigning country as : "+strData);
					cdf.setCountry(strData);
                }
				if(j == izipCode)
                {
					logger.log(Level.FINEST,"assigning zipcode as : "+strData);
					cdf.setPostalCode(strData);
                }
				if(j == iemail)
                {
					logger.log(Level.FINEST,"assigning email as : "+strData);
					// The customer email keeps its original case, unlike the contact email, which
					// is lowercased further down.
					cdf.setCustomerEmail(strData);
                }
				if(j == iphone)
                {
					logger.log(Level.FINEST,"assigning phone as : "+strData);
					cdf.setCustomerPhone(strData);
                }
				if(j == ifax)
                {
					logger.log(Level.FINEST,"assigning fax as : "+strData);
					cdf.setCustomerFax(strData);
                }
				if(j == iurl)
                {
					logger.log(Level.FINEST,"assigning url as : "+strData);
					cdf.setCustomerUrl(strData);
                }
				
				// The account manager form is filled from the same row as the customer it will be
				// assigned to.
				if(j == iaccmgr)
                {
					logger.log(Level.FINEST,"assigning iaccmgr as : "+strData);
					// A non-empty name with no email later leads to creating a new account manager
					// without any lookup.
					acmf.setFullName(strData);
                }
				if(j == iaccmgremail)
                {
					logger.log(Level.FINEST,"assigning  iaccmgremailas : "+strData);
					// This email, not the name, is what later matches an existing account manager,
					// first in AaaContactInfo and then in the department's users.
					acmf.setEmail(strData);
                }
				if(j == iaccmgrphone)
                {
					logger.log(Level.FINEST,"assigning iaccmgrphoneas : "+strData);
					acmf.setPhone(strData);
                }
				if(j == iaccmgrmobile)
                {
					logger.log(Level.FINEST,"assigning as iaccmgrmobile: "+strData);
					acmf.setMobile(strData);
                }
				if(j == iaccmgrusername)
                {
					logger.log(Level.FINEST,"assigning as iaccmgrusername: "+strData);
					// The user name and both password fields are passed to AccountManagersUtil as
					// given. Nothing in this method checks or trims them.
					acmf.setUserName(strData);
                }
				if(j == iaccmgruserpwd)
                {
					logger.log(Level.FINEST,"assigning as iaccmgruserpwd: <--not printing-->");
					acmf.setUserPwd(strData);
                }
				if(j == iaccmgrconfirmuserpwd)
                {
					logger.log(Level.FINEST,"assigning as iaccmgrconfirmuserpwd: <--not printing-->");
					// The confirmation is stored next to the password. Nothing in this method
					// compares the two.
					acmf.setConfirmUserPwd(strData);
                }
				
				//customer udf 
                 
				if(j == iu_c1)
                {
					// Character fields 1 to 6 fill UdfName3 to UdfName8, and 7 to 12 fill
					// UdfName13 to UdfName18. UdfName1, 2, 11 and 12 take the numeric fields, and
					// 9, 10, 19 and 20 take the dates.
					System.out.println("assigning udf_char1 as : "+strData);
					cdf.setUdfName3(strData);
                }
				if(j == iu_c2)
                {
					System.out.println("assigning udf_char2 as : "+strData);
					cdf.setUdfName4(strData);
                }
				if(j == iu_c3)
                {
					System.out.println("assigning udf_char3 as : "+strData);
					cdf.setUdfName5(strData);
                }
				if(j == iu_c4)
                {
					System.out.println("assigning udf_char4 as : "+strData);
					cdf.setUdfName6(strData);
                }
				if(j == iu_c5)
                {
					System.out.println("assigning udf_char5 as : "+strData);
					cdf.setUdfName7(strData);
                }
				if(j == iu_c6)
                {
					System.out.println("assigning udf_char6 as : "+strData);
					cdf.setUdfName8(strData);
                }
				if(j == iu_c7)
                {
					System.out.println("assigning udf_char7 as : "+strData);
					cdf.setUdfName13(strData);
                }
				if(j == iu_c8)
                {
					System.out.println("assigning udf_char8 as : "+strData);
					cdf.setUdfName14(strData);
                }
				if(j == iu_c9)
                {
					System.out.println("assigning udf_char9 as : "+strData);
					cdf.setUdfName15(strData);
                }
				if(j == iu_c10)
                {
					System.out.println("assigning udf_char10 as : "+strData);
					cdf.setUdfName16(strData);
                }
				if(j == iu_c11)
                {
					System.out.println("assigning udf_char11 as : "+strData);
					cdf.setUdfName17(strData);
                }
				if(j == iu_c12)
                {
					System.out.println("assigning udf_char12 as : "+strData);
					cdf.setUdfName18(strData);
                }
				
				//for long values
				if(j == iu_l1)
                {
					System.out.println("assigning udf_int1 as : "+strData);
					// Long fields go through parseValue as "int". A decimal or an out-of-range
					// value is stored as null, for example "12.0" or "3000000000", and does not
					// fail the row.
					cdf.setUdfName1(parseValue(strData,"int",null));
                }
				if(j == iu_l2)
                {
					System.out.println("assigning udf_int2 as : "+strData);
					cdf.setUdfName2(parseValue(strData,"int",null));
                }
				if(j == iu_l3)
                {
					System.out.println("assigning udf_long3 as : "+strData);
					cdf.setUdfName11(parseValue(strData,"int",null));
                }
				if(j == iu_l4)
                {
					System.out.println("assigning udf_long4 as : "+strData);
					cdf.setUdfName12(parseValue(strData,"int",null));
                }
				
				//date
				if(j == iu_d1)
                {
					// A date that does not match the configured format is stored as null. It does
					// not fail the row.
					cdf.setUdfName9(parseValue(strData,"date",udf_date1_fmt));
					System.out.println("cdf.getUdfName9 : "+cdf.getUdfName9());
                }
				if(j == iu_d2)
                {
					cdf.setUdfName10(parseValue(strData,"date",udf_date2_fmt));
                }
				if(j == iu_d3)
                {
					cdf.setUdfName19(parseValue(strData,"date",udf_date3_fmt));
                }
				if(j == iu_d4)
                {
					cdf.setUdfName20(parseValue(strData,"date",udf_date4_fmt));
                }
               
				//requester fields
				if(j == ifn)
                {
					logger.log(Level.FINEST,"assigning first name as : "+strData);
					firstName = strData;
					// An empty first name becomes "Not Provided1", "Not Provided2" and so on. k is
					// never reset inside the import, so the numbering runs across all rows.
					if(firstName == null || firstName.equals("")) 
					{
						logger.log(Level.FINEST,"First name is empty.  So adding a dummy entry");
						nameUnavailable++;
						firstName = "Not Provided"+k;
				       k++;
					}

					// The full name is built from whichever of the two name columns comes later in
					// the row, because only then are both values known. For example, with first
					// name at column 2 and last name at column 0, it is set here; with first name
					// at 1 and last name at 3, it is set when column 3 is reached.
					if(iln != -1)
                    {
						// The last name column came earlier, so lastName already holds its value
						// for this row.
						if(iln < ifn){
							System.out.println("last name is already got.");
							rdf.setFullName(firstName + " "+ lastName);
						}else{
							System.out.println("Name will get set in the last name part");
						}
					}else{
						System.out.println("the last name part is not assigned");
						// This branch runs only when the last name mapping was the string "-1".
						// The full name is then the first name alone, for example "Not Provided3".
						rdf.setFullName(firstName);
					}
                }
				if(j == iln)
                {
					System.out.println("assigning last name as : "+strData);
					// The last name is not substituted when empty. First name "Ann" with an empty
					// last name gives the full name "Ann " with a trailing space.
					lastName = strData;
					// When the last name column comes after the first name column, firstName is
					// already set, including any "Not Provided" + k substitute.
					if(iln>=ifn){
						// When both names map to the same column, iln >= ifn holds and the full
						// name repeats the cell, for example "Ann" gives "Ann Ann".
						rdf.setFullName(firstName + " "+ lastName);
					}else{
						System.out.println("Name will be set in the first name part");
					}
                }
				if(j == icemail)
                {
					logger.log(Level.FINEST,"assigning cemail as : "+strData);
					// The contact email is stored lowercased. The account manager email is kept as
					// given.
					if(strData != null)
						strData = strData.toLowerCase();
					rdf.setEmail(strData);
                }

				if(j == icphone)
                {
					logger.log(Level.FINEST,"assigning cphone as : "+strData);
					rdf.setPhone(strData);
                }
				if(j == imobile)
                {
					logger.log(Level.FINEST,"assigning mobile as : "+strData);
					rdf.setMobile(strData);
                }
				if(j == ijobTitle)
                {
					logger.log(Level.FINEST,"assigning jobTitle as : "+strData);
					rdf.setJobTitle(strData);
                }

				// contact udf 
                                
				if(j == ciu_c1)
                {
					// Contact user-defined fields use the same UdfName slot layout as the customer
					// fields above, and the same null-on-failure parsing.
					System.out.println("assigning udf_char1 as : "+strData);
					rdf.setUdfName3(strData);
                }
				if(j == ciu_c2)
                {
					System.out.println("assigning udf_char2 as : "+strData);
					rdf.setUdfName4(strData);
                }
				if(j == ciu_c3)
                {
					System.out.println("assigning udf_char3 as : "+strData);
					rdf.setUdfName5(strData);
                }
				if(j == ciu_c4)
                {
					System.out.println("assigning udf_char4 as : "+strData);
					rdf.setUdfName6(strData);
                }
				if(j == ciu_c5)
                {
					System.out.println("assigning udf_char5 as : "+strData);
					rdf.setUdfName7(strData);
                }
				if(j == ciu_c6)
                {
					System.out.println("assigning udf_char6 as : "+strData);
					rdf.setUdfName8(strData);
                }
				if(j == ciu_c7)
                {
					System.out.println("assigning udf_char7 as : "+strData);
					rdf.setUdfName13(strData);
                }
				if(j == ciu_c8)
                {
					System.out.println("assigning udf_char8 as : "+strData);
					rdf.setUdfName14(strData);
                }
				if(j == ciu_c9)
                {
					System.out.println("assigning udf_char9 as : "+strData);
					rdf.setUdfName15(strData);
                }
				if(j == ciu_c10)
                {
					System.out.println("assigning udf_char10 as : "+strData);
					rdf.setUdfName16(strData);
                }
				if(j == ciu_c11)
                {
					System.out.println("assigning udf_char11 as : "+strData);
					rdf.setUdfName17(strData);
                }
				if(j == ciu_c12)
                {
					System.out.println("assigning udf_char12 as : "+strData);
					rdf.setUdfName18(strData);
                }
				//for long values
				if(j == ciu_l1)
                {
					System.out.println("assigning udf_int1 as : "+strData);
					// As with the customer longs, a non-integer value here becomes null in the
					// contact's field.
					rdf.setUdfName1(parseValue(strData,"int",null));
                }
				if(j == ciu_l2)
                {
					System.out.println("assigning udf_int2 as : "+strData);
					rdf.setUdfName2(parseValue(strData,"int",null));
                }
				if(j == ciu_l3)
                {
					System.out.println("assigning udf_int1 as : "+strData);
					rdf.setUdfName11(parseValue(strData,"int",null));
                }
				if(j == ciu_l4)
                {
					System.out.println("assigning udf_int2 as : "+strData);
					rdf.setUdfName12(parseValue(strData,"int",null));
                }
				//date
				if(j == ciu_d1)
                {
					System.out.println("assigning udf_date1 as : "+strData);
					// Contact dates use the cudf formats, so a customer and a contact column in
					// the same file may use different date layouts.
					rdf.setUdfName9(parseValue(strData,"date",cudf_date1_fmt));
                }
				if(j == ciu_d2)
                {
					System.out.println("assigning udf_date2 as : "+strData);
					rdf.setUdfName10(parseValue(strData,"date",cudf_date2_fmt));
                }
				if(j == ciu_d3)
                {
					System.out.println("assigning udf_date3 as : "+strData);
					rdf.setUdfName19(parseValue(strData,"date",cudf_date3_fmt));
                }
				if(j == ciu_d4)
                {
					System.out.println("assigning udf_date4 as : "+strData);
					rdf.setUdfName20(parseValue(strData,"date",cudf_date4_fmt));
                }
                //username & password for requesters
                if(j == iusername)
                {
                    System.out.println("assigning username as : "+strData);
                    // This is set only when a username mapping was given. Otherwise rdf's username
                    // is left untouched before addUserDetails or saveUserDetails receives the
                    // form.
                    rdf.setUserName(strData);
                }
                if(j == ipassword)
                {
                    System.out.println("assigning password as : <--not printing-->");
                    rdf.setUserPwd(strData);
                }
				if(j == icdesc)
                {
                    System.out.println("assigning contact description as : "+strData);
                    // Only the contact takes a description from the CSV. The customer keeps "No
                    // Description" whatever the row contains.
                    rdf.setDescription(strData);
                }

            }
            // The form contents are printed after every row is parsed, before any database change.
            printCustomerValues(cdf);
            // The password is masked in this output, but the other contact values, including the
            // email, are printed in full.
            printContactValues(rdf);

			// Only the email decides whether existing users are searched. Without an email, a name
			// alone leads to a new account manager being added.
			String emailAccMgr = acmf.getEmail();
			logger.log(Level.INFO,"emailAccMgr:"+emailAccMgr);
			String nameAccMgr = acmf.getFullName();
			Long accMgrID = null;
			Long accMgrID1 = null;
			Long accMgrID2 = null;
			// dObject1 starts as an empty DataObject, so containsTable can be called on it later
			// without a null check. It is replaced only when addUserDetails runs.
			DataObject dObject1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Criteria ctAccMgr = null;
			Criteria ctAccMgr1 = null;
			Column colAccMgr1= null;
			Criteria cri1= null;
			Criteria cri2= null;
			Criteria criteria= null;
			// The account manager is matched by email in three steps: contact info id, then user
			// id, then membership of that user in depID. accMgrID2 is non-null only when the same
			// person is already in this department.
			if (emailAccMgr != null && !emailAccMgr.equals(""))
            {
				Column colAccMgr=new Column("AaaContactInfo","EMAILID");
				ctAccMgr=new Criteria(colAccMgr,emailAccMgr,QueryConstants.EQUAL,false);

				// Each lookup feeds the next: the contact info id picks the user, and that user id
				// is combined with depID. A null at any step leaves accMgrID2 null.
				accMgrID=(Long)DBUtilities.getInstance().getResultObject("AaaContactInfo",ctAccMgr,"CONTACTINFO_ID");
				logger.log(Level.INFO,"accMgrID"+accMgrID);

				colAccMgr1= new Column("AaaUserContactInfo","CONTACTINFO_ID");
				ctAccMgr1=new Criteria(colAccMgr1,accMgrID,QueryConstants.EQUAL);

				accMgrID1=(Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo",ctAccMgr1,"USER_ID");
				logger.log(Level.INFO,"accMgrID1"+accMgrID1);

				Column colum1= new Column("SDUser","USERID");
				 cri1= new Criteria(colum1,accMgrID1,QueryConstants.EQUAL);

				Column colum2= new Column("DepartmentUser","DEPARTMENTID");
				 cri2=new Criteria(colum2,depID,QueryConstants.EQUAL);

				// criteria is kept beyond this block. It re-reads the membership after the insert
				// below and supplies the sales rep id in the fallback lookup.
				criteria=cri1.and(cri2);

				accMgrID2=(Long)DBUtilities.getInstance().getResultObject("DepartmentUser",criteria,"USERID");
				logger.log(Level.INFO,"accMgrID2:"+accMgrID2);
			}
			if(accMgrID2 != null){
				System.out.println("ACCOUNTMANAGER IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");
				isAccountManagerAlreadyAvailable = true;
			}else{
				System.out.println("ACCOUNTMANAGER is NEW.  So ADDING the details");
			}
			
			if (emailAccMgr != null && !emailAccMgr.equals(""))
            {
				// The account manager is not in this department. A null accMgrID means no contact
				// with this email exists anywhere, so a new user is created. Otherwise the
				// existing user is attached to depID as an AccountManager before saving.
				if(accMgrID2 == null)
				{
					Long accMgrUserID = null;
                    Long accMgrUserID1 = null;
                    try
                    {
					    // A null accMgrID means no contact with this email exists in any
					    // department, so a completely new account manager user is created for
					    // depID.
					    if(accMgrID==null)
					    {
                            logger.log(Level.INFO, " Inside Add ACCOUNTMANAGER Details");
					        dObject1 = AccountManagersUtil.getInstance().addUserDetails(acmf,depID);
							System.out.println("dObject1:"+dObject1);
					    }
				        if(accMgrID != null)
				        {
					        DataObject dObj_accMgr = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					        // The contact info id is read again with the same ctAccMgr criterion,
					        // so it matches the value found before entering this branch.
					        accMgrID=(Long)DBUtilities.getInstance().getResultObject("AaaContactInfo",ctAccMgr,"CONTACTINFO_ID");

							Column c11 = new Column("AaaUserContactInfo","CONTACTINFO_ID");
							Criteria crit11 = new Criteria(c11,accMgrID,QueryConstants.EQUAL);
							accMgrUserID=(Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo",crit11,"USER_ID");
							System.out.println("accMgrUserID:"+accMgrUserID);
							Row r_accmgr_dept = new Row("DepartmentUser");
                            r_accmgr_dept.set("DEPARTMENTID",depID);
                            r_accmgr_dept.set("USERID",accMgrUserID);
                            // USERTYPE marks this membership as an account manager. Contacts
                            // linked the same way further down get "Contact".
                            r_accmgr_dept.set("USERTYPE","AccountManager");

                            dObj_accMgr.addRow(r_accmgr_dept);

                            // The membership is written before saveUserDetails, so the
                            // DepartmentUser lookup that follows can find the new row.
                            ResourcesUtil.getInstance().getPersistenceRemote().update(dObj_accMgr);

							// This re-reads the membership just written, so accMgrID2 is the
							// department user id passed to saveUserDetails.
							accMgrID2=(Long)DBUtilities.getInstance().getResultObject("DepartmentUser",criteria,"USERID");
							System.out.println("accMgrID2:"+accMgrID2);
							AccountManagersUtil.getInstance().saveUserDetails(acmf,accMgrID2,depID);

				        }
					    // One success is counted whether the manager was newly created or an
					    // existing user was linked to depID. An exception in either path is
					    // counted as a failure instead.
					    accaddSuccess++;
			        }
                    catch (Exception ettn)
                    {
					    System.out.println("Error when adding.  Continuing ACCOUNT MANAGER");
					    ettn.printStackTrace();
					    accaddFailure++;
                    }
				}
                else if(accMgrID2 != null)
                {
                    try
					{
						logger.log(Level.INFO, "Inside update save ACCOUNTMANAGER Details");
						// The manager already belongs to depID, so only its details are saved,
						// keyed by the department user id found above.
						AccountManagersUtil.getInstance().saveUserDetails(acmf,accMgrID2,depID);
                        accupdateSuccess++;
					}
                    catch (Exception epn)
                    {
						System.out.println("Error in updating... Continuing ACCOUNT MANAGER");
						epn.printStackTrace();
						accaddFailure++;
					}
                }
				// The customer's sales rep is the USER_ID of a newly added account manager.
				// Otherwise it is taken from the existing DepartmentUser match, and it stays unset
				// if that lookup finds nothing.
				if(dObject1 != null && dObject1.containsTable("AaaUser"))
                {
					System.out.println("Going inside the accmanager  section");
					Row r = dObject1.getFirstRow("AaaUser");
					// The id is stored as a string, so USER_ID 42 becomes "42" on the customer
					// form.
					cdf.setSalesRepID(r.get("USER_ID")+"");
					System.out.println("ACCCMGR ID :: "+r.get("USER_ID"));
				}
                else
                {
					// This path runs when no new manager was added or addUserDetails returned no
					// AaaUser table. It reuses the membership criteria, so it finds both existing
					// and newly linked managers.
					Long  userID1 = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",criteria,"USERID");
					logger.log(Level.INFO,"userID1:"+userID1);
					if(userID1 != null)
						cdf.setSalesRepID(userID1.toString());
				}
			}else if(nameAccMgr!= null && !nameAccMgr.equals("") && (emailAccMgr == null || "".equals(emailAccMgr))){
				// Unlike the email branch, this call has no surrounding try, so a failure from
				// addUserDetails ends the whole import and no summary is returned.
				dObject1 = AccountManagersUtil.getInstance().addUserDetails(acmf,depID);

				if(dObject1 != null && dObject1.containsTable("AaaUser"))
				{
						Row r = dObject1.getFirstRow("AaaUser");
						// The new manager becomes the sales rep only if the returned DataObject
						// contains an AaaUser row. Otherwise the sales rep stays unset.
						cdf.setSalesRepID(r.get("USER_ID")+"");
				}
			}else{
			  // A row with neither an account manager email nor a name leaves the customer without
			  // a sales rep.
			  cdf.setSalesRepID(null);
			}
			
            // The customer name is read back here because it drives both the lookup and the
            // numbering of nameless customers.
            String orgName = cdf.getCustomerName();
            // Every nameless customer gets a distinct name, "Not Provided1", "Not Provided2" and
            // so on, counted across the whole import. Without this, every such row would match and
            // update the same organization.
            if (orgName != null && orgName.equals("Not Provided") ){
                orgName = "" + "Not Provided" + i;
                cdf.setCustomerName("Not Provided"+i);
                i++;

            }
			Long orgId= null;
			Criteria ct= null;
			Criteria  crite = null;
			Long accId = null;
			Criteria ctte = null;
			Criteria ct_acc1 = null;

		// dobj starts as an empty DataObject. If no add or save replaces it, the contact section
		// falls back to the Department_Account lookup.
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			logger.log(Level.INFO,"orgName : "+orgName);
			// With a null or empty name, no lookup runs and the customer is neither added nor
			// updated.
			if(orgName != null && !orgName.equals(""))
            {
		Column cl = new Column("AaaOrganization","NAME");
			// A numbered placeholder such as "Not Provided2" is looked up like any other name.
			// Because numbering restarts each import, it matches an organization of that name left
			// by an earlier import.
			ct=new Criteria(cl,orgName,QueryConstants.EQUAL,false);

			// orgId is looked up across all departments. Whether this department already has the
			// customer is decided only by the Department_Account query below.
			orgId=(Long)DBUtilities.getInstance().getResultObject("AaaOrganization",ct,"ORG_ID");
			Column col=new Column("Customer","CUSTOMER_ID");
			ctte=new Criteria(col,orgId,QueryConstants.EQUAL);

			Column col_acc1 = new Column("Department_Account","DEPARTMENTID");
			ct_acc1=new Criteria(col_acc1,depID,QueryConstants.EQUAL);

			crite=ctte.and(ct_acc1);

			accId=(Long)DBUtilities.getInstance().getResultObject("Department_Account",crite,"ACCOUNTID");
			logger.log(Level.INFO,"accId:"+accId);
			}
			// accId is set only when an organization with this name is already linked to depID
			// through Department_Account. An organization known only to other departments leaves
			// it null.
			if(accId != null){
				logger.log(Level.INFO,"CUSTOMER IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");
				isCustomerAlreadyAvailable = true;
			}else{
				logger.log(Level.INFO,"CUSTOMER IS NEW.  So ADDING the details");
			}
			if(orgName!=null && !orgName.equals("")){
				if(accId == null)
				{
					try
					{
						logger.log(Level.INFO,"Adding Customer Details...");
						// The organization name may already exist without being linked to this
						// department. In that case a new organization is created only when no
						// organization with that name exists at all.
						if(orgId == null)
							dobj = CustomersUtil.getInstance().addCustomerDetails(cdf,depID);
						// The organization exists in another department. It is linked to depID
						// through a Department_Account row and an Account_TopicGroup row with
						// topic group -1, then re-read and saved like an update.
						if(orgId!=null)
						{
							// orgId2 re-reads the organization with the same criterion, so it
							// holds the same id as orgId.
							Long orgId2=(Long)DBUtilities.getInstance().getResultObject("AaaOrganization",ct,"ORG_ID");
							
							DataObject dobject= ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

							Row r_acc_dept = new Row("Department_Account");
							r_acc_dept.set("DEPARTMENTID", depID);
							r_acc_dept.set("ACCOUNTID", orgId2);

							dobject.addRow(r_acc_dept);

							Row tg_row = new Row("Account_TopicGroup");
							// The topic group row is tied to the new Department_Account row
							// through DEPARTMENT_ACCOUNTID. Both rows are written in the single
							// update call below.
							tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
							tg_row.set("TOPICGROUPID", new Long(-1));

							dobject.addRow(tg_row);

							ResourcesUtil.getInstance().getPersistenceRemote().update(dobject);

							Criteria cri= ctte.and(ct_acc1);
							logger.log(Level.INFO,"cri:"+cri);
							// The account id is re-read with the same conditions as crite now that
							// the link exists, then passed to saveCustomerDetails as a string.
							accId=(Long)DBUtilities.getInstance().getResultObject("Department_Account",cri,"ACCOUNTID");
							dobj = CustomersUtil.getInstance().saveCustomerDetails(cdf,accId.toString(),depID);
							
						}
						// A null result counts as a failure and a non-null one as an addition. A
						// customer linked from another department therefore counts under ADDED,
						// not UPDATED.
						if(dobj == null) addFailure++; else addSuccess++;
					}
                    catch (Exception ettn)
                    {
						logger.log(Level.INFO,"Error when adding Customer.  Continuing");
						ettn.printStackTrace();
						// A thrown exception is counted here. addFailure is shared with rows that
						// failed to read, so FAILED mixes both causes.
						addFailure++;
					}
				}
                else if(accId != null)
                {
					try
					{
						Long deptID = null;
						logger.log(Level.INFO,"Editing Customer Details...");
						// The existing account linked to this department is updated in place with
						// the row's values.
						dobj = CustomersUtil.getInstance().saveCustomerDetails(cdf,accId.toString(),depID);
						// The update is counted once saveCustomerDetails returns without throwing,
						// whatever DataObject it returns.
						updateSuccess++;
					}
                    catch (Exception epn)
                    {
						logger.log(Level.INFO,"Error in updating... Continuing");
						epn.printStackTrace();
						// An update failure also lands in FAILED, because the summary has no
						// separate update-failure count.
						addFailure++;
					}
				}
			}
			// The contact is linked to the organization id from the DataObject returned by the add
			// or save, which may carry it under "AaaOrganization" or "org". If neither is present,
			// the id is re-read from Department_Account for this department.
			if(dobj != null && dobj.containsTable("AaaOrganization"))
            {
					System.out.println("Going inside the organization section");
					Row r = dobj.getFirstRow("AaaOrganization");
					// The organization id becomes the contact's customer id as a string, linking
					// the contact to the customer saved for this row.
					rdf.setCustomerID(r.get("ORG_ID")+"");
					System.out.println("ORG Id :: "+r.get("ORG_ID"));
			}else if(dobj!=null && dobj.containsTable("org")){
					System.out.println("Going inside the organization section");
					Row r = dobj.getFirstRow("org");
					rdf.setCustomerID(r.get("ORG_ID")+"");
					System.out.println("ORG Id :: "+r.get("ORG_ID"));
			}
            else
            {
					// When the customer name was empty, crite is still null here, because no
					// lookup was built for the row.
					Long  accId1 = (Long)DBUtilities.getInstance().getResultObject("Department_Account",crite,"ACCOUNTID");
					logger.log(Level.INFO,"accId1:"+accId1);
					if(accId1 != null)
						rdf.setCustomerID(accId1.toString());
			}

			// The email was lowercased during assignment, and the full name was built in the
			// column loop from the first and last name columns.
			String email1 = rdf.getEmail();
            String contactName = rdf.getFullName();
			Long contactinfoID = null;
			Long userConID = null;
			Long userID = null;
			Criteria cri = null;
			Criteria crit = null;
			Criteria ct3 = null;
			Criteria crit_user = null;
			 // dObject starts empty. Only addUserDetails replaces it, which the login mail step
			 // below relies on to tell new users from linked ones.
			 DataObject dObject= ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			 // A contact counts as existing only when the email belongs to a user of depID. The
			 // same email in another department leads to the add branch.
			 if (email1 != null && !email1.equals(""))
             {			
				// The email is lowercased to match the value stored at assignment time, where the
				// contact email was also lowercased.
				Criteria deptUserCrit = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), email1.toLowerCase(),QueryConstants.EQUAL);			
				deptUserCrit = deptUserCrit.and(new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),depID,QueryConstants.EQUAL));			
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaContactInfo"));			
				// The joins are left joins, but the depID condition on DepartmentUser keeps only
				// rows that reach a membership in this department.
				Join join = new Join("AaaContactInfo","AaaUserContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN);			
				sqi.addJoin(join);			
				join = new Join("AaaUserContactInfo","DepartmentUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN);			
				sqi.addJoin(join);			
				sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));			
				sqi.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));			
				sqi.setCriteria(deptUserCrit);			
				DataObject deptUserDobj = DataAccess.get(sqi);		
				if(deptUserDobj.containsTable("DepartmentUser")){	
					// With several matches, the first USERID the DataObject gives is used.
					userConID = (Long) deptUserDobj.getValue("DepartmentUser", "USERID", (Criteria)null);					
				}

              }
			if(userConID != null){
				logger.log(Level.INFO,"CONTACTS IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");
				isUserAlreadyAvailable = true;
			}else{
				logger.log(Level.INFO,"CONTACTS is NEW.  So ADDING the details");
			}
			if (email1 != null && !email1.equals(""))
            {			
				 if(userConID == null)			
			     {				
					Long contID = null;				
					try				
					{					
						// This search is not limited to depID. It finds the email's contact info
						// in any department, so an existing user can be linked instead of
						// duplicated.
						ct3=new Criteria(new Column("AaaContactInfo","EMAILID"),email1,QueryConstants.EQUAL,false);
						contactinfoID=(Long)DBUtilities.getInstance().getResultObject("AaaContactInfo",ct3,"CONTACTINFO_ID");
						if(contactinfoID!=null)
						{						
							contactinfoID=(Long)DBUtilities.getInstance().getResultObject("AaaContactInfo",ct3,"CONTACTINFO_ID");	
							Column c1 = new Column("AaaUserContactInfo","CONTACTINFO_ID");
							Criteria crit1 = new Criteria(c1,contactinfoID,QueryConstants.EQUAL);
							contID=(Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo",crit1,"USER_ID");						
						}					
						// Both ids present means the email belongs to an existing user outside
						// depID. That user gets a Contact membership and an update, while any
						// other case adds a new user.
						if(contactinfoID!= null && contID!=null)					
						{			
							DataObject dobje= ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

							contactinfoID=(Long)DBUtilities.getInstance().getResultObject("AaaContactInfo",ct3,"CONTACTINFO_ID");
							Column c1 = new Column("AaaUserContactInfo","CONTACTINFO_ID");
							Criteria crit1 = new Criteria(c1,contactinfoID,QueryConstants.EQUAL);
							contID=(Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo",crit1,"USER_ID");
							logger.log(Level.INFO,"contID:"+contID);
							Row r_user_dept = new Row("DepartmentUser");
                            r_user_dept.set("DEPARTMENTID",depID);
                            r_user_dept.set("USERID",contID);
                            r_user_dept.set("USERTYPE","Contact");

                            dobje.addRow(r_user_dept);
							// The membership is written before saveUserDetails, so the user is
							// saved as a member of depID.
							ResourcesUtil.getInstance().getPersistenceRemote().update(dobje);

							Long contactid1 = null;							
							// The user id is found again through getContactInfoIdByEmail and set
							// on rdf, so saveUserDetails updates that existing user instead of
							// creating one.
							contactid1 = getContactInfoIdByEmail(email1);
							Column col4 = new Column("AaaUserContactInfo","CONTACTINFO_ID");							
							Criteria ct4= new Criteria(col4,contactid1,QueryConstants.EQUAL);	
							Object userid = DBUtilities.getInstance().getResultObject("AaaUserContactInfo",ct4,"USER_ID");							
							if(userid != null)
							{							
								String userID1 = userid.toString();								
								rdf.setUserID(userID1);							
							}						
							UserAdminUtil.getInstance().saveUserDetails(rdf,"SDUser",depID);
						}					
						else					
						{						
							// The returned DataObject is kept in dObject, which supplies the user
							// id for the login mail below.
							dObject = UserAdminUtil.getInstance().addUserDetails(rdf,"SDUser",depID);					
						}					
				// The login-info mail reads USER_ID from the AaaUser row of the DataObject
				// returned by addUserDetails, or takes the id of the existing user linked above.
				// Any failure here is counted in caddFailure.
				if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info",depID)){				
						Long userIDD = dObject.containsTable("AaaUser") ? (Long)dObject.getFirstRow( "AaaUser" ).get( "USER_ID" ) : contID;			  
						String email = rdf.getEmail();
						String userName = rdf.getUserName();
						String userPwd = rdf.getUserPwd();
						String fullName = rdf.getFullName();
						// userIDD is the only value in this map taken from the database.
						// Everything else is the row's own data in rdf, including the password
						// from the CSV.
						HashMap ht = new HashMap();
						ht.put("userID",userIDD);
						ht.put("email", email);
						ht.put("userName", userName);
						ht.put("userPwd",userPwd);
						ht.put("fullName",fullName);
						ht.put("departmentID",depID);
						NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
					}	
						// One success is counted per contact, whether it was newly added or linked
						// from another department, and only after the optional mail has been sent.
						caddSuccess++;
					}				
					catch (Exception ettn)					
					{						
						logger.log(Level.INFO,"Error when adding CONTACt.  Continuing");						
						ettn.printStackTrace();						
						caddFailure++;					
					}				
				}			
				else if(userConID != null)			
				{				
					 System.out.println("Going to update");				
					 try					
					 {						
						Long contactid = null;	
						Long departID = null;
						Criteria cc = null;
						// The user id is looked up by email across all departments and set on rdf,
						// so saveUserDetails updates that user.
						contactid = getContactInfoIdByEmail(email1);
						Column col4 = new Column("AaaUserContactInfo","CONTACTINFO_ID");						
						Criteria ct4= new Criteria(col4,contactid,QueryConstants.EQUAL);						
						Object userid = DBUtilities.getInstance().getResultObject("AaaUserContactInfo",ct4,"USER_ID");						
						if(userid != null)						
						{							
							String userID1 = userid.toString();							
							rdf.setUserID(userID1);						
						}						
						// The contact already belongs to depID, so only the details are saved. No
						// membership row is written.
						UserAdminUtil.getInstance().saveUserDetails(rdf,"SDUser",depID);						
						cupdateSuccess++;					
					}					
					catch (Exception epn)					
					{						
							logger.log(Level.INFO,"Error in updating CONTACT... Continuing");						
							epn.printStackTrace();						
							// Update failures share caddFailure with add failures, so CFAILED
							// covers both.
							caddFailure++;					
						}				
					}			
				}		
			else if(contactName != null && !contactName.equals("") && (email1 == null || "".equals(email1))){
				 // A contact with a name but no email is added with no lookup and outside any try,
				 // so a failure ends the import. Its DataObject is discarded and no login mail is
				 // sent.
				 UserAdminUtil.getInstance().addUserDetails(rdf,"SDUser",depID);
				caddSuccess++;
			}			
			// Counts every data row that reached this point, whether its adds succeeded or not.
			// Rows that failed to read are counted in the catch above.
			totalEntries++;		
		}		
}	 
 /**
  * Normalizes a CSV value to the string stored in a user-defined field, or returns null when it
  * does not parse. For example, "int" turns "007" into "7" and "12.5" into null. "float" turns
  * "1.50" into "1.5". "date" parses with dateFormat and re-renders as "dd MMM yyyy, HH:mm:ss". Any
  * other type returns null.
  */
 String parseValue(String value, String type, String dateFormat){    
	String retValue = null;    
	// type is compared with equals, so a null type throws NullPointerException instead of
	// returning null. Every call in this class passes "int" or "date".
	if(type.equals("int")){		
		logger.log(Level.INFO,"An integer");		
		try
		{		   
			// Integer.parseInt accepts a leading sign, so "-5" gives "-5". A null value or
			// "3000000000" throws NumberFormatException, and the method returns null.
			retValue = Integer.parseInt(value)+"";		   
			logger.log(Level.INFO,"Parse sucessful");		
		}		
		catch(Exception etn)		
		{			
			System.out.println("Unparseable Integer");			
			return null;		
		}	
	}    
	else if(type.equals("float"))	 {		
		try
		{		
			logger.log(Level.INFO,"A float");		
			// Float.toString renders the parsed value, so "2" becomes "2.0" and "12345678" becomes
			// "1.2345678E7".
			retValue = Float.parseFloat(value)+"";	
		}		
		catch(Exception etn)		
		{			
			logger.log(Level.INFO,"Unparseable Float");			
			return null;	
		}
	}	
	else if(type.equals("date"))	
	{	
		 try
		 {		
			logger.log(Level.INFO,"A date");		
			// Any exception from either DateTime call returns null, for example a value that does
			// not match dateFormat.
			retValue = DateTime.longdateToString(DateTime.dateInLong(value,dateFormat),"dd MMM yyyy, HH:mm:ss");		
			logger.log(Level.INFO,"retValue date : "+retValue);		
			logger.log(Level.INFO,"Parse sucessful");	
		}	
		catch(Exception etn)	
		{		
			logger.log(Level.INFO,"Unparseable Date");		
			return null;	
		}
	}	
	// retValue is still null here only for an unrecognised type, since each recognised branch
	// either assigns it or returns null.
	return retValue;
} 
 /**
  * Prints the customer form to standard output between dashed lines, one getter per line. It has
  * no effect on the import.
  */
 void printCustomerValues(CustomersForm cdf){	
	System.out.println("-----------------------------------------------------");	
	System.out.println("getCustomerName : "+cdf.getCustomerName());	
	System.out.println("getEmoployees : "+cdf.getEmoployees());	
	System.out.println("getDoorNumber : "+cdf.getDoorNumber());	
	System.out.println("getStreet : "+cdf.getStreet());	
	// This line is labelled getLandmark but prints the city.
	System.out.println("getLandmark : "+cdf.getCity());	
	System.out.println("getPostalCode : "+cdf.getPostalCode());	
	System.out.println("getState : "+cdf.getState());	
	System.out.println("getCountry : "+cdf.getCountry());	
	System.out.println("getCustomerEmail : "+cdf.getCustomerEmail());	
	System.out.println("getCustomerPhone : "+cdf.getCustomerPhone());	
	System.out.println("getCustomerFax : "+cdf.getCustomerFax());	
	System.out.println("getCustomerUrl : "+cdf.getCustomerUrl());	
	System.out.println("getOrganizationID : "+cdf.getOrganizationID());	
	System.out.println("getCustomerIndustry :"+cdf.getCustomerIndustry());	
	System.out.println("getCustomerAnnualRevenue :"+cdf.getCustomerAnnualRevenue());	
	System.out.println("getCustomerTimeZone :"+cdf.getCustomerTimeZone());	
	System.out.println("getCustID :"+cdf.getCustID());	
	System.out.println("getUdfName1 : " + cdf.getUdfName1());        
	System.out.println("getUdfName2 : " + cdf.getUdfName2());        
	System.out.println("getUdfName3 : " + cdf.getUdfName3());        
	System.out.println("getUdfName4 : " + cdf.getUdfName4());        
	System.out.println("getUdfName5 : " + cdf.getUdfName5());        
	System.out.println("getUdfName6 : " + cdf.getUdfName6());        
	System.out.println("getUdfName7 : " + cdf.getUdfName7());        
	System.out.println("getUdfName8 : " + cdf.getUdfName8());        
	System.out.println("getUdfName9 : " + cdf.getUdfName9());        
	System.out.println("getUdfName10 : " + cdf.getUdfName10());        
	System.out.println("getUdfName11 : " + cdf.getUdfName11());        
	System.out.println("getUdfName12 : " + cdf.getUdfName12());        
	System.out.println("getUdfName13 : " + cdf.getUdfName13());        
	System.out.println("getUdfName14 : " + cdf.getUdfName14());        
	System.out.println("getUdfName15 : " + cdf.getUdfName15());        
	System.out.println("getUdfName16 : " + cdf.getUdfName16());        
	System.out.println("getUdfName17 : " + cdf.getUdfName17());        
	System.out.println("getUdfName18 : " + cdf.getUdfName18());        
	System.out.println("getUdfName19 : " + cdf.getUdfName19());        
	System.out.println("getUdfName20 : " + cdf.getUdfName20());         
	System.out.println("-----------------------------------------------------");

 }
 /**
  * Prints the contact form the same way as printCustomerValues, between dashed lines, one getter
  * per line.
  */
 void printContactValues(RequesterDefForm rdf){	
	System.out.println("-----------------------------------------------------");	
	System.out.println("getFullName : "+rdf.getFullName());	
	System.out.println("getEmployeeID : "+rdf.getEmployeeID());	
	System.out.println("getTitle : "+rdf.getTitle());	
	System.out.println("getCost : "+rdf.getCost());	
	System.out.println("getEmail : "+rdf.getEmail());	
	System.out.println("getPhone : "+rdf.getPhone());	
	System.out.println("getMobile : "+rdf.getMobile());	
	System.out.println("getCustomerID : "+rdf.getCustomerID());	
	System.out.println("getOrganizationName : "+rdf.getOrganizationName());	
	System.out.println("getDeptName : "+rdf.getDeptName());	
	System.out.println("getJobTitle : "+rdf.getJobTitle());	
	System.out.println("getSmsID : "+rdf.getSmsID());	
	System.out.println("getTimeZone : "+rdf.getTimeZone());	
	System.out.println("getLanguage : "+rdf.getLanguage());	
	System.out.println("getUserName : "+rdf.getUserName());	
	// The password is never printed, only a mask, even when one was set from the CSV.
	System.out.println("getUserPwd : <--not printing-->");	
	System.out.println("getDescription : "+rdf.getDescription());	
	System.out.println("getUdfName1 : " + rdf.getUdfName1());        
	System.out.println("getUdfName2 : " + rdf.getUdfName2());        
	System.out.println("getUdfName3 : " + rdf.getUdfName3());        
	System.out.println("getUdfName4 : " + rdf.getUdfName4());        
	System.out.println("getUdfName5 : " + rdf.getUdfName5());        
	System.out.println("getUdfName6 : " + rdf.getUdfName6());
	System.out.println("getUdfName7 : " + rdf.getUdfName7());
	System.out.println("getUdfName8 : " + rdf.getUdfName8());
	System.out.println("getUdfName9 : " + rdf.getUdfName9());
	System.out.println("getUdfName10 : " + rdf.getUdfName10());        
	System.out.println("getUdfName11 : " + rdf.getUdfName11());        
	System.out.println("getUdfName12 : " + rdf.getUdfName12());        
	System.out.println("getUdfName13 : " + rdf.getUdfName13());        
	System.out.println("getUdfName14 : " + rdf.getUdfName14());        
	System.out.println("getUdfName15 : " + rdf.getUdfName15());        
	System.out.println("getUdfName16 : " + rdf.getUdfName16());        
	System.out.println("getUdfName17 : " + rdf.getUdfName17());        
	System.out.println("getUdfName18 : " + rdf.getUdfName18());        
	System.out.println("getUdfName19 : " + rdf.getUdfName19());        
	System.out.println("getUdfName20 : " + rdf.getUdfName20());         
	System.out.println("-----------------------------------------------------");
	 
 }

/**
 * Returns the contact info id for an exact email match from any department, or null if no user has
 * that email. With several matches it returns the first value the DataObject gives.
 */
private Long getContactInfoIdByEmail(String email) throws Exception
{
	// The query starts from the user link table, so despite the left join it returns only contact
	// info rows that belong to a user.
	SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaUserContactInfo"));
	sqi.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN));
	sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
	sqi.setCriteria(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), email, QueryConstants.EQUAL));
	// DataAccess.get runs this query, while the writes in importCSVData go through ResourcesUtil's
	// persistence.
	DataObject dobj = DataAccess.get(sqi);
	if(dobj.containsTable("AaaContactInfo")){
		Object value = dobj.getValue("AaaContactInfo", "CONTACTINFO_ID", (Criteria)null);
		// The value is converted through its string form, so any numeric type the DataObject
		// returns becomes a Long.
		if(value != null)
			return new Long(value.toString());
	}
	return null;
}

/**
 * Maps COLUMNNAME to ALIASNAME for the Sales_Fields rows of the department's column aliases.
 * Errors are printed and whatever was collected so far is returned. A null column or alias makes
 * Hashtable.put throw, which stops collection at that row.
 */
public Hashtable getSalesAliasName(Long depID) throws Exception
{
	Hashtable salesAliasName=new Hashtable();
	try {
			// The filter is applied to the DataObject already fetched for depID. It selects rows
			// within it and does not query the database again.
			Criteria criFields 	= new Criteria(new Column("ColumnAliases","TABLENAME"),"Sales_Fields",QueryConstants.EQUAL);
			DataObject dObject = ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
			if (dObject.containsTable("ColumnAliases"))
			{
				// getRows with this criterion returns only the Sales_Fields rows. Rows for
				// customer or requester fields in the same DataObject are skipped.
				Iterator it = dObject.getRows("ColumnAliases",criFields);
				while (it.hasNext())
				{
						Row row 		= (Row)it.next();
						String colName 	=(String)row.get("COLUMNNAME");
						String aliasName=(String)row.get("ALIASNAME");
						// A later row with the same column name replaces the earlier alias in the
						// Hashtable.
						salesAliasName.put(colName,aliasName);
					
				}
			}
	}
	catch(Exception e)
	{
        e.printStackTrace();
	}
	// An empty table means the department has no Sales_Fields aliases or the fetch failed. The
	// caller cannot tell which.
	return salesAliasName;
}

	/**
	 * Maps COLUMNNAME to FIELD_TYPE for Sales_Fields. It has the same error handling as
	 * getSalesAliasName.
	 */
	public Hashtable getSalesFieldType(Long depID) throws Exception{
		Hashtable salesFieldType=new Hashtable();
		try{
			// Uses the same Sales_Fields filter as getSalesAliasName but collects a different
			// column from each row.
			Criteria criFields 	= new Criteria(new Column("ColumnAliases","TABLENAME"),"Sales_Fields",QueryConstants.EQUAL);
			// The alias DataObject is fetched again on each call, so a caller wanting both aliases
			// and types for one department causes two fetches.
			DataObject dObject = ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
			if (dObject.containsTable("ColumnAliases"))
			{
				Iterator it = dObject.getRows("ColumnAliases",criFields);
				while (it.hasNext())
				{
					Row row 		= (Row)it.next();
					String colName 	=(String)row.get("COLUMNNAME");
					// FIELD_TYPE values are stored as given, with no interpretation in this class.
					String fieldType=(String)row.get("FIELD_TYPE");
					salesFieldType.put(colName,fieldType);
					
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return salesFieldType;
	}
	
	/**
	 * Maps COLUMNNAME to ALIASNAME for Customer_Fields. Errors are printed and a possibly partial
	 * map is returned.
	 */
	public Hashtable getCustomerAliasName(Long depID) throws Exception{
		Hashtable customerAliasName=new Hashtable();
		try{
			
			// The DataObject is fetched before the criterion is built here. This order does not
			// change the result.
			DataObject dObject = ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
			Criteria criFields 	= new Criteria(new Column("ColumnAliases","TABLENAME"),"Customer_Fields",QueryConstants.EQUAL);
			if (dObject.containsTable("ColumnAliases"))
			{
				Iterator it = dObject.getRows("ColumnAliases",criFields);
				while (it.hasNext())
				{
						Row row 		= (Row)it.next();
						String colName 	=(String)row.get("COLUMNNAME");
						String aliasName=(String)row.get("ALIASNAME");
						// Duplicate column names keep the last alias read, as in the sales
						// version.
						customerAliasName.put(colName,aliasName);
					
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// A partial table is returned if an exception stopped the loop part way.
		return customerAliasName;
	}

	/**
	 * Maps COLUMNNAME to FIELD_TYPE for Customer_Fields, with the same error handling.
	 */
	public Hashtable getCustomerFieldType(Long depID) throws Exception{
		Hashtable customerFieldType=new Hashtable();
		try{
			
			// Same fetch and filter as getCustomerAliasName, differing only in the column
			// collected.
			DataObject dObject = ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
			Criteria criFields 	= new Criteria(new Column("ColumnAliases","TABLENAME"),"Customer_Fields",QueryConstants.EQUAL);
			if (dObject.containsTable("ColumnAliases"))
			{
				Iterator it = dObject.getRows("ColumnAliases",criFields);
				while (it.hasNext())
				{
						Row row 		= (Row)it.next();
						String colName 	=(String)row.get("COLUMNNAME");
						String fieldType=(String)row.get("FIELD_TYPE");
						// A null column name or type makes Hashtable.put throw. The catch below
						// then stops the loop at that row.
						customerFieldType.put(colName,fieldType);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return customerFieldType;
	}

	/**
	 * Maps COLUMNNAME to ALIASNAME for Requester_Fields, with the same error handling.
	 */
	public Hashtable getRequesterAliasName(Long depID) throws Exception{
		Hashtable requesterAliasName=new Hashtable();
		try{
			
			// Filtered on Requester_Fields, the contact side of the field aliases.
			DataObject dObject = ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
			Criteria criFields 	= new Criteria(new Column("ColumnAliases","TABLENAME"),"Requester_Fields",QueryConstants.EQUAL);
			if (dObject.containsTable("ColumnAliases"))
			{
				Iterator it = dObject.getRows("ColumnAliases",criFields);
				while (it.hasNext())
				{
						Row row 		= (Row)it.next();
						String colName 	=(String)row.get("COLUMNNAME");
						String aliasName=(String)row.get("ALIASNAME");
						// Later rows with the same column name overwrite earlier aliases.
						requesterAliasName.put(colName,aliasName);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return requesterAliasName;
	}

	/**
	 * Maps COLUMNNAME to FIELD_TYPE for Requester_Fields, with the same error handling.
	 */
	public Hashtable getRequesterFieldType(Long depID) throws Exception{
		Hashtable requesterFieldType=new Hashtable();
		try{
			
			// Same fetch and filter as getRequesterAliasName, differing only in the column
			// collected.
			DataObject dObject = ServiceDeskUtil.getInstance().getColumnAliasDO(depID);
			Criteria criFields 	= new Criteria(new Column("ColumnAliases","TABLENAME"),"Requester_Fields",QueryConstants.EQUAL);
			if (dObject.containsTable("ColumnAliases"))
			{
				Iterator it = dObject.getRows("ColumnAliases",criFields);
				while (it.hasNext())
				{
						Row row=(Row)it.next();
						String colName	=(String)row.get("COLUMNNAME");
						String fieldType=(String)row.get("FIELD_TYPE");
						// FIELD_TYPE is copied as stored, and a later duplicate column replaces
						// the earlier entry.
						requesterFieldType.put(colName,fieldType);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Errors were already printed in the catch, so the caller sees only a possibly partial or
		// empty table.
		return requesterFieldType;
	}
}
