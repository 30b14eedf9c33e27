/*
 * Imports customers, their account managers and their contacts into one department from a CSV
 * stream, using a column mapping stored in the database. importCSV skips past the first line and
 * then, for each later line, fills three forms. For every cell index it asks getHeaderPosition
 * which mapped key (the String fields below) sits at that index, and it uses parseValue for date
 * cells. Each row is then saved in a fixed order: account manager first, because its user ID
 * becomes the customer's sales rep; then the customer, whose ID is set on the contact; then the
 * contact. Counts of added, updated and failed rows come back in a Hashtable when the stream ends,
 * and getInstance hands out one shared instance.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.customer.form.CustomersForm;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.AccountManagerDefForm;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The instance fields are only read in the shown code. Counters, forms and the row counter used
 * for placeholder names are locals of importCSV, so nothing carries over between imports.
 */
public class CsvMapUtil {

	private static Logger logger = Logger.getLogger(CsvMapUtil.class.getName());

	/**
	 * Account mapping keys. Each value is compared with CsvMap.SCP_COLUMN in getHeaderPosition to
	 * find that field's column in the uploaded file, so changing a value stops that field from
	 * being matched.
	 */
	String accname = "Account_Name";
	String accaddress = "Address";
	String accphone = "Account_Phone";
	String accfax = "Account_Fax";
	String accwebsite = "Account_Website";
	String accstate = "Account_State";
	String accpostalcode = "Account_PostalCode";
	String acccity = "Account_City";
	String acccountry = "Account_Country";
	String accemail = "Account_Email";
	String accmgr = "Account_Manager";
	String accmgremail = "AccMgr_Email";
	String accmgrmobile = "AccMgr_Mobile";
	String accmgrphone = "AccMgr_Phone";
	String accmgrusername = "AccMgr_Username";
	String accmgruserpwd = "AccMgr_Userpwd";
	String accmgrconfirmuserpwd = "AccMgr_ConfirmUserpwd";

	/**
	 * Account date keys. Keys 1 and 2 fill customer UdfName9 and UdfName10, and keys 3 and 4 fill
	 * UdfName19 and UdfName20. Each cell is parsed with the CSV_DATEFORMAT stored on the CsvMap
	 * row for the same key.
	 */
	String accudfdatefmt1 = "Account_Udfdatefmt1";
	String accudfdatefmt2 = "Account_Udfdatefmt2";
	String accudfdatefmt3 = "Account_Udfdatefmt3";
	String accudfdatefmt4 = "Account_Udfdatefmt4";

	/**
	 * Account numeric keys. Keys 1 and 2 fill UdfName1 and UdfName2, and keys 3 and 4 fill
	 * UdfName11 and UdfName12; the cell text is stored as read, without parseValue.
	 */
	String accudflong1 = "Account_Udflong1";
	String accudflong2 = "Account_Udflong2";
	String accudflong3 = "Account_Udflong3";
	String accudflong4 = "Account_Udflong4";

	/**
	 * Account text keys. Keys 1 to 6 fill UdfName3 to UdfName8 and keys 7 to 12 fill UdfName13 to
	 * UdfName18, so key number and slot number differ.
	 */
	String accudfchar1 = "Account_Udfchar1";
	String accudfchar2 = "Account_Udfchar2";
	String accudfchar3 = "Account_Udfchar3";
	String accudfchar4 = "Account_Udfchar4";
	String accudfchar5 = "Account_Udfchar5";
	String accudfchar6 = "Account_Udfchar6";
	String accudfchar7 = "Account_Udfchar7";
	String accudfchar8 = "Account_Udfchar8";
	String accudfchar9 = "Account_Udfchar9";
	String accudfchar10 = "Account_Udfchar10";
	String accudfchar11 = "Account_Udfchar11";
	String accudfchar12 = "Account_Udfchar12";

	/**
	 * Contact keys, which fill the RequesterDefForm. The login name and password cells are also
	 * kept in locals so the contact step can decide whether the contact keeps a login.
	 */
	String conname = "Contact_Name";
	String conlastname = "Contact_lastname";
	String conemail = "Contact_Email";
	String conphone = "Contact_Phone";
	String conmobile = "Contact_Mobile";
	String conjobtitle = "Contact_JobTitle";
	String conloginname = "Contact_LoginName";
	String conpassword = "Contact_Password";
	String condescription = "Contact_Description";
	/**
	 * Contact date, numeric and text keys fill the same UdfName slots as their account
	 * counterparts, but on the contact form rather than the customer form.
	 */
	String cudfdatefmt1 = "Contact_Udfdatefmt1";
	String cudfdatefmt2 = "Contact_Udfdatefmt2";
	String cudfdatefmt3 = "Contact_Udfdatefmt3";
	String cudfdatefmt4 = "Contact_Udfdatefmt4";

	String cudflong1 = "Contact_Udflong1";
	String cudflong2 = "Contact_Udflong2";
	String cudflong3 = "Contact_Udflong3";
	String cudflong4 = "Contact_Udflong4";

	String cudfchar1 = "Contact_Udfchar1";
	String cudfchar2 = "Contact_Udfchar2";
	String cudfchar3 = "Contact_Udfchar3";
	String cudfchar4 = "Contact_Udfchar4";
	String cudfchar5 = "Contact_Udfchar5";
	String cudfchar6 = "Contact_Udfchar6";
	String cudfchar7 = "Contact_Udfchar7";
	String cudfchar8 = "Contact_Udfchar8";
	String cudfchar9 = "Contact_Udfchar9";
	String cudfchar10 = "Contact_Udfchar10";
	String cudfchar11 = "Contact_Udfchar11";
	String cudfchar12 = "Contact_Udfchar12";
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static CsvMapUtil csvMapUtil = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CsvMapUtil getInstance() throws Exception {
		if (csvMapUtil == null) {
			csvMapUtil = new CsvMapUtil();
		}
		return csvMapUtil;
	}

	/**
	 * Reads the stream decoded with fileEnc and returns counters as strings under TOTAL, ADDED,
	 * FAILED, UPDATED, CADDED, CFAILED, CUPDATED, NAME_UNAVAILABLE and UNKNOWN_ERROR. The counters
	 * are only written when the reader signals end of input. Example: three data lines where one
	 * customer is new, one already exists and one fails to save give TOTAL 3, ADDED 1, UPDATED 1
	 * and FAILED 1.
	 */
	public Hashtable importCSV(InputStream stream, String fileEnc, Long depID) {
		Hashtable addition_details = new Hashtable();
		Vector data = null;
		try {
			CSVReader reader = new CSVReader(new InputStreamReader(stream, fileEnc));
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
			Vector headers = new Vector();
			Vector csvValues = null;
			// Numbers placeholder customer names so they stay distinct within one import. It only
			// advances for a row whose name is exactly "Not Provided".
			int i = 1;
			try {
				// The first line is consumed as the header row, so data rows start at the second
				// line. Column positions come from the database mapping, not from these header
				// values. A failure here closes the reader and goes to the outer catch, which
				// returns an empty table.
				headers.addAll(reader.getAllFieldsInLine());
			} catch (Exception ettn) {
				ettn.printStackTrace();
				reader.close();
				throw ettn;
			}
			// Ends only through the EOFException catch, which returns the counters, or through an
			// IOException, which leaves via the outer catch.
			for (int k = 1; true; k++) {

				try {
					data = reader.getAllFieldsInLine();
					// getValueFromCsv drops null cells, so the index j used below counts only the
					// non-null cells of the line.
					csvValues = getValueFromCsv(data);
				} catch (EOFException eof) {
					System.out.println("Inside eof exception");
					addition_details.put("TOTAL", totalEntries + "");
					addition_details.put("ADDED", addSuccess + "");
					addition_details.put("FAILED", addFailure + "");
					addition_details.put("UPDATED", updateSuccess + "");
					addition_details.put("CADDED", caddSuccess + "");
					addition_details.put("CFAILED", caddFailure + "");
					addition_details.put("CUPDATED", cupdateSuccess + "");
					addition_details.put("NAME_UNAVAILABLE", nameUnavailable + "");
					addition_details.put("UNKNOWN_ERROR", unknownError + "");
					return addition_details;
				} catch (IOException ioe) {
					reader.close();
					throw ioe;
				} catch (Exception ettn) {
					ettn.printStackTrace();
					// The loop need not be aborted here, that particular line
					// can be skipped
					unknownError++;
					addFailure++;
					totalEntries++;
					continue;
				}
				// New forms for each row: cdf collects the customer, rdf the contact and acmf the
				// account manager. The customer description starts as an empty string rather than
				// null.
				CustomersForm cdf = new CustomersForm();
				cdf.setDescription("");
				RequesterDefForm rdf = new RequesterDefForm();
				AccountManagerDefForm acmf = new AccountManagerDefForm();
				String firstName = null;
				String lastName = null;
				boolean isCustomerAlreadyAvailable = false;
				boolean isUserAlreadyAvailable = false;
				String contactLoginName = null;
				String contactPassWord = null;
				// Finds the mapping set for this department by DEPARTMENTID; the query runs again
				// for every row.
				Criteria crit_depID = new Criteria(new Column("ScheduleCsvInfo", "DEPARTMENTID"), depID, QueryConstants.EQUAL);
				Long scheduleCsvID = (Long) DBUtilities.getInstance().getResultObject("ScheduleCsvInfo", crit_depID, "SCHEDULECSVINFOID");
				try {
					// For each cell index j, every mapped key is checked in turn, and a field
					// takes the cell only when its stored HEADER_POSITION equals j. Each
					// getHeaderPosition call is a database query, so one row costs about the
					// number of cells times the number of keys in queries.
					for (int j = 0; j < csvValues.size(); j++) {
						String strData = (String) csvValues.get(j);

						// Position lookup pattern used for every key below: fetch the joined
						// CsvHeader and CsvMap rows for this key, read HEADER_POSITION as a Long
						// and narrow it to int for comparison with j. Example: if Account_Name has
						// position 2, the third non-null cell becomes the customer name.
						DataObject accNameDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accname);
						Long accNamePosition = null;
						int accName = 0;
						// containsTable is false when this mapping has no header row for the key,
						// and the key is then skipped for this cell.
						if (accNameDO != null && accNameDO.containsTable("CsvHeader")) {
							Row accRow = accNameDO.getRow("CsvHeader");
							if (accRow != null) {
								accNamePosition = (Long) accRow.get("HEADER_POSITION");
								accName = accNamePosition.intValue();
							}
							if (j == accName) {
								logger.log(Level.INFO, "accName:" + accName);
								logger.log(Level.INFO, "j:" + j);
								// An empty name is only reported and is still stored. The customer
								// step later skips both add and update when the name is null or
								// empty.
								if (strData == null || strData.equals("")) {
									System.out.println("Customer name is empty.  So adding a dummy entry");
								}
								cdf.setCustomerName(strData);
							}
						}
						// The remaining account columns fax, phone, website, state, postal code,
						// street, city, country and email follow the same lookup and go straight
						// onto cdf as text.
						DataObject accFaxDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accfax);
						Long accFaxPosition = null;
						int accFax = 0;
						if (accFaxDO != null && accFaxDO.containsTable("CsvHeader")) {
							Row accFaxRow = accFaxDO.getRow("CsvHeader");
							if (accFaxRow != null) {
								accFaxPosition = (Long) accFaxRow.get("HEADER_POSITION");
								accFax = accFaxPosition.intValue();
							}
							if (j == accFax) {
								cdf.setCustomerFax(strData);
							}
						}
						DataObject accPhoneDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accphone);
						Long accPhonePosition = null;
						int accPhone = 0;
						if (accPhoneDO != null && accPhoneDO.containsTable("CsvHeader")) {
							Row accPhoneRow = accPhoneDO.getRow("CsvHeader");
							if (accPhoneRow != null) {
								accPhonePosition = (Long) accPhoneRow.get("HEADER_POSITION");
								accPhone = accPhonePosition.intValue();
							}
							if (j == accPhone) {
								cdf.setCustomerPhone(strData);
							}
						}
						DataObject accWebsiteDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accwebsite);
						Long accWebsitePosition = null;
						int accWebsite = 0;
						if (accWebsiteDO != null && accWebsiteDO.containsTable("CsvHeader")) {
							Row accWebsiteRow = accWebsiteDO.getRow("CsvHeader");
							if (accWebsiteRow != null) {
								accWebsitePosition = (Long) accWebsiteRow.get("HEADER_POSITION");
								accWebsite = accWebsitePosition.intValue();
							}
							if (j == accWebsite) {
								cdf.setCustomerUrl(strData);
							}
						}
						DataObject accStateDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accstate);
						Long accStatePosition = null;
						int accState = 0;
						if (accStateDO != null && accStateDO.containsTable("CsvHeader")) {
							Row accStateRow = accStateDO.getRow("CsvHeader");
							if (accStateRow != null) {
								accStatePosition = (Long) accStateRow.get("HEADER_POSITION");
								accState = accStatePosition.intValue();
							}
							if (j == accState) {
								cdf.setState(strData);
							}
						}
						DataObject accPostalcodeDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accpostalcode);
						Long accPostalcodePosition = null;
						int accPostal = 0;
						if (accPostalcodeDO != null && accPostalcodeDO.containsTable("CsvHeader")) {
							Row accPostalcodeRow = accPostalcodeDO.getRow("CsvHeader");
							if (accPostalcodeRow != null) {
								accPostalcodePosition = (Long) accPostalcodeRow.get("HEADER_POSITION");
								accPostal = accPostalcodePosition.intValue();
							}
							if (j == accPostal) {
								cdf.setPostalCode(strData);
							}
						}
						DataObject accAddressDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accaddress);
						Long accAddressPosition = null;
						int accAddress = 0;
						if (accAddressDO != null && accAddressDO.containsTable("CsvHeader")) {
							Row accAddressRow = accAddressDO.getRow("CsvHeader");
							if (accAddressRow != null) {
								accAddressPosition = (Long) accAddressRow.get("HEADER_POSITION");
								accAddress = accAddressPosition.intValue();
							}
							if (j == accAddress) {
								cdf.setStreet(strData);
							}
						}
						DataObject accCityDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.acccity);
						Long accCityPosition = null;
						int accCity = 0;
						if (accCityDO != null && accCityDO.containsTable("CsvHeader")) {
							Row accCityRow = accCityDO.getRow("CsvHeader");
							if (accCityRow != null) {
								accCityPosition = (Long) accCityRow.get("HEADER_POSITION");
								accCity = accCityPosition.intValue();
							}
							if (j == accCity) {
								cdf.setCity(strData);
							}
						}
						DataObject accCountryDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.acccountry);
						Long accCountryPosition = null;
						int accCountry = 0;
						if (accCountryDO != null && accCountryDO.containsTable("CsvHeader")) {
							Row accCountryRow = accCountryDO.getRow("CsvHeader");
							if (accCountryRow != null) {
								accCountryPosition = (Long) accCountryRow.get("HEADER_POSITION");
								accCountry = accCountryPosition.intValue();
							}
							if (j == accCountry) {
								cdf.setCountry(strData);
							}
						}
						DataObject accEmailDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accemail);
						Long accEmailPosition = null;
						int accEmail = 0;
						if (accEmailDO != null && accEmailDO.containsTable("CsvHeader")) {
							Row accEmailRow = accEmailDO.getRow("CsvHeader");
							if (accEmailRow != null) {
								accEmailPosition = (Long) accEmailRow.get("HEADER_POSITION");
								accEmail = accEmailPosition.intValue();
							}
							if (j == accEmail) {
								cdf.setCustomerEmail(strData);
							}
						}
						// Account manager fields go onto acmf. Its email decides later whether the
						// manager is matched to an existing user or created.
						DataObject accMgrDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accmgr);
						Long accMgrPosition = null;
						int accMgr = 0;
						if (accMgrDO != null && accMgrDO.containsTable("CsvHeader")) {
							Row accMgrRow = accMgrDO.getRow("CsvHeader");
							if (accMgrRow != null) {
								accMgrPosition = (Long) accMgrRow.get("HEADER_POSITION");
								accMgr = accMgrPosition.intValue();
							}
							if (j == accMgr) {
								acmf.setFullName(strData);
							}
						}
						DataObject accMgrEmailDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accmgremail);
						Long accMgrEmailPosition = null;
						int accMgrEmail = 0;
						if (accMgrEmailDO != null && accMgrEmailDO.containsTable("CsvHeader")) {
							Row accMgrEmailRow = accMgrEmailDO.getRow("CsvHeader");
							if (accMgrEmailRow != null) {
								accMgrEmailPosition = (Long) accMgrEmailRow.get("HEADER_POSITION");
								accMgrEmail = accMgrEmailPosition.intValue();
							}
							if (j == accMgrEmail) {
								acmf.setEmail(strData);
							}
						}
						DataObject accMgrMobileDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accmgrmobile);
						Long accMgrMobilePosition = null;
						int accMgrMobile = 0;
						if (accMgrMobileDO != null && accMgrMobileDO.containsTable("CsvHeader")) {
							Row accMgrMobileRow = accMgrMobileDO.getRow("CsvHeader");
							if (accMgrMobileRow != null) {
								accMgrMobilePosition = (Long) accMgrMobileRow.get("HEADER_POSITION");
								accMgrMobile = accMgrMobilePosition.intValue();
							}
							if (j == accMgrMobile) {
								acmf.setMobile(strData);
							}
						}
						DataObject accMgrPhoneDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accmgrphone);
						Long accMgrPhonePosition = null;
						int accMgrPhone = 0;
						if (accMgrPhoneDO != null && accMgrPhoneDO.containsTable("CsvHeader")) {
							Row accMgrPhoneRow = accMgrPhoneDO.getRow("CsvHeader");
							if (accMgrPhoneRow != null) {
								accMgrPhonePosition = (Long) accMgrPhoneRow.get("HEADER_POSITION");
								accMgrPhone = accMgrPhonePosition.intValue();
							}
							if (j == accMgrPhone) {
								acmf.setPhone(strData);
							}
						}
						DataObject accMgrUserNameDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accmgrusername);
						Long accMgrUserNamePosition = null;
						int accMgrUserName = 0;
						if (accMgrUserNameDO != null && accMgrUserNameDO.containsTable("CsvHeader")) {
							Row accMgrUserNameRow = accMgrUserNameDO.getRow("CsvHeader");
							if (accMgrUserNameRow != null) {
								accMgrUserNamePosition = (Long) accMgrUserNameRow.get("HEADER_POSITION");
								accMgrUserName = accMgrUserNamePosition.intValue();
							}
							if (j == accMgrUserName) {
								acmf.setUserName(strData);
							}
						}
						DataObject accMgrUserPwdDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accmgruserpwd);
						Long accMgrUserPwdPosition = null;
						int accMgrUserPwd = 0;
						if (accMgrUserPwdDO != null && accMgrUserPwdDO.containsTable("CsvHeader")) {
							Row accMgrUserPwdRow = accMgrUserPwdDO.getRow("CsvHeader");
							if (accMgrUserPwdRow != null) {
								accMgrUserPwdPosition = (Long) accMgrUserPwdRow.get("HEADER_POSITION");
								accMgrUserPwd = accMgrUserPwdPosition.intValue();
							}
							// The password and its confirmation are copied separately, so any
							// check that they agree happens in AccountManagersUtil, not here.
							if (j == accMgrUserPwd) {
								acmf.setUserPwd(strData);
							}
						}
						DataObject accMgrConfirmUserPwdDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID,
								this.accmgrconfirmuserpwd);
						Long accMgrConfirmUserPwdPosition = null;
						int accMgrConfirmUserPwd = 0;
						if (accMgrConfirmUserPwdDO != null && accMgrConfirmUserPwdDO.containsTable("CsvHeader")) {
							Row accMgrConfirmUserPwdRow = accMgrConfirmUserPwdDO.getRow("CsvHeader");
							if (accMgrConfirmUserPwdRow != null) {
								accMgrConfirmUserPwdPosition = (Long) accMgrConfirmUserPwdRow.get("HEADER_POSITION");
								accMgrConfirmUserPwd = accMgrConfirmUserPwdPosition.intValue();
							}
							if (j == accMgrConfirmUserPwd) {
								acmf.setConfirmUserPwd(strData);
							}
						}

						// Contact fields go onto rdf and later drive the contact add or update.
						DataObject conNameDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conname);
						Long conNamePosition = null;
						int conName = 0;
						if (conNameDO != null && conNameDO.containsTable("CsvHeader")) {
							Row conNameRow = conNameDO.getRow("CsvHeader");
							if (conNameRow != null) {
								conNamePosition = (Long) conNameRow.get("HEADER_POSITION");
								conName = conNamePosition.intValue();
							}
							if (j == conName) {
								rdf.setFullName(strData);
							}
						}
						DataObject conLastNameDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conlastname);
						Long conLastNamePosition = null;
						int conLastName = 0;
						if (conLastNameDO != null && conLastNameDO.containsTable("CsvHeader")) {
							Row conLastNameRow = conLastNameDO.getRow("CsvHeader");
							if (conLastNameRow != null) {
								conLastNamePosition = (Long) conLastNameRow.get("HEADER_POSITION");
								conLastName = conLastNamePosition.intValue();
							}
							if (j == conLastName) {
								rdf.setLastName(strData);
							}
						}
						DataObject conPhoneDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conphone);
						Long conPhonePosition = null;
						int conPhone = 0;
						if (conPhoneDO != null && conPhoneDO.containsTable("CsvHeader")) {
							Row conPhoneRow = conPhoneDO.getRow("CsvHeader");
							if (conPhoneRow != null) {
								conPhonePosition = (Long) conPhoneRow.get("HEADER_POSITION");
								conPhone = conPhonePosition.intValue();
							}
							if (j == conPhone) {
								rdf.setPhone(strData);
							}
						}
						DataObject conMobileDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conmobile);
						Long conMobilePosition = null;
						int conMobile = 0;
						if (conMobileDO != null && conMobileDO.containsTable("CsvHeader")) {
							Row conMobileRow = conMobileDO.getRow("CsvHeader");
							if (conMobileRow != null) {
								conMobilePosition = (Long) conMobileRow.get("HEADER_POSITION");
								conMobile = conMobilePosition.intValue();
							}
							if (j == conMobile) {
								rdf.setMobile(strData);
							}
						}
						DataObject conJobTitleDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conjobtitle);
						Long conJobTitlePosition = null;
						int conJobTitle = 0;
						if (conJobTitleDO != null && conJobTitleDO.containsTable("CsvHeader")) {
							Row conJobTitleRow = conJobTitleDO.getRow("CsvHeader");
							if (conJobTitleRow != null) {
								conJobTitlePosition = (Long) conJobTitleRow.get("HEADER_POSITION");
								conJobTitle = conJobTitlePosition.intValue();
							}
							if (j == conJobTitle) {
								rdf.setJobTitle(strData);
							}
						}
						DataObject conLoginNameDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conloginname);
						Long conLoginNamePosition = null;
						int conLoginName = 0;
						if (conLoginNameDO != null && conLoginNameDO.containsTable("CsvHeader")) {
							Row conLoginNameRow = conLoginNameDO.getRow("CsvHeader");
							if (conLoginNameRow != null) {
								conLoginNamePosition = (Long) conLoginNameRow.get("HEADER_POSITION");
								conLoginName = conLoginNamePosition.intValue();
							}
							// The raw login name is also kept in contactLoginName, because the
							// contact step uses it to decide whether an existing login is removed
							// or its password reset.
							if (j == conLoginName) {
								rdf.setUserName(strData);
								contactLoginName = strData;
							}
						}
						DataObject conPasswordDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conpassword);
						Long conPasswordPosition = null;
						int conPassword = 0;
						if (conPasswordDO != null && conPasswordDO.containsTable("CsvHeader")) {
							Row conPasswordRow = conPasswordDO.getRow("CsvHeader");
							if (conPasswordRow != null) {
								conPasswordPosition = (Long) conPasswordRow.get("HEADER_POSITION");
								conPassword = conPasswordPosition.intValue();
							}
							// The raw password is kept in contactPassWord for the same login
							// decision as the login name.
							if (j == conPassword) {
								rdf.setUserPwd(strData);
								contactPassWord = strData;
							}
						}
						DataObject conDescriptionDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.condescription);
						Long conDescriptionPosition = null;
						int conDescription = 0;
						if (conDescriptionDO != null && conDescriptionDO.containsTable("CsvHeader")) {
							Row conDescriptionRow = conDescriptionDO.getRow("CsvHeader");
							if (conDescriptionRow != null) {
								conDescriptionPosition = (Long) conDescriptionRow.get("HEADER_POSITION");
								conDescription = conDescriptionPosition.intValue();
							}
							if (j == conDescription) {
								rdf.setDescription(strData);
							}
						}
						DataObject conEmailDO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.conemail);
						Long conEmailPosition = null;
						int conEmail = 0;
						if (conEmailDO != null && conEmailDO.containsTable("CsvHeader")) {
							Row conEmailRow = conEmailDO.getRow("CsvHeader");
							if (conEmailRow != null) {
								conEmailPosition = (Long) conEmailRow.get("HEADER_POSITION");
								conEmail = conEmailPosition.intValue();
							}
							if (j == conEmail) {
								rdf.setEmail(strData);
							}
						}
						// Customer text slots, starting with key 1 going to UdfName3; the jump to
						// UdfName13 at key 7 follows the slot layout noted at the key fields.
						DataObject accUdfChar1DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar1);
						Long accUdfChar1Position = null;
						int accUdfChar1 = 0;
						if (accUdfChar1DO != null && accUdfChar1DO.containsTable("CsvHeader")) {
							Row accUdfChar1Row = accUdfChar1DO.getRow("CsvHeader");
							if (accUdfChar1Row != null) {
								accUdfChar1Position = (Long) accUdfChar1Row.get("HEADER_POSITION");
								accUdfChar1 = accUdfChar1Position.intValue();
							}
							if (j == accUdfChar1) {
								cdf.setUdfName3(strData);
							}
						}
						DataObject accUdfChar2DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar2);
						Long accUdfChar2Position = null;
						int accUdfChar2 = 0;
						if (accUdfChar2DO != null && accUdfChar2DO.containsTable("CsvHeader")) {
							Row accRow = accUdfChar2DO.getRow("CsvHeader");
							if (accRow != null) {
								accUdfChar2Position = (Long) accRow.get("HEADER_POSITION");
								accUdfChar2 = accUdfChar2Position.intValue();
							}
							if (j == accUdfChar2) {
								cdf.setUdfName4(strData);
							}
						}
						DataObject accUdfChar3DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar3);
						Long accUdfChar3Position = null;
						int accUdfChar3 = 0;
						if (accUdfChar3DO != null && accUdfChar3DO.containsTable("CsvHeader")) {
							Row accUdfChar3Row = accUdfChar3DO.getRow("CsvHeader");
							if (accUdfChar3Row != null) {
								accUdfChar3Position = (Long) accUdfChar3Row.get("HEADER_POSITION");
								accUdfChar3 = accUdfChar3Position.intValue();
							}
							if (j == accUdfChar3) {
								cdf.setUdfName5(strData);
							}
						}
						DataObject accUdfChar4DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar4);
						Long accUdfChar4Position = null;
						int accUdfChar4 = 0;
						if (accUdfChar4DO != null && accUdfChar4DO.containsTable("CsvHeader")) {
							Row accUdfChar4Row = accUdfChar4DO.getRow("CsvHeader");
							if (accUdfChar4Row != null) {
								accUdfChar4Position = (Long) accUdfChar4Row.get("HEADER_POSITION");
								accUdfChar4 = accUdfChar4Position.intValue();
							}
							if (j == accUdfChar4) {
								cdf.setUdfName6(strData);
							}
						}
						DataObject accUdfChar5DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar5);
						Long accUdfChar5Position = null;
						int accUdfChar5 = 0;
						if (accUdfChar5DO != null && accUdfChar5DO.containsTable("CsvHeader")) {
							Row accUdfChar5Row = accUdfChar5DO.getRow("CsvHeader");
							if (accUdfChar5Row != null) {
								accUdfChar5Position = (Long) accUdfChar5Row.get("HEADER_POSITION");
								accUdfChar5 = accUdfChar5Position.intValue();
							}
							if (j == accUdfChar5) {
								cdf.setUdfName7(strData);
							}
						}
						DataObject accUdfChar6DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar6);
						Long accUdfChar6Position = null;
						int accUdfChar6 = 0;
						if (accUdfChar6DO != null && accUdfChar6DO.containsTable("CsvHeader")) {
							Row accUdfChar6Row = accUdfChar6DO.getRow("CsvHeader");
							if (accUdfChar6Row != null) {
								accUdfChar6Position = (Long) accUdfChar6Row.get("HEADER_POSITION");
								accUdfChar6 = accUdfChar6Position.intValue();
							}
							if (j == accUdfChar6) {
								cdf.setUdfName8(strData);
							}
						}
						DataObject accUdfChar7DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar7);
						Long accUdfChar7Position = null;
						int accUdfChar7 = 0;
						if (accUdfChar7DO != null && accUdfChar7DO.containsTable("CsvHeader")) {
							Row accUdfChar7Row = accUdfChar7DO.getRow("CsvHeader");
							if (accUdfChar7Row != null) {
								accUdfChar7Position = (Long) accUdfChar7Row.get("HEADER_POSITION");
								accUdfChar7 = accUdfChar7Position.intValue();
							}
							if (j == accUdfChar7) {
								cdf.setUdfName13(strData);
							}
						}
						DataObject accUdfChar8DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar8);
						Long accUdfChar8Position = null;
						int accUdfChar8 = 0;
						if (accUdfChar8DO != null && accUdfChar8DO.containsTable("CsvHeader")) {
							Row accUdfChar8Row = accUdfChar8DO.getRow("CsvHeader");
							if (accUdfChar8Row != null) {
								accUdfChar8Position = (Long) accUdfChar8Row.get("HEADER_POSITION");
								accUdfChar8 = accUdfChar8Position.intValue();
							}
							if (j == accUdfChar8) {
								cdf.setUdfName14(strData);
							}
						}
						DataObject accUdfChar9DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar9);
						Long accUdfChar9Position = null;
						int accUdfChar9 = 0;
						if (accUdfChar9DO != null && accUdfChar9DO.containsTable("CsvHeader")) {
							Row accUdfChar9Row = accUdfChar9DO.getRow("CsvHeader");
							if (accUdfChar9Row != null) {
								accUdfChar9Position = (Long) accUdfChar9Row.get("HEADER_POSITION");
								accUdfChar9 = accUdfChar9Position.intValue();
							}
							if (j == accUdfChar9) {
								cdf.setUdfName15(strData);
							}
						}

						DataObject accUdfChar10DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar10);
						Long accUdfChar10Position = null;
						int accUdfChar10 = 0;
						if (accUdfChar10DO != null && accUdfChar10DO.containsTable("CsvHeader")) {
							Row accUdfCharRow = accUdfChar10DO.getRow("CsvHeader");
							if (accUdfCharRow != null) {
								accUdfChar10Position = (Long) accUdfCharRow.get("HEADER_POSITION");
								accUdfChar10 = accUdfChar10Position.intValue();
							}
							if (j == accUdfChar10) {
								cdf.setUdfName16(strData);
							}
						}
						DataObject accUdfChar11DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar11);
						Long accUdfChar11Position = null;
						int accUdfChar11 = 0;
						if (accUdfChar11DO != null && accUdfChar11DO.containsTable("CsvHeader")) {
							Row accUdfChar11Row = accUdfChar11DO.getRow("CsvHeader");
							if (accUdfChar11Row != null) {
								accUdfChar11Position = (Long) accUdfChar11Row.get("HEADER_POSITION");
								accUdfChar11 = accUdfChar11Position.intValue();
							}
							if (j == accUdfChar11) {
								cdf.setUdfName17(strData);
							}
						}
						DataObject accUdfChar12DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfchar12);
						Long accUdfChar12Position = null;
						int accUdfChar12 = 0;
						if (accUdfChar12DO != null && accUdfChar12DO.containsTable("CsvHeader")) {
							Row accUdfChar12Row = accUdfChar12DO.getRow("CsvHeader");
							if (accUdfChar12Row != null) {
								accUdfChar12Position = (Long) accUdfChar12Row.get("HEADER_POSITION");
								accUdfChar12 = accUdfChar12Position.intValue();
							}
							if (j == accUdfChar12) {
								cdf.setUdfName18(strData);
							}
						}
						// Numeric fields are stored as raw text; no int or float conversion is
						// applied here.
						DataObject accUdfLong1DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudflong1);
						Long accUdfLong1Position = null;
						int accUdfLong1 = 0;
						if (accUdfLong1DO != null && accUdfLong1DO.containsTable("CsvHeader")) {
							Row accUdfLong1Row = accUdfLong1DO.getRow("CsvHeader");
							if (accUdfLong1Row != null) {
								accUdfLong1Position = (Long) accUdfLong1Row.get("HEADER_POSITION");
								accUdfLong1 = accUdfLong1Position.intValue();
							}
							if (j == accUdfLong1) {
								cdf.setUdfName1(strData);
							}
						}
						DataObject accUdfLong2DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudflong2);
						Long accUdfLong2Position = null;
						int accUdfLong2 = 0;
						if (accUdfLong2DO != null && accUdfLong2DO.containsTable("CsvHeader")) {
							Row accUdfLong2Row = accUdfLong2DO.getRow("CsvHeader");
							if (accUdfLong2Row != null) {
								accUdfLong2Position = (Long) accUdfLong2Row.get("HEADER_POSITION");
								accUdfLong2 = accUdfLong2Position.intValue();
							}
							if (j == accUdfLong2) {
								cdf.setUdfName2(strData);
							}
						}
						DataObject accUdfLong3DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudflong3);
						Long accUdfLong3Position = null;
						int accUdfLong3 = 0;
						if (accUdfLong3DO != null && accUdfLong3DO.containsTable("CsvHeader")) {
							Row accUdfLong3Row = accUdfLong3DO.getRow("CsvHeader");
							if (accUdfLong3Row != null) {
								accUdfLong3Position = (Long) accUdfLong3Row.get("HEADER_POSITION");
								accUdfLong3 = accUdfLong3Position.intValue();
							}
							if (j == accUdfLong3) {
								cdf.setUdfName11(strData);
							}
						}
						DataObject accUdfLong4DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudflong4);
						Long accUdfLong4Position = null;
						int accUdfLong4 = 0;
						if (accUdfLong4DO != null && accUdfLong4DO.containsTable("CsvHeader")) {
							Row accUdfLong4Row = accUdfLong4DO.getRow("CsvHeader");
							if (accUdfLong4Row != null) {
								accUdfLong4Position = (Long) accUdfLong4Row.get("HEADER_POSITION");
								accUdfLong4 = accUdfLong4Position.intValue();
							}
							if (j == accUdfLong4) {
								cdf.setUdfName12(strData);
							}
						}
						// For DatePicking

						DataObject accUdfdatefmt1DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfdatefmt1);
						Long accUdfdatefmt1Position = null;
						int accUdfdatefmt1 = 0;
						if (accUdfdatefmt1DO != null && accUdfdatefmt1DO.containsTable("CsvHeader")) {
							Row accUdfdate1Row = accUdfdatefmt1DO.getRow("CsvHeader");
							if (accUdfdate1Row != null) {
								accUdfdatefmt1Position = (Long) accUdfdate1Row.get("HEADER_POSITION");
								accUdfdatefmt1 = accUdfdatefmt1Position.intValue();
							}
							// The date format is read from the CsvMap row whose SCP_COLUMN equals
							// this key, with no filter on the department's mapping. The cell is
							// then reformatted by parseValue, and a cell that fails to parse
							// leaves a null in the slot.
							if (j == accUdfdatefmt1) {
								String udf_date1_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), accudfdatefmt1, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								cdf.setUdfName9(CsvMapUtil.this.parseValue(strData, "date", udf_date1_fmt));
							}
						}
						DataObject accUdfdatefmt2DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfdatefmt2);
						Long accUdfdatefmt2Position = null;
						int accUdfdatefmt2 = 0;
						if (accUdfdatefmt2DO != null && accUdfdatefmt2DO.containsTable("CsvHeader")) {
							Row accUdfdate2Row = accUdfdatefmt2DO.getRow("CsvHeader");
							if (accUdfdate2Row != null) {
								accUdfdatefmt2Position = (Long) accUdfdate2Row.get("HEADER_POSITION");
								accUdfdatefmt2 = accUdfdatefmt2Position.intValue();
							}
							if (j == accUdfdatefmt2) {
								String udf_date2_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), accudfdatefmt2, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								cdf.setUdfName10(CsvMapUtil.this.parseValue(strData, "date", udf_date2_fmt));
							}
						}
						DataObject accUdfdatefmt3DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfdatefmt3);
						Long accUdfdatefmt3Position = null;
						int accUdfdatefmt3 = 0;
						if (accUdfdatefmt3DO != null && accUdfdatefmt3DO.containsTable("CsvHeader")) {
							Row accUdfdate3Row = accUdfdatefmt3DO.getRow("CsvHeader");
							if (accUdfdate3Row != null) {
								accUdfdatefmt3Position = (Long) accUdfdate3Row.get("HEADER_POSITION");
								accUdfdatefmt3 = accUdfdatefmt3Position.intValue();
							}
							if (j == accUdfdatefmt3) {
								String udf_date3_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), accudfdatefmt3, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								cdf.setUdfName19(CsvMapUtil.this.parseValue(strData, "date", udf_date3_fmt));
							}
						}
						DataObject accUdfdatefmt4DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.accudfdatefmt4);
						Long accUdfdatefmt4Position = null;
						int accUdfdatefmt4 = 0;
						if (accUdfdatefmt4DO != null && accUdfdatefmt4DO.containsTable("CsvHeader")) {
							Row accUdfdate4Row = accUdfdatefmt4DO.getRow("CsvHeader");
							if (accUdfdate4Row != null) {
								accUdfdatefmt4Position = (Long) accUdfdate4Row.get("HEADER_POSITION");
								accUdfdatefmt4 = accUdfdatefmt4Position.intValue();
							}
							if (j == accUdfdatefmt4) {
								String udf_date4_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), accudfdatefmt4, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								cdf.setUdfName20(CsvMapUtil.this.parseValue(strData, "date", udf_date4_fmt));
							}
						}
						// Contact date fields repeat the account date pattern on rdf, each with
						// its own format lookup.
						DataObject cUdfdatefmt1DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfdatefmt1);
						Long cUdfdatefmt1Position = null;
						int cUdfdatefmt1 = 0;
						if (cUdfdatefmt1DO != null && cUdfdatefmt1DO.containsTable("CsvHeader")) {
							Row cUdfdatefmt1Row = cUdfdatefmt1DO.getRow("CsvHeader");
							if (cUdfdatefmt1Row != null) {
								cUdfdatefmt1Position = (Long) cUdfdatefmt1Row.get("HEADER_POSITION");
								cUdfdatefmt1 = cUdfdatefmt1Position.intValue();
							}
							if (j == cUdfdatefmt1) {
								String cudf_date1_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), cudfdatefmt1, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								rdf.setUdfName9(CsvMapUtil.this.parseValue(strData, "date", cudf_date1_fmt));
							}
						}
						DataObject cUdfdatefmt2DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfdatefmt2);
						Long cUdfdatefmt2Position = null;
						int cUdfdatefmt2 = 0;
						if (cUdfdatefmt2DO != null && cUdfdatefmt2DO.containsTable("CsvHeader")) {
							Row cUdfdatefmt2Row = cUdfdatefmt2DO.getRow("CsvHeader");
							if (cUdfdatefmt2Row != null) {
								cUdfdatefmt2Position = (Long) cUdfdatefmt2Row.get("HEADER_POSITION");
								cUdfdatefmt2 = cUdfdatefmt2Position.intValue();
							}
							if (j == cUdfdatefmt2) {
								String cudf_date2_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), cudfdatefmt2, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								rdf.setUdfName10(CsvMapUtil.this.parseValue(strData, "date", cudf_date2_fmt));
							}
						}
						DataObject cUdfdatefmt3DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfdatefmt3);
						Long cUdfdatefmt3Position = null;
						int cUdfdatefmt3 = 0;
						if (cUdfdatefmt3DO != null && cUdfdatefmt3DO.containsTable("CsvHeader")) {
							Row cUdfdatefmt3Row = cUdfdatefmt3DO.getRow("CsvHeader");
							if (cUdfdatefmt3Row != null) {
								cUdfdatefmt3Position = (Long) cUdfdatefmt3Row.get("HEADER_POSITION");
								cUdfdatefmt3 = cUdfdatefmt3Position.intValue();
							}
							if (j == cUdfdatefmt3) {
								String cudf_date3_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), cudfdatefmt3, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								rdf.setUdfName19(CsvMapUtil.this.parseValue(strData, "date", cudf_date3_fmt));
							}
						}
						DataObject cUdfdatefmt4DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfdatefmt4);
						Long cUdfdatefmt4Position = null;
						int cUdfdatefmt4 = 0;
						if (cUdfdatefmt4DO != null && cUdfdatefmt4DO.containsTable("CsvHeader")) {
							Row cUdfdatefmt4Row = cUdfdatefmt4DO.getRow("CsvHeader");
							if (cUdfdatefmt4Row != null) {
								cUdfdatefmt4Position = (Long) cUdfdatefmt4Row.get("HEADER_POSITION");
								cUdfdatefmt4 = cUdfdatefmt4Position.intValue();
							}
							if (j == cUdfdatefmt4) {
								String cudf_date4_fmt = (String) DBUtilities.getInstance().getResultObject("CsvMap",
										new Criteria(new Column("CsvMap", "SCP_COLUMN"), cudfdatefmt4, QueryConstants.EQUAL), "CSV_DATEFORMAT");
								rdf.setUdfName20(CsvMapUtil.this.parseValue(strData, "date", cudf_date4_fmt));
							}
						}
						// Contact text, and below it contact numeric, fields go onto rdf with the
						// same slot layout as the customer fields.
						DataObject cUdfChar1DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar1);
						Long cUdfChar1Position = null;
						int cUdfChar1 = 0;
						if (cUdfChar1DO != null && cUdfChar1DO.containsTable("CsvHeader")) {
							Row cUdfChar1Row = cUdfChar1DO.getRow("CsvHeader");
							if (cUdfChar1Row != null) {
								cUdfChar1Position = (Long) cUdfChar1Row.get("HEADER_POSITION");
								cUdfChar1 = cUdfChar1Position.intValue();
							}
							if (j == cUdfChar1) {
								rdf.setUdfName3(strData);
							}
						}
						DataObject cUdfChar2DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar2);
						Long cUdfChar2Position = null;
						int cUdfChar2 = 0;
						if (cUdfChar2DO != null && cUdfChar2DO.containsTable("CsvHeader")) {
							Row cUdfChar2Row = cUdfChar2DO.getRow("CsvHeader");
							if (cUdfChar2Row != null) {
								cUdfChar2Position = (Long) cUdfChar2Row.get("HEADER_POSITION");
								cUdfChar2 = cUdfChar2Position.intValue();
							}
							if (j == cUdfChar2) {
								rdf.setUdfName4(strData);
							}
						}
						DataObject cUdfChar3DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar3);
						Long cUdfChar3Position = null;
						int cUdfChar3 = 0;
						if (cUdfChar3DO != null && cUdfChar3DO.containsTable("CsvHeader")) {
							Row cUdfChar3Row = cUdfChar3DO.getRow("CsvHeader");
							if (cUdfChar3Row != null) {
								cUdfChar3Position = (Long) cUdfChar3Row.get("HEADER_POSITION");
								cUdfChar3 = cUdfChar3Position.intValue();
							}
							if (j == cUdfChar3) {
								rdf.setUdfName5(strData);
							}
						}
						DataObject cUdfChar4DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar4);
						Long cUdfChar4Position = null;
						int cUdfChar4 = 0;
						if (cUdfChar4DO != null && cUdfChar4DO.containsTable("CsvHeader")) {
							Row cUdfChar4Row = cUdfChar4DO.getRow("CsvHeader");
							if (cUdfChar4Row != null) {
								cUdfChar4Position = (Long) cUdfChar4Row.get("HEADER_POSITION");
								cUdfChar4 = cUdfChar4Position.intValue();
							}
							if (j == cUdfChar4) {
								rdf.setUdfName6(strData);
							}
						}
						DataObject cUdfChar5DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar5);
						Long cUdfChar5Position = null;
						int cUdfChar5 = 0;
						if (cUdfChar5DO != null && cUdfChar5DO.containsTable("CsvHeader")) {
							Row cUdfChar5Row = cUdfChar5DO.getRow("CsvHeader");
							if (cUdfChar5Row != null) {
								cUdfChar5Position = (Long) cUdfChar5Row.get("HEADER_POSITION");
								cUdfChar5 = cUdfChar5Position.intValue();
							}
							if (j == cUdfChar5) {
								rdf.setUdfName7(strData);
							}
						}
						DataObject cUdfChar6DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar6);
						Long cUdfChar6Position = null;
						int cUdfChar6 = 0;
						if (cUdfChar6DO != null && cUdfChar6DO.containsTable("CsvHeader")) {
							Row cUdfChar6Row = cUdfChar6DO.getRow("CsvHeader");
							if (cUdfChar6Row != null) {
								cUdfChar6Position = (Long) cUdfChar6Row.get("HEADER_POSITION");
								cUdfChar6 = cUdfChar6Position.intValue();
							}
							if (j == cUdfChar6) {
								rdf.setUdfName8(strData);
							}
						}
						DataObject cUdfChar7DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar7);
						Long cUdfChar7Position = null;
						int cUdfChar7 = 0;
						if (cUdfChar7DO != null && cUdfChar7DO.containsTable("CsvHeader")) {
							Row cUdfChar7Row = cUdfChar7DO.getRow("CsvHeader");
							if (cUdfChar7Row != null) {
								cUdfChar7Position = (Long) cUdfChar7Row.get("HEADER_POSITION");
								cUdfChar7 = cUdfChar7Position.intValue();
							}
							if (j == cUdfChar7Position) {
								rdf.setUdfName13(strData);
							}
						}
						DataObject cUdfChar8DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar8);
						Long cUdfChar8Position = null;
						int cUdfChar8 = 0;
						if (cUdfChar8DO != null && cUdfChar8DO.containsTable("CsvHeader")) {
							Row cUdfChar8Row = cUdfChar8DO.getRow("CsvHeader");
							if (cUdfChar8Row != null) {
								cUdfChar8Position = (Long) cUdfChar8Row.get("HEADER_POSITION");
								cUdfChar8 = cUdfChar8Position.intValue();
							}
							if (j == cUdfChar8Position) {
								rdf.setUdfName14(strData);
							}
						}
						DataObject cUdfChar9DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar9);
						Long cUdfChar9Position = null;
						int cUdfChar9 = 0;
						if (cUdfChar9DO != null && cUdfChar9DO.containsTable("CsvHeader")) {
							Row cUdfChar9Row = cUdfChar9DO.getRow("CsvHeader");
							if (cUdfChar9Row != null) {
								cUdfChar9Position = (Long) cUdfChar9Row.get("HEADER_POSITION");
								cUdfChar9 = cUdfChar9Position.intValue();
							}
							if (j == cUdfChar9) {
								rdf.setUdfName15(strData);
							}
						}
						DataObject cUdfChar10DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar10);
						Long cUdfChar10Position = null;
						int cUdfChar10 = 0;
						if (cUdfChar10DO != null && cUdfChar10DO.containsTable("CsvHeader")) {
							Row cUdfChar10Row = cUdfChar10DO.getRow("CsvHeader");
							if (cUdfChar10Row != null) {
								cUdfChar10Position = (Long) cUdfChar10Row.get("HEADER_POSITION");
								cUdfChar10 = cUdfChar10Position.intValue();
							}
							if (j == cUdfChar10) {
								rdf.setUdfName16(strData);
							}
						}
						DataObject cUdfChar11DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar11);
						Long cUdfChar11Position = null;
						int cUdfChar11 = 0;
						if (cUdfChar11DO != null && cUdfChar11DO.containsTable("CsvHeader")) {
							Row cUdfChar11Row = cUdfChar11DO.getRow("CsvHeader");
							if (cUdfChar11Row != null) {
								cUdfChar11Position = (Long) cUdfChar11Row.get("HEADER_POSITION");
								cUdfChar11 = cUdfChar11Position.intValue();
							}
							if (j == cUdfChar11) {
								rdf.setUdfName17(strData);
							}
						}
						DataObject cUdfChar12DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudfchar12);
						Long cUdfChar12Position = null;
						int cUdfChar12 = 0;
						if (cUdfChar12DO != null && cUdfChar12DO.containsTable("CsvHeader")) {
							Row cUdfChar12Row = cUdfChar12DO.getRow("CsvHeader");
							if (cUdfChar12Row != null) {
								cUdfChar12Position = (Long) cUdfChar12Row.get("HEADER_POSITION");
								cUdfChar12 = cUdfChar12Position.intValue();
							}
							if (j == cUdfChar12) {
								rdf.setUdfName18(strData);
							}
						}
						DataObject cUdflong1DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudflong1);
						Long cUdflong1Position = null;
						int cUdflong1 = 0;
						if (cUdflong1DO != null && cUdflong1DO.containsTable("CsvHeader")) {
							Row cUdflong1Row = cUdflong1DO.getRow("CsvHeader");
							if (cUdflong1Row != null) {
								cUdflong1Position = (Long) cUdflong1Row.get("HEADER_POSITION");
								cUdflong1 = cUdflong1Position.intValue();
							}
							if (j == cUdflong1) {
								rdf.setUdfName1(strData);
							}
						}
						DataObject cUdflong2DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudflong2);
						Long cUdflong2Position = null;
						int cUdflong2 = 0;
						if (cUdflong2DO != null && cUdflong2DO.containsTable("CsvHeader")) {
							Row cUdflong2Row = cUdflong2DO.getRow("CsvHeader");
							if (cUdflong2Row != null) {
								cUdflong2Position = (Long) cUdflong2Row.get("HEADER_POSITION");
								cUdflong2 = cUdflong2Position.intValue();
							}
							if (j == cUdflong2) {
								rdf.setUdfName2(strData);
							}
						}
						DataObject cUdflong3DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudflong3);
						Long cUdflong3Position = null;
						int cUdflong3 = 0;
						if (cUdflong3DO != null && cUdflong3DO.containsTable("CsvHeader")) {
							Row cUdflong3Row = cUdflong3DO.getRow("CsvHeader");
							if (cUdflong3Row != null) {
								cUdflong3Position = (Long) cUdflong3Row.get("HEADER_POSITION");
								cUdflong3 = cUdflong3Position.intValue();
							}
							if (j == cUdflong3) {
								rdf.setUdfName11(strData);
							}
						}
						DataObject cUdflong4DO = CsvMapUtil.this.getHeaderPosition(scheduleCsvID, this.cudflong4);
						Long cUdflong4Position = null;
						int cUdflong4 = 0;
						if (cUdflong4DO != null && cUdflong4DO.containsTable("CsvHeader")) {
							Row cUdflong4Row = cUdflong4DO.getRow("CsvHeader");
							if (cUdflong4Row != null) {
								cUdflong4Position = (Long) cUdflong4Row.get("HEADER_POSITION");
								cUdflong4 = cUdflong4Position.intValue();
							}
							if (j == cUdflong4) {
								rdf.setUdfName12(strData);
							}
						}
					}

					// Init ACCOUNT MANAGER
					String emailAccMgr = acmf.getEmail();
					logger.log(Level.INFO, "emailAccMgr:" + emailAccMgr);
					String nameAccMgr = acmf.getFullName();
					Long accMgrID = null;
					Long accMgrID1 = null;
					Long accMgrID2 = null;
					// dObject1 starts as an empty DataObject. Unless addUserDetails replaces it,
					// the sales rep ID below is found through DepartmentUser instead of an AaaUser
					// row.
					DataObject dObject1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Criteria ctAccMgr = null;
					Criteria ctAccMgr1 = null;
					Column colAccMgr1 = null;
					Criteria cri1 = null;
					Criteria cri2 = null;
					Criteria criteria = null;
					// Resolves the manager by email in three steps: AaaContactInfo gives
					// CONTACTINFO_ID, AaaUserContactInfo gives USER_ID, and DepartmentUser checks
					// for that user in depID. accMgrID2 is set only when all three steps find a
					// row, which marks the manager as already present in this department.
					if (emailAccMgr != null && !(emailAccMgr.equals(""))) {
						Column colAccMgr = new Column("AaaContactInfo", "EMAILID");
						ctAccMgr = new Criteria(colAccMgr, emailAccMgr, QueryConstants.EQUAL, false);
						accMgrID = (Long) DBUtilities.getInstance().getResultObject("AaaContactInfo", ctAccMgr, "CONTACTINFO_ID");
						logger.log(Level.INFO, "accMgrID" + accMgrID);
						colAccMgr1 = new Column("AaaUserContactInfo", "CONTACTINFO_ID");
						ctAccMgr1 = new Criteria(colAccMgr1, accMgrID, QueryConstants.EQUAL);
						accMgrID1 = (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", ctAccMgr1, "USER_ID");
						logger.log(Level.INFO, "accMgrID1" + accMgrID1);
						Column colum1 = new Column("SDUser", "USERID");
						cri1 = new Criteria(colum1, accMgrID1, QueryConstants.EQUAL);
						Column colum2 = new Column("DepartmentUser", "DEPARTMENTID");
						cri2 = new Criteria(colum2, depID, QueryConstants.EQUAL);
						criteria = cri1.and(cri2);
						accMgrID2 = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", criteria, "USERID");
						logger.log(Level.INFO, "accMgrID2:" + accMgrID2);
					}
					// Only logs the outcome; the branches below repeat the same test.
					if (accMgrID2 != null) {
						System.out.println("ACCOUNTMANAGER IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");
					} else {
						System.out.println("ACCOUNTMANAGER is NEW.  So ADDING the details");
					}
					// With an email there are three outcomes: the manager is already in this
					// department and its details are saved; the email is unknown and a new user is
					// created; or the email belongs to a user outside depID, who is linked to it.
					if (emailAccMgr != null && !(emailAccMgr.equals(""))) {
						if (accMgrID2 == null) {
							Long accMgrUserID = null;
							Long accMgrUserID1 = null;
							try {
								// No contact info has this email, so addUserDetails creates the
								// user, and its result carries the AaaUser row used for the sales
								// rep below.
								if (accMgrID == null) {
									logger.log(Level.INFO, " Inside Add ACCOUNTMANAGER Details");
									dObject1 = AccountManagersUtil.getInstance().addUserDetails(acmf, depID);
								}

								// The email belongs to an existing user outside this department. A
								// DepartmentUser row with USERTYPE AccountManager links that user
								// to depID; the DepartmentUser query is then rerun so
								// saveUserDetails receives the user ID.
								if (accMgrID != null) {
									logger.log(Level.INFO, " Inside Add NEw ACCOUNTMANAGER Details");
									DataObject dObj_accMgr = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
									accMgrID = (Long) DBUtilities.getInstance().getResultObject("AaaContactInfo", ctAccMgr, "CONTACTINFO_ID");
									Column c11 = new Column("AaaUserContactInfo", "CONTACTINFO_ID");
									Criteria crit11 = new Criteria(c11, accMgrID, QueryConstants.EQUAL);
									accMgrUserID = (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", crit11, "USER_ID");

									Row r_accmgr_dept = new Row("DepartmentUser");
									r_accmgr_dept.set("DEPARTMENTID", depID);
									r_accmgr_dept.set("USERID", accMgrUserID);
									r_accmgr_dept.set("USERTYPE", "AccountManager");
									dObj_accMgr.addRow(r_accmgr_dept);
									ResourcesUtil.getInstance().getPersistenceRemote().add(dObj_accMgr);
									accMgrID2 = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", criteria, "USERID");
									AccountManagersUtil.getInstance().saveUserDetails(acmf, accMgrID2, depID);
								}
								// Counted once as an added manager, whichever of the two add
								// branches ran.
								accaddSuccess++;
							} catch (Exception ettn) {
								logger.log(Level.INFO, "Error when adding.  Continuing ACCOUNT MANAGER");
								ettn.printStackTrace();
								accaddFailure++;
							}
						} else if (accMgrID2 != null) {
							try {
								logger.log(Level.INFO, "Inside update save ACCOUNTMANAGER Details");
								AccountManagersUtil.getInstance().saveUserDetails(acmf, accMgrID2, depID);
								accupdateSuccess++;
							} catch (Exception epn) {
								logger.log(Level.INFO, "Error in updating... Continuing ACCOUNT MANAGER");
								epn.printStackTrace();
								accaddFailure++;
							}
						}
						// The sales rep ID comes from the AaaUser row when a user was just
						// created. Otherwise it comes from DepartmentUser for this email and
						// department, and it stays unset when that finds nothing.
						if (dObject1 != null && dObject1.containsTable("AaaUser")) {
							logger.log(Level.INFO, "Going inside the accmanager  section");
							Row r = dObject1.getFirstRow("AaaUser");
							cdf.setSalesRepID(r.get("USER_ID") + "");
							logger.log(Level.INFO, "ACCCMGR ID :: " + r.get("USER_ID"));
						} else {
							Long userID1 =(Long) DBUtilities.getInstance().getResultObject("DepartmentUser", criteria, "USERID");
							logger.log(Level.INFO, "userID1:" + userID1);
							if (userID1 != null) {
								cdf.setSalesRepID(userID1.toString());
							}
						}
					} else if (nameAccMgr != null && !(nameAccMgr.equals("")) && (emailAccMgr == null || "".equals(emailAccMgr))) {
						dObject1 = AccountManagersUtil.getInstance().addUserDetails(acmf, depID);
						if (dObject1 != null && dObject1.containsTable("AaaUser")) {
							Row r = dObject1.getFirstRow("AaaUser");
							cdf.setSalesRepID(r.get("USER_ID") + "");
						}
					} else {
						// No manager email or name in the row: the customer gets no sales rep.
						cdf.setSalesRepID(null);
					}

					// To initialize the customer.
					String orgName = cdf.getCustomerName();
					// Placeholder names are numbered to keep them apart. For example, the first
					// such row becomes "Not Provided1" and the second "Not Provided2", since i is
					// kept across rows of the same import.
					if (orgName != null && orgName.equals("Not Provided")) {
						orgName = "Not Provided" + i;
						cdf.setCustomerName("Not Provided" + i);
						i++;
					}
					Long orgId = null;
					Criteria ct = null;
					Criteria crite = null;
					Long accId = null;
					Criteria critte = null;
					Criteria ct_acc1 = null;
					// dobj starts empty; it is replaced by the add or save result and then read
					// for the contact's customer ID.
					DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					logger.log(Level.INFO, "orgName : " + orgName);
					// Customer lookup: AaaOrganization by exact name gives ORG_ID, then
					// Department_Account for that ID and depID gives ACCOUNTID. A non-null
					// ACCOUNTID means the customer already belongs to this department.
					if (orgName != null && !(orgName.equals(""))) {
						Column cl = new Column("AaaOrganization", "NAME");
						ct = new Criteria(cl, orgName, QueryConstants.EQUAL);
						orgId = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", ct, "ORG_ID");
						Column col = new Column("Customer", "CUSTOMER_ID");
						critte = new Criteria(col, orgId, QueryConstants.EQUAL);
						Column col_acc1 = new Column("Department_Account", "DEPARTMENTID");
						ct_acc1 = new Criteria(col_acc1, depID, QueryConstants.EQUAL);
						crite = critte.and(ct_acc1);
						accId = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crite, "ACCOUNTID");
						logger.log(Level.INFO, "accId:" + accId);
					}
					if (accId != null) {
						logger.log(Level.INFO, "CUSTOMER IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");
						isCustomerAlreadyAvailable = true;
					} else {
						logger.log(Level.INFO, "CUSTOMER IS NEW.  So ADDING the details");
					}
					if (orgName != null && !(orgName.equals(""))) {
						if (accId == null) {
							try {
								logger.log(Level.INFO, "Adding Customer Details...");
								// Unknown organization name: addCustomerDetails creates it, and
								// its result is read below for the contact's customer ID.
								if (orgId == null) {
									dobj = CustomersUtil.getInstance().addCustomerDetails(cdf, depID);
								}
								// The organization exists but is not linked to depID. It is linked
								// through a Department_Account row plus an Account_TopicGroup row
								// with TOPICGROUPID -1, added in one call. The linked ACCOUNTID is
								// then read back so saveCustomerDetails can apply the row's
								// details.
								if (orgId != null) {
									Long orgId2 = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization", ct, "ORG_ID");
									DataObject dobject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
									Row r_acc_dept = new Row("Department_Account");
									r_acc_dept.set("DEPARTMENTID", depID);
									r_acc_dept.set("ACCOUNTID", orgId2);
									dobject.addRow(r_acc_dept);
									Row tg_row = new Row("Account_TopicGroup");
									// The topic group row takes DEPARTMENT_ACCOUNTID from the
									// Department_Account row held in the same DataObject, before
									// either row is added.
									tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
									tg_row.set("TOPICGROUPID", new Long(-1));
									dobject.addRow(tg_row);
									ResourcesUtil.getInstance().getPersistenceRemote().add(dobject);
									Criteria cri = critte.and(ct_acc1);
									accId = (Long) DBUtilities.getInstance().getResultObject("Department_Account", cri, "ACCOUNTID");
									dobj = CustomersUtil.getInstance().saveCustomerDetails(cdf, accId.toString(), depID);
								}
								addSuccess++;
							} catch (Exception ettn) {
								// A failed add is rolled back and counted in FAILED, and the
								// contact step still runs for this row.
								ServiceDeskUtil.rollback("Exception while rolling back transaction, notification : ");
								logger.log(Level.INFO, "Error when adding Customer.  Continuing");
								ettn.printStackTrace();
								addFailure++;
							}
						} else if (accId != null) {
							try {
								Long deptID = null;
								logger.log(Level.INFO, "Editing Customer Details...");
								// Existing customer in this department: its stored details are
								// replaced with the values from this row.
								dobj = CustomersUtil.getInstance().saveCustomerDetails(cdf, accId.toString(), depID);
								updateSuccess++;
							} catch (Exception epn) {
								ServiceDeskUtil.rollback("Exception while rolling back transaction, notification : ");
								logger.log(Level.INFO, "Error in updating... Continuing");
								epn.printStackTrace();
								addFailure++;
							}
						}
					}
					// The contact's customer ID is taken from whichever organization table the add
					// or save returned. Failing that, it comes from Department_Account for this
					// name and department.
					if (dobj != null && dobj.containsTable("AaaOrganization")) {
						logger.log(Level.INFO, "Going inside the organization section");
						Row r = dobj.getFirstRow("AaaOrganization");
						rdf.setCustomerID(r.get("ORG_ID") + "");
						logger.log(Level.INFO, "ORG Id :: " + r.get("ORG_ID"));

					} else if (dobj != null && dobj.containsTable("org")) {
						logger.log(Level.INFO, "Going inside the organization section");
						Row r = dobj.getFirstRow("org");
						rdf.setCustomerID(r.get("ORG_ID") + "");
						logger.log(Level.INFO, "ORG Id :: " + r.get("ORG_ID"));

					} else {
						Long accId1 = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crite, "ACCOUNTID");
						logger.log(Level.INFO, "accId1:" + accId1);
						if (accId1 != null) {
							rdf.setCustomerID(accId1.toString());
						}
					}

					String email1 = rdf.getEmail();
					String contactName = rdf.getFullName();
					Long contactinfoID = null;
					Long userConID = null;
					Long userID = null;
					Criteria cri = null;
					Criteria crit = null;
					Criteria ct3 = null;
					Criteria crit_user = null;
					DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					// Same three-step email lookup as for the account manager, now for the
					// contact. userConID is set only when the contact already belongs to depID.
					if (email1 != null && !(email1.equals(""))) {
						Column col3 = new Column("AaaContactInfo", "EMAILID");
						ct3 = new Criteria(col3, email1, QueryConstants.EQUAL, false);
						contactinfoID = (Long) DBUtilities.getInstance().getResultObject("AaaContactInfo", ct3, "CONTACTINFO_ID");
						logger.log(Level.INFO, "contactinfoID:" + contactinfoID);
						Column col = new Column("AaaUserContactInfo", "CONTACTINFO_ID");
						cri = new Criteria(col, contactinfoID, QueryConstants.EQUAL);
						userID = (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", cri, "USER_ID");
						Column column = new Column("SDUser", "USERID");
						crit = new Criteria(column, userID, QueryConstants.EQUAL);
						Column column1 = new Column("DepartmentUser", "DEPARTMENTID");
						Criteria critt1 = new Criteria(column1, depID, QueryConstants.EQUAL);
						crit_user = crit.and(critt1);
						userConID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit_user, "USERID");
						logger.log(Level.INFO, "userConID:" + userConID);
					}
					if (userConID != null) {
						logger.log(Level.INFO, "CONTACTS IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");
						isUserAlreadyAvailable = true;
					} else {
						logger.log(Level.INFO, "CONTACTS is NEW.  So ADDING the details");
					}
					// Contacts are matched only by email; a row without one falls through to the
					// name-only branch at the end.
					if (email1 != null && !(email1.equals(""))) {
						if (userConID == null) {
							Long contID = null;
							Long userConID1 = null;
							try {
								// No contact info has this email, so addUserDetails creates a new
								// SDUser in depID and returns the DataObject used for the
								// notification's user ID.
								if (contactinfoID == null) {
									dObject = UserAdminUtil.getInstance().addUserDetails(rdf, "SDUser", depID);
								}

								// The email belongs to a user outside this department. A
								// DepartmentUser row with USERTYPE Contact links the user; the
								// user ID is then found again through getContactInfoIdByEmail, set
								// on rdf, and the details are saved.
								if (contactinfoID != null) {
									DataObject dobje = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
									contactinfoID = (Long) DBUtilities.getInstance().getResultObject("AaaContactInfo", ct3, "CONTACTINFO_ID");
									Column c1 = new Column("AaaUserContactInfo", "CONTACTINFO_ID");
									Criteria crit1 = new Criteria(c1, contactinfoID, QueryConstants.EQUAL);
									contID = (Long) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", crit1, "USER_ID");
									logger.log(Level.INFO, "contID:" + contID);
									Column c2 = new Column("SDUser", "USERID");
									Criteria crit2 = new Criteria(c2, contID, QueryConstants.EQUAL);
									userConID1 = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit2, "USERID");
									Row r_user_dept = new Row("DepartmentUser");
									r_user_dept.set("DEPARTMENTID", depID);
									r_user_dept.set("USERID", contID);
									r_user_dept.set("USERTYPE", "Contact");
									dobje.addRow(r_user_dept);
									ResourcesUtil.getInstance().getPersistenceRemote().add(dobje);
									Long contactid1 = null;
									Long departID = null;
									Criteria cc = null;
									contactid1 = getContactInfoIdByEmail(email1);
									Column col4 = new Column("AaaUserContactInfo", "CONTACTINFO_ID");
									Criteria ct4 = new Criteria(col4, contactid1, QueryConstants.EQUAL);
									Object userid = (Object) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", ct4, "USER_ID");
									String userID1 = null;

									if (userid != null) {
										userID1 = userid.toString();
										rdf.setUserID(userID1);
									}
									UserAdminUtil.getInstance().saveUserDetails(rdf, "SDUser", depID);
									// If no user ID was found, userID1 is null and parseLong
									// throws NumberFormatException. The catch below then counts
									// the contact in CFAILED.
									long userIDD = Long.parseLong(userID1);
									Long loginID = (Long) DBUtilities.getInstance()
											.getResultObject("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userIDD, QueryConstants.EQUAL), "LOGIN_ID");

									// A login is kept only when both a login name and a password
									// were given. If either is blank and a login row exists, the
									// login and presence rows are deleted; when both are present,
									// the password is set through AuthenticationUtil.
									if (("".equals(contactLoginName) || contactLoginName == null || "".equals(contactPassWord) || contactPassWord == null)
											&& (loginID != null)) {
										toRemoveLoginDetails(loginID, userIDD);
									}
									if (contactLoginName == null || contactLoginName.equals("") || contactPassWord == null || contactPassWord.equals("")) {

									} else {
										AuthenticationUtil.changePassword(contactLoginName, "AdventNetSupportCenter", contactPassWord);
									}
								}

								// When the EMail_Requester_On_Login_Info notification is enabled
								// for depID, the contact is mailed its login details. The user ID
								// comes from the AaaUser row of a newly created user, or from
								// contID for a linked one.
								if (NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info", depID)) {
									Long userIDD = dObject.containsTable("AaaUser") ? (Long) dObject.getFirstRow("AaaUser").get("USER_ID") : contID;
									String email = rdf.getEmail();
									String userName = rdf.getUserName();
									String userPwd = rdf.getUserPwd();
									String fullName = rdf.getFullName();
									HashMap ht = new HashMap();
									ht.put("userID", userIDD);
									ht.put("email", email);
									ht.put("userName", userName);
									ht.put("userPwd", userPwd);
									ht.put("fullName", fullName);
									ht.put("departmentID", depID);
									NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
								}
								// Counted in CADDED for both the created and the linked case.
								caddSuccess++;

							} catch (Exception ettn) {
								// A failure rolls back and counts in CFAILED, and the row still
								// counts in TOTAL.
								ServiceDeskUtil.rollback("Exception while rolling back transaction, notification : ");
								logger.log(Level.INFO, "Error when adding CONTACt.  Continuing");
								ettn.printStackTrace();
								caddFailure++;
							}
						} else if (userConID != null) {
							try {
								Long contactid = null;
								Long departID = null;
								Criteria cc = null;
								// Update path: the user ID found by email is set on rdf so that
								// saveUserDetails edits that user. The same login rule as the add
								// path follows.
								contactid = getContactInfoIdByEmail(email1);
								Column col4 = new Column("AaaUserContactInfo", "CONTACTINFO_ID");
								Criteria ct4 = new Criteria(col4, contactid, QueryConstants.EQUAL);
								Object userid = (Object) DBUtilities.getInstance().getResultObject("AaaUserContactInfo", ct4, "USER_ID");
								String userID1 = null;
								if (userid != null) {
									userID1 = userid.toString();
									rdf.setUserID(userID1);
								}
								UserAdminUtil.getInstance().saveUserDetails(rdf, "SDUser", depID);
								long userIDD = Long.parseLong(userID1);
								Long loginID = (Long) DBUtilities.getInstance()
										.getResultObject("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userIDD, QueryConstants.EQUAL), "LOGIN_ID");

								if (("".equals(contactLoginName) || contactLoginName == null || "".equals(contactPassWord) || contactPassWord == null)
										&& (loginID != null)) {
									toRemoveLoginDetails(loginID, userIDD);
								}
								if (contactLoginName == null || contactLoginName.equals("") || contactPassWord == null || contactPassWord.equals("")) {

								} else {
									AuthenticationUtil.changePassword(contactLoginName, "AdventNetSupportCenter", contactPassWord);
								}
								cupdateSuccess++;
							} catch (Exception epn) {
								ServiceDeskUtil.rollback("Exception while rolling back transaction, notification : ");
								logger.log(Level.INFO, "Error in updating CONTACT... Continuing");
								epn.printStackTrace();
								caddFailure++;
							}
						}
					} else {
						// A contact with a name but no email is always added as a new user. An
						// exception here skips the contact counters and goes to the row-level
						// catch.
						if (contactName != null && !(contactName.equals("")) && (email1 == null || "".equals(email1))) {
							UserAdminUtil.getInstance().addUserDetails(rdf, "SDUser", depID);
							caddSuccess++;
						}

					}
					// Reached only when the row did not throw past the inner catches, so each row
					// counts once in TOTAL, either here or in the catch below.
					totalEntries++;
				} catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, notification : ");
					logger.log(Level.INFO, "Exception:" + e);
					unknownError++;
					addFailure++;
					totalEntries++;
				}

			}

		} catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, notification : ");
			e.printStackTrace();
		}
		return addition_details;
	}

	/**
	 * Returns the CONTACTINFO_ID of the first contact info with this email that is linked to a
	 * user, or null when none matches. The inner join leaves out contact info rows that no
	 * AaaUserContactInfo row refers to.
	 */
	private Long getContactInfoIdByEmail(String email) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaUserContactInfo"));
		String[] joinUser = { "CONTACTINFO_ID" };
		String[] joinContact = { "CONTACTINFO_ID" };
		sqi.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", joinUser, joinContact, Join.INNER_JOIN));
		sqi.setCriteria(new Criteria(new Column("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL, false));
		sqi.addSelectColumn(new Column("AaaUserContactInfo", "*"));
		sqi.addSelectColumn(new Column("AaaContactInfo", "*"));
		DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		// When no row matches, the table may be absent from the result, which gives the null
		// return.
		if (contactDO != null && contactDO.containsTable("AaaContactInfo")) {
			return (Long) contactDO.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID");
		}
		return null;
	}

	/**
	 * Returns the joined CsvHeader and CsvMap rows for one mapping set and one mapped key;
	 * importCSV reads HEADER_POSITION from the CsvHeader row. A query failure is rethrown
	 * unchecked, so it aborts the current row in importCSV and is counted there as an unknown
	 * error.
	 */
	public DataObject getHeaderPosition(Long scheduleCsvID, String scpColumn) {
		DataObject headerPositionDO = null;
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("CsvHeader"));
			String[] joinHeader = { "CSVHEADERID" };
			String[] joinMap = { "CSVMAPID" };
			// Header and map rows are joined by matching CsvHeader.CSVHEADERID to CsvMap.CSVMAPID.
			Join join = new Join("CsvHeader", "CsvMap", joinHeader, joinMap, Join.INNER_JOIN);
			sqi.addJoin(join);
			Criteria cri = new Criteria(new Column("CsvHeader", "SCHEDULECSVINFOID"), scheduleCsvID, QueryConstants.EQUAL);
			// Both conditions must hold: the header belongs to this mapping set and its map row
			// names this key.
			sqi.setCriteria(cri.and(new Criteria(new Column("CsvMap", "SCP_COLUMN"), scpColumn, QueryConstants.EQUAL)));
			sqi.addSelectColumn(new Column("CsvHeader", "*"));
			sqi.addSelectColumn(new Column("CsvMap", "*"));
			headerPositionDO = ResourcesUtil.getInstance().getPersistenceRemote().get((sqi));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return headerPositionDO;
	}

	/**
	 * Converts text by type. "int" and "float" return the parsed number printed again, so "42"
	 * gives "42" and "2" as float gives "2.0". "date" parses the text with dateFormat and prints
	 * it as dd MMM yyyy, HH:mm:ss. A parse failure or an unknown type returns null.
	 */
	String parseValue(String value, String type, String dateFormat) {
		String retValue = null;
		try {
			if (type.equals("int")) {
				try {
					// Leading or trailing spaces make parseInt fail, so " 42" returns null rather
					// than 42.
					retValue = (Integer.parseInt(value)) + "";

				} catch (Exception etn) {
					return null;
				}
			}
			if (type.equals("float")) {
				try {
					retValue = (Float.parseFloat(value)) + "";

				} catch (Exception etn) {
					return null;
				}
			}
			if (type.equals("date")) {
				try {
					// If dateInLong returns null, retValue stays null and null is returned.
					Long retLong = DateTime.dateInLong(value, dateFormat);
					if (retLong != null) {
						retValue = DateTime.longdateToString(retLong, "dd MMM yyyy, HH:mm:ss");
					}

				} catch (Exception etn) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
	}

	/**
	 * Copies the line's cells into a new Vector and skips nulls, so a null at index 1 moves the
	 * cell at index 2 down to index 1. The inner loop reads every element on its first pass, so
	 * the while loop runs once. A null argument is caught and gives an empty Vector.
	 */
	public Vector getValueFromCsv(Vector dataa) {
		Vector csvValue = new Vector();
		try {
			Enumeration e = dataa.elements();
			while (e.hasMoreElements()) {
				for (int i = 0; i < dataa.size(); i++) {
					String value = (String) e.nextElement();
					if (value != null) {
						String valuee=value;
						csvValue.add(valuee);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return csvValue;
	}

	/**
	 * Returns a table from the CSVHeader table, with HEADERID values as keys and CSVColumn values
	 * as values, built by DBUtilities. The empty table created first is replaced by that result.
	 */
	public Hashtable getAllHeaderType() throws Exception {

		Hashtable allHeaderType = new Hashtable();
		allHeaderType = DBUtilities.getInstance().getKeyValueListAsHashtable("CSVHeader", null, "HEADERID", "CSVColumn");
		return allHeaderType;
	}

	/**
	 * Deletes the AaaLogin row with the given login ID and, when a user ID is given, the Presence
	 * row for that user. Delete failures are logged and not rethrown, so the caller goes on to
	 * count the contact as saved.
	 */
	private void toRemoveLoginDetails(Long conID, Long disableID) throws Exception {

		com.adventnet.persistence.Row loginRow = new com.adventnet.persistence.Row("AaaLogin");
		loginRow.set("LOGIN_ID", conID);
		com.adventnet.persistence.Row presenceRow = new com.adventnet.persistence.Row("Presence");
		logger.log(Level.FINE, "ContactID ::::::::{0}", conID);
		// The Presence row gets a user ID only when one is given, and it is deleted only in that
		// case.
		if (disableID != null) {
			presenceRow.set("USER_ID", disableID);
		}
		try {
			ResourcesUtil.getInstance().getPersistenceRemote().delete(loginRow);
			if (disableID != null) {
				ResourcesUtil.getInstance().getPersistenceRemote().delete(presenceRow);
			}
		} catch (DataAccessException dae) {
			Hashtable ht = new Hashtable();
			ht.put("ER_ROW_IS_REFERENCED", "The Contact's Login information is being referenced by a module. Hence it cannot be deleted.");
			ht.put("Default_Message", "Error while deleting the Contact's Login.");
			logger.log(Level.SEVERE, "Exception while deleting the contact Login details ", dae);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting the Contact's Login details ", e);
		}
	}
}
