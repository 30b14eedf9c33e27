/*
 * Imports a CSV file of product sales into the database, one data row at a time, all scoped to one
 * department. Each row can find or create a product type, create or update a product, find, link
 * or create an account, and then create or update the sale that ties the account to the product.
 * The import form supplies, as numeric strings, the column index of every field; the first line is
 * read as a header and used only in log messages. importCSVData reads until the reader signals end
 * of file and then returns counters as strings. parseValue normalises integer, float and date
 * cells, and the print methods echo each row's forms to standard output.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.customer.form.CustomersForm;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.setup.form.AssociateCustProductForm;
import com.adventnet.servicedesk.setup.form.ConfirmProductImportForm;
import com.adventnet.servicedesk.setup.form.ProductDefForm;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no import state in fields: every counter and form lives in local variables of one
 * importCSVData call, so the shared instance carries nothing from one import to the next.
 */
public class CSVProductUtil {
	private static Logger logger = Logger.getLogger(CSVProductUtil.class.getName());
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static CSVProductUtil csvProductUtil = null;

	public static CSVProductUtil getInstance() throws Exception {
		if (csvProductUtil == null) {
			csvProductUtil = new CSVProductUtil();
		}
		return csvProductUtil;
	}

	/**
	 * Reads only the first line of the stream, using the platform default charset rather than a
	 * caller-given encoding, and closes the reader before returning its fields.
	 */
	public Vector getHeadersFromCSV(InputStream stream) throws Exception {
		CSVReader reader = new CSVReader(new InputStreamReader(stream));
		Vector headers = new Vector();
		headers.addAll(reader.getAllFieldsInLine());
		reader.close();
		return headers;
	}

        /**
         * The loop returns only through its end-of-file handler; an error while reading the
         * header, an I/O error, or an uncaught exception from any database call in a row's
         * processing leaves the method instead, so no counters come back in those cases.
         */
        public Hashtable importCSVData(InputStream stream, ConfirmProductImportForm cif, String fileEnc, Long depID)
			throws Exception {

		// Result map returned at end of file, holding each counter under a fixed key as a decimal
		// string.
		Hashtable addition_details = new Hashtable();
		int totalEntries = 0;
		int addSuccess = 0;
		int updateSuccess = 0;
		int addFailure = 0;
		int insufficient = 0;
		int paddSuccess = 0;
		int pupdateSuccess = 0;
		int paddFailure = 0;
		int pinsufficient = 0;
		int nameUnavailable = 0;
		int productUnavailable = 0;
		int productTypeUnavailable = 0;
		int accountTypeUnavailable = 0;
		int duplicateLoginName = 0;
		int unknownError = 0;

		// fileEnc names the charset of the stream; InputStreamReader throws
		// UnsupportedEncodingException for an unknown name.
		CSVReader reader = new CSVReader(new InputStreamReader(stream, fileEnc));

                // Each required mapping is the zero-based index of its column in a data row and is
                // compared with the cell index j below; a null or non-numeric value here makes
                // Integer.parseInt throw, ending the import before any data row is read.
                int icn = Integer.parseInt(cif.getCustName());
                int iproduct = Integer.parseInt(cif.getProduct());
                int iproductType = Integer.parseInt(cif.getProductType());
                int isaleDate = Integer.parseInt(cif.getSaleDate());
                int iwarrantyYears = Integer.parseInt(cif.getWarrantyYears());
                int iwarrantyMonths = Integer.parseInt(cif.getWarrantyMonths());
                int iunitNum = Integer.parseInt(cif.getUnitNum());
                int iunitPrice = Integer.parseInt(cif.getUnitPrice());
                int idiscount = Integer.parseInt(cif.getDiscount());
                int itaxRate = Integer.parseInt(cif.getTaxRate());
                int inetPrice = Integer.parseInt(cif.getNetPrice());
                String dateForm = cif.getDateForm();
		
		// CUSTOM FIELDS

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

		// Each date custom column has its own format, passed to parseValue together with that
		// column's cells.
		String cudf_date1_fmt = cif.getCudf_date1_fmt();
		String cudf_date2_fmt = cif.getCudf_date2_fmt();
		String cudf_date3_fmt = cif.getCudf_date3_fmt();
		String cudf_date4_fmt = cif.getCudf_date4_fmt();

		// An optional custom column left null or blank in the form keeps -2, which can never equal
		// a cell index (j starts at 0), so that field is simply never filled.
		if (cif.getCudf_char1() != null && !(cif.getCudf_char1().equals(""))) {
                        ciu_c1 = Integer.parseInt(cif.getCudf_char1());
                }
                if (cif.getCudf_char2() != null && !(cif.getCudf_char2().equals(""))) {
                        ciu_c2 = Integer.parseInt(cif.getCudf_char2());
                }
		if (cif.getCudf_char3() != null && !(cif.getCudf_char3().equals(""))) {
                        ciu_c3 = Integer.parseInt(cif.getCudf_char3());
                }
                if (cif.getCudf_char4() != null && !(cif.getCudf_char4().equals(""))) {
                        ciu_c4 = Integer.parseInt(cif.getCudf_char4());
                }
                if (cif.getCudf_char5() != null && !(cif.getCudf_char5().equals(""))) {
                        ciu_c5 = Integer.parseInt(cif.getCudf_char5());
                }
                if (cif.getCudf_char6() != null && !(cif.getCudf_char6().equals(""))) {
                        ciu_c6 = Integer.parseInt(cif.getCudf_char6());
                }
                if (cif.getCudf_char7() != null && !(cif.getCudf_char7().equals(""))) {
                        ciu_c7 = Integer.parseInt(cif.getCudf_char7());
                }
                if (cif.getCudf_char8() != null && !(cif.getCudf_char8().equals(""))) {
                        ciu_c8 = Integer.parseInt(cif.getCudf_char8());
                }
                if (cif.getCudf_char9() != null && !(cif.getCudf_char9().equals(""))) {
                        ciu_c9 = Integer.parseInt(cif.getCudf_char9());
                }
                if (cif.getCudf_char10() != null && !(cif.getCudf_char10().equals(""))) {
                        ciu_c10 = Integer.parseInt(cif.getCudf_char10());
                }
                if (cif.getCudf_char11() != null && !(cif.getCudf_char11().equals(""))) {
                        ciu_c11 = Integer.parseInt(cif.getCudf_char11());
                }
                if (cif.getCudf_char12() != null && !(cif.getCudf_char12().equals(""))) {
                        ciu_c12 = Integer.parseInt(cif.getCudf_char12());
                }
                if (cif.getCudf_long1() != null && !(cif.getCudf_long1().equals(""))) {
                        ciu_l1 = Integer.parseInt(cif.getCudf_long1());
                }
                if (cif.getCudf_long2() != null && !(cif.getCudf_long2().equals(""))) {
                        ciu_l2 = Integer.parseInt(cif.getCudf_long2());
                }
                if (cif.getCudf_long3() != null && !(cif.getCudf_long3().equals(""))) {
                        ciu_l3 = Integer.parseInt(cif.getCudf_long3());
                }
                if (cif.getCudf_long4() != null && !(cif.getCudf_long4().equals(""))) {
                        ciu_l4 = Integer.parseInt(cif.getCudf_long4());
                }
                if (cif.getCudf_date1() != null && !(cif.getCudf_date1().equals(""))) {
                        ciu_d1 = Integer.parseInt(cif.getCudf_date1());
                }
                if (cif.getCudf_date2() != null && !(cif.getCudf_date2().equals(""))) {
                        ciu_d2 = Integer.parseInt(cif.getCudf_date2());
                }
                if (cif.getCudf_date3() != null && !(cif.getCudf_date3().equals(""))) {
                        ciu_d3 = Integer.parseInt(cif.getCudf_date3());
                }
                if (cif.getCudf_date4() != null && !(cif.getCudf_date4().equals(""))) {
                        ciu_d4 = Integer.parseInt(cif.getCudf_date4());
                }	


		Vector headers = new Vector();
		try {
			// The first line is always consumed as the header, so in a file without one the first
			// data row is never imported.
			headers.addAll(reader.getAllFieldsInLine());
			int i = 1;
			int k = 1;
			int p = 1;
			int q = 1;
			int r = 1;

		}
		catch (Exception ettn) {

			// A failure on the header line closes the reader and rethrows, so the caller gets the
			// exception rather than a result map.
			ettn.printStackTrace();
			reader.close();
			throw ettn;
		}

		Vector data = null;

		// This loop returns only in the EOFException handler. Any other I/O error from the stream
		// leaves the method.
		while (true) {
			data = null;
			try {
				// Each call yields the fields of the next line; the end of input is reported as
				// EOFException rather than as a null or empty result.
				data = reader.getAllFieldsInLine();
				 System.out.println("line: " + totalEntries + " :: " + data);

			}
			catch (EOFException eof) {
				// End of input is the normal way out: the reader is closed and the counters
				// gathered so far become the result.
				System.out.println("Inside eof exception");
				reader.close();
				addition_details.put("TOTAL", totalEntries + "");
				addition_details.put("ADDED", addSuccess + "");
				addition_details.put("FAILED", addFailure + "");
				addition_details.put("UPDATED", updateSuccess + "");
				addition_details.put("INSUFFICIENT", insufficient + "");
				addition_details.put("PADDED", paddSuccess + "");
				addition_details.put("PUPDATED", pupdateSuccess + "");
				addition_details.put("PFAILED", paddFailure + "");
				addition_details.put("NAME_UNAVAILABLE", nameUnavailable + "");

				addition_details.put("UNKNOWN_ERROR", unknownError + "");
				System.out.println("addition_details :: " + addition_details);
				return addition_details;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				reader.close();
				throw ioe;
			}
			catch (Exception ettn) {
				// A line that cannot be read for a reason other than I/O counts as one entry, one
				// unknown error and one failed addition, and the loop goes on to the next line.
				System.out.println("Inside general exception.  Continuing...");
				ettn.printStackTrace();
				unknownError++;
				addFailure++;
				totalEntries++;
				continue;
				
			}

			// Fresh forms are built for every row so that no value carries over from the previous
			// one; descriptions and comments get fixed text because no column mapping supplies
			// them.
			SetUpCommonForm scf = new SetUpCommonForm();      // Product type
			scf.setDescription("No Description");
                        

			ProductDefForm pdf = new ProductDefForm();      //product 
			pdf.setDescription("No Description");
			

			CustomersForm cdf = new CustomersForm();	//Account 
			cdf.setDescription("No Description");
				
			AssociateCustProductForm acf = new AssociateCustProductForm();	 // sales
			acf.setComments("None");


			String firstName = null;
			String lastName = null;
			boolean isCustomerAlreadyAvailable = false;
			boolean isProductAlreadyAvailable = false;
			boolean isProductTypeAlreadyAvailable = false;



			/*	 Form input from csv */

			for (int j = 0; j < data.size(); j++) {
				// Every cell is tested against every mapping, so a column mapped to two fields
				// fills both, and a mapped index past the end of a short row leaves that field
				// unset.
				String strData = (String) data.get(j);
				// The header may have fewer fields than the row; the missing label is logged as
				// null.
				String head = j < headers.size() ? (String) headers.get(j) : null;
				logger.log(Level.INFO, "j : " + j + " strData : " + strData + " head : " + head);

				// A blank account name becomes "Not Provided", which is made unique further down
				// so that it never matches an existing account.
				if (j == icn) {		// Account name
	                                logger.log(Level.INFO, "assigning Account Name  as : " + strData);
                                        if (strData == null || strData.equals("")) {
                                                logger.log(Level.INFO, "Account name is empty.  So adding a dummy entry");
                                                // nameUnavailable is shared by account, product and
                                                // product type, so a row with all three names blank
                                                // adds 3 to it.
                                                nameUnavailable++;
                                                strData = "Not Provided";
                                        }
					cdf.setCustomerName(strData);
				}	
				if (j == iproduct) {		// Product name
                                        System.out.println("assigning product name as : " + strData);
					if (strData == null || strData.equals("")) {
						System.out.println("Product name is empty.  So adding a dummy entry");
						nameUnavailable++;
						strData = "Not Provided";
					}
					
					pdf.setName(strData);
				}

				if (j == iproductType) {		// ProductType Name
					System.out.println("assigning Product Type as : " + strData);

					if ( strData == null || strData.equals("")) {
						System.out.println("ProductType name is empty.  So adding a dummy entry");
						nameUnavailable++;
						strData = "Not Provided";
					}

                                        scf.setName(strData);

				}

				// The sale date is converted with the file-wide date format; text that does not
				// parse becomes the fixed all-zero placeholder from parseValue.
				if (j == isaleDate) {           // sold date
					 acf.setSoldDate(parseValue(strData,"date", dateForm));
				}			

				if (j == iwarrantyYears) {		// warranty year
					
					// Warranty years and months are copied unchecked to both the product and the
					// sale.
					pdf.setWarrantyYears(strData);
					acf.setWarrantyYears(strData);

				}
				if (j == iwarrantyMonths) {		// warranty month
					
					acf.setWarrantyMonths(strData);
					pdf.setWarrantyMonths(strData);

				}
				if (j == iunitNum) {		// no of units
					
					 acf.setNoOfUnits(strData);

				}
				if (j == iunitPrice) {		// unit price
			
					// Unit price is also shared by product and sale; discount, tax rate, units and
					// net price go to the sale only, all as raw text.
					pdf.setUnitPrice(strData);
					 acf.setUnitPrice(strData);

				}
				if (j == idiscount) {		// Discount
					
					
					acf.setDiscount(strData);

				}
				if (j == itaxRate) {		// Tax Rate
					
					acf.setTaxRate(strData);
				}	
				if (j == inetPrice) {		// Net Price
					
					 acf.setNetPrice(strData);
				}	
				
				// custom fields sales
				
				if (j == ciu_c1) {
					// Character custom columns fill non-consecutive sale slots: c1 to c6 go to UDF
					// 3 to 8 and c7 to c12 go to UDF 13 to 18, as raw text.
					acf.setUdfName3(strData);
				}
				if (j == ciu_c2) {
					acf.setUdfName4(strData);
				}
				if (j == ciu_c3) {
                                        acf.setUdfName5(strData);
                                }
                                if (j == ciu_c4) {
                                        acf.setUdfName6(strData);
                                }
				 if (j == ciu_c5) {
                                        acf.setUdfName7(strData);
                                }
                                if (j == ciu_c6) {
                                        acf.setUdfName8(strData);
                                }
                                if (j == ciu_c7) {
                                        acf.setUdfName13(strData);
                                }
                                if (j == ciu_c8) {
                                        acf.setUdfName14(strData);
                                }
                                if (j == ciu_c9) {
                                        acf.setUdfName15(strData);
                                }
                                if (j == ciu_c10) {
                                        acf.setUdfName16(strData);
                                }
                                if (j == ciu_c11) {
                                        acf.setUdfName17(strData);
                                }
                                if (j == ciu_c12) {
                                        acf.setUdfName18(strData);
                                }
                                if (j == ciu_l1) {
                                    	// Long custom columns fill UDF 1, 2, 11 and 12 after
                                    	// integer parsing; text that does not parse, such as
                                    	// "12abc" or " 7" with a leading space, is stored as null.
                                    	acf.setUdfName1(parseValue(strData,"int", null));
				}
                                if (j == ciu_l2) {
                                       acf.setUdfName2(parseValue(strData,"int", null));
                                }
                                if (j == ciu_l3) {
                                        acf.setUdfName11(parseValue(strData,"int", null));
                                }
                                if (j == ciu_l4) {
                                        acf.setUdfName12(parseValue(strData,"int", null));
                                }
				if (j == ciu_d1) {
                                        // Date custom columns fill UDF 9, 10, 19 and 20, each
                                        // converted with its own format.
                                        acf.setUdfName9(parseValue(strData,"date", cudf_date1_fmt));
                                }
				if (j == ciu_d2) {
                                        acf.setUdfName10(parseValue(strData,"date", cudf_date2_fmt));
                                }
				if (j == ciu_d3) {
                                        acf.setUdfName19(parseValue(strData,"date", cudf_date3_fmt));
                                }
				if (j == ciu_d4) {
                                        acf.setUdfName20(parseValue(strData,"date", cudf_date4_fmt));
                                }

			}
			printCustomerValues(cdf);
			// The component type printed here is still unset, because the product type id is
			// assigned to the product form only after the type lookup below.
			printProductValues(pdf);
                        printSalesValues(acf);
			printProductTypeValues(scf);

			/*
			* 	Insert into ProductType 
			*/


			if (true) {
				
				// A placeholder name gets the current milliseconds appended, for example "Not
				// Provided" with 1234 gives "Not Provided1234", so a blank name always creates a
				// new product type; an unmapped type column, which leaves the name null, becomes
				// "Not Mapped" plus milliseconds in the same way.
				String prodType = scf.getName();
				if (prodType != null && prodType.equals("Not Provided")) {
					long ptype = System.currentTimeMillis();
					prodType = "Not Provided" +  ptype;
					scf.setName(prodType);
				}

				else if (prodType == null) {
					long mtype = System.currentTimeMillis();
   					prodType = "Not Mapped" +  mtype;
					scf.setName(prodType);
				}

				Integer prodTypeId = null;
				Criteria criteria = null;
				DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				// The name is never null or empty here after the replacements above, so the lookup
				// by type name and department always runs.
				if (prodType != null && !(prodType.equals(""))) {
					 Column cl = new Column ("ComponentType","COMPONENTTYPENAME");
					 Criteria ct = new Criteria (cl,prodType, QueryConstants.EQUAL);
					 Column col_protype1 =  new Column ("ComponentType","DEPARTMENTID");
					 Criteria ct_protype1 = new Criteria (col_protype1,depID, QueryConstants.EQUAL, false);
					 criteria = ct.and(ct_protype1);
					 //Getting the ProductType id based on the product type name (which is acting as a unique identifier in CSV)
					 prodTypeId = (Integer) DBUtilities.getInstance().getResultObject("ComponentType",criteria, "COMPONENTTYPEID");
				}

				logger.log(Level.INFO, "ProductType Id is  : " + prodTypeId);
				if (prodTypeId != null) {
					System.out.println("PRODUCTTYPE IS ALREADY AVAILABLE IN DB.  ");
				}
				else {
					System.out.println("PRODUCTTYPE IS NEW.  So ADDING the details");
				}			
				// A missing type is created in this department and its generated id is read back
				// from the returned data object; if the add throws, the exception is not caught
				// and leaves importCSVData.
				if (prodTypeId == null) {
					logger.log(Level.INFO, "ProductType does not exist in the database.  So Adding...");
					
					scf.setName(prodType);  // Product type name
					DataObject dbo =ProductUtil.getInstance().addProductTypeInfo(scf,depID);
					prodTypeId = (Integer) dbo.getFirstValue("ComponentType","COMPONENTTYPEID");
									
				}



				/*
				*      Insert into Product Definition 
				*/

					
				logger.log(Level.INFO, "Setting the productType id as : " + prodTypeId);

				// prodTypeId is non-null here because the type was either found or created just
				// above.
				pdf.setComponentType(prodTypeId.toString()); // Setting the ProductType id 
				
				String prodName = pdf.getName();
                                System.out.println("The product in pdf " + prodName);
				// As with product types, a blank product name gets a unique timestamped name, so
				// it always leads to a new product; a null name, from a mapped column missing in
				// the row, gets no replacement, skips the lookup and is added as new.
				if (prodName != null && prodName.equals("Not Provided")) {
					long ptime = System.currentTimeMillis();
   					prodName = "Not Provided" +  ptime;
					pdf.setName(prodName);
				}

				Integer prodId = null; 
				Criteria crite = null;
				// dobj1 is replaced by the result of the add or save; when that call throws, dobj1
				// keeps this freshly constructed object.
				DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				if (prodName != null && !(prodName.equals(""))) {
					Column c2 = new Column ("ComponentDefinition","COMPONENTNAME");
					Criteria ct1 = new Criteria (c2,prodName, QueryConstants.EQUAL);
					Column cl = new Column ("ComponentDefinition","DEPARTMENTID");
					Criteria ct = new Criteria(cl,depID,QueryConstants.EQUAL);
					crite = ct1.and(ct);
					 //Getting the Product id based on the product name (which is acting as a unique identifier in CSV)
					prodId = (Integer) DBUtilities.getInstance().getResultObject("ComponentDefinition",crite,"COMPONENTID");
				}

                                logger.log(Level.INFO, "Product Id is  : " + prodId);
                                if (prodId != null) {
                                        logger.log(Level.INFO, "PRODUCT IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");
					
                                }
                                else {
                                        logger.log(Level.INFO, "PRODUCT IS NEW.  So ADDING the details");
                                }

				// A product not found by name in this department is added; a found one is
				// overwritten from this row's form. Failures of both kinds count in paddFailure
				// and do not stop the row.
				if (prodId == null) {
				try { 
					logger.log(Level.INFO, "Adding Product Details...");
					
					dobj1 = ProductUtil.getInstance().addProductInfo(pdf,depID);
					paddSuccess++;
				}
				catch (Exception ettn) {
					logger.log(Level.INFO, "Error when adding.  Continuing");
					ettn.printStackTrace();
					paddFailure++;

				}
				}
				else if (prodId != null) {
					try {
						logger.log(Level.INFO, "Editing Product Details...");
						dobj1 = ProductUtil.getInstance().saveProductInfo(prodId,pdf,depID);
						pupdateSuccess++;
					}
					catch (Exception epn) {
						logger.log(Level.INFO, "Error in updating... Continuing");
						epn.printStackTrace();
						paddFailure++;
					}
				}
				else {
                                        insufficient++;
				}				
				// The sale gets its product id only from the object returned by the add or save,
				// as the id of the first ComponentDefinition row turned into a string.
				if (dobj1 != null && dobj1.containsTable("ComponentDefinition")) {
                                        logger.log(Level.INFO, "Going inside the Product section");	
                                        Row r1 = dobj1.getFirstRow("ComponentDefinition");  
                                        acf.setProdId(r1.get("COMPONENTID") + "");
					logger.log(Level.INFO, "PRODUCT Id to be set into acff:: " + r1.get("COMPONENTID"));
                                }
                                else {
                                        logger.log(Level.INFO, "did not go into the product section");
                                }
			 	

				/*
				 *		Insert into Account
				 */  

				String orgName = cdf.getCustomerName();

                                // A blank account name becomes unique in the same way, so it
                                // always creates a new account.
                                if (orgName != null && orgName.equals("Not Provided")) {
                                        long orgtime = System.currentTimeMillis();
                                        orgName = "Not Provided" + orgtime;
                                        cdf.setCustomerName(orgName);
                                }
				Long orgId = null;
				DataObject dobj3 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

				logger.log(Level.INFO,"orgName : "+orgName);
				Criteria crit = null;
				Long accId = null;
				Criteria ct_acc = null;
				Criteria ctt = null;
				Criteria ct_acc1 = null;
				// The organization is looked up by name across all departments; the account id is
				// then taken from the Department_Account row that links that organization to
				// depID, so an account that exists elsewhere but not in this department gives
				// orgId without accId.
				if (orgName != null && !(orgName.equals(""))) {
					 Column col_acc = new Column ("AaaOrganization","NAME");
					 ct_acc = new Criteria (col_acc,orgName, QueryConstants.EQUAL);
					 orgId = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization",ct_acc, "ORG_ID");

					logger.log(Level.INFO,"orgId:"+orgId);
                                        if (orgId != null)
                                      		 isCustomerAlreadyAvailable = true;
                                         
                                         Column col = new Column ("Customer","CUSTOMER_ID");
                                         ctt = new Criteria (col,orgId, QueryConstants.EQUAL);
					 Column col_acc1 = new Column ("Department_Account", "DEPARTMENTID");
                                         ct_acc1 = new Criteria (col_acc1,depID, QueryConstants.EQUAL);
					 crit = ctt.and(ct_acc1);
                                         accId = (Long) DBUtilities.getInstance().getResultObject("Department_Account",crit, "ACCOUNTID");

					 logger.log(Level.INFO,"accId:"+accId);
                                        
				}

				if (orgId != null) {
					System.out.println("CUSTOMER IS ALREADY AVAILABLE IN DB.  So UPDATING the details.");

				}
				else {
					System.out.println("CUSTOMER IS NEW.  So ADDING the details");
				}			
				// Only accounts not yet linked to this department are touched: an unknown name is
				// added as a new customer, while a known organization first gets a
				// Department_Account row in this department, then its account id is read again and
				// the customer details are saved over it.
				if (accId == null) {
					try {
						if (orgId == null) {
							logger.log(Level.INFO, "Adding Customer Details...");
					
							dobj3 = CustomersUtil.getInstance().addCustomerDetails(cdf,depID);
						}
						else {
							// This repeats the organization lookup from above with the same
							// criteria.
							Long organizationId = (Long) DBUtilities.getInstance().getResultObject("AaaOrganization",ct_acc, "ORG_ID");

							DataObject dobject =  ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                                                    	Row r_acc_dept = new Row("Department_Account");
                                                    	r_acc_dept.set("DEPARTMENTID", depID);
                                                    	r_acc_dept.set("ACCOUNTID",organizationId );
                                                    	dobject.addRow(r_acc_dept);
                                                    	// Added Account to the Department_Account table.
                                                    	ResourcesUtil.getInstance().getPersistenceRemote().add(dobject);
						
						
							 // This is the same account criteria as before, queried again now that
							 // the department link row exists.
							 Criteria cri = ctt.and(ct_acc1);
                                                	 accId = (Long) DBUtilities.getInstance().getResultObject("Department_Account",cri,"ACCOUNTID");
							dobj3 = CustomersUtil.getInstance().saveCustomerDetails(cdf,accId.toString(),depID);
						}
                                                  // An add or save that returns null counts as a
                                                  // failure even without an exception.
                                                  if(dobj3 == null) addFailure++; else addSuccess++;
                                        }
                                        catch (Exception ettn) {
                                                  logger.log(Level.INFO, "Error when adding.  Continuing");
                                                  ettn.printStackTrace();
                                                  addFailure++;

                                        }	
				}
                                Long customId = null;
                                // customId is set only when this row added or saved the account
                                // and the returned object holds an AaaOrganization row; otherwise
                                // the sale takes its customer id from the existing account.
                                if (dobj3 != null && dobj3.containsTable("AaaOrganization")) {
                                        logger.log(Level.INFO, "Going inside the organization section");
                                        Row r3 = dobj3.getFirstRow("AaaOrganization");

                                        acf.setCustId(r3.get("ORG_ID") + "");
                                        customId = (Long) r3.get("ORG_ID");
					logger.log(Level.INFO, "ORG Id :: " + r3.get("ORG_ID"));
                                      
                                }
                                else {
					Long accountId =  (Long) DBUtilities.getInstance().getResultObject("Department_Account",crit,"ACCOUNTID");	
					if (accId != null) {
						acf.setCustId(accId.toString());
					}

					else {
						customId =	accountId;			
					}
                                   
                                }
                                Integer proId = null;		
			
				// An account added or saved in this row always gets a new sale; an already linked
				// account first looks for an existing sale to update.
				if (customId != null) {
                                        logger.log(Level.INFO, "Inside the save section under customid");

                                        ProductUtil.getInstance().saveCustomerProductDetails(acf, depID);
                                }

				else if (accId != null) {
                                       // The existing sale is looked up by customer and, when
                                       // this row resolved a product id, by the product in this
                                       // row.
                                       Column c4 = new Column ("Customer_Product","CUSTOMER_ID");
                                       Criteria ct4 = new Criteria (c4,accId, QueryConstants.EQUAL);
                                       if (acf.getProdId() != null) {
                                               ct4 = ct4.and(new Criteria (new Column ("Customer_Product","PRODUCT_ID"), Integer.valueOf(acf.getProdId()), QueryConstants.EQUAL));
                                       }
                                       // When the product filter is applied, proId is either that
                                       // same product id or null, so it only tells whether this
                                       // account already has a sale of that product.
                                       proId = (Integer) DBUtilities.getInstance().getResultObject("Customer_Product",ct4, "PRODUCT_ID");

                                       logger.log(Level.INFO,"proId:"+proId);
                                        Long custProId = null;
                                        if (proId != null) {
						String prodID = acf.getProdId();
						Column c5 = new Column ("Customer_Product","PRODUCT_ID");
                                       	        Criteria ct5 = new Criteria (c5,proId, QueryConstants.EQUAL).and(ct4);
                                  		custProId = (Long) DBUtilities.getInstance().getResultObject("Customer_Product",ct5, "CUSTOMER_PRODUCT_ID");
                                                logger.log(Level.INFO,"custProId:"+custProId);
                                                logger.log(Level.INFO, "The customerproduct id in customer_product is " + custProId);

                                                 acf.setCustProdId(custProId.toString());
                                               // Only updates of an existing sale increase
                                               // updateSuccess; sales created through
                                               // saveCustomerProductDetails are not counted by any
                                               // counter.
                                               if (custProId != null && prodID != null) {
                                                   ProductUtil.getInstance().updateCustomerProductDetails(acf, depID);
                                                   updateSuccess++;
                                                }

                                        }
					else {
						// No sale of this product for the account exists yet, so a new one is
						// saved.
						ProductUtil.getInstance().saveCustomerProductDetails(acf, depID);
					}
                               }
				else {
					System.out.println("There is no sales relation ");
				}
				// A row counts towards the total only after its processing completes; rows that
				// throw in the database steps never reach this line.
				totalEntries++;
			}

		}
	}

	

	/**
	 * Normalises one cell: "int" gives the canonical decimal, such as "007" to "7"; "float" gives
	 * Float's string form, such as "2" to "2.0"; "date" parses with dateFormat and reformats.
	 * Unparseable int or float text, including null, gives null, an unknown type gives null, and a
	 * null type throws NullPointerException.
	 */
	String parseValue (String value, String type, String dateFormat) {
		
		System.out.println("Going to parse...");
		String retValue = null;
		if (type.equals("int")) {
			System.out.println("An integer");
			try {
				retValue = Integer.parseInt(value) +"";
				System.out.println("Parse sucessful");
			}
			catch (Exception etn) {
				System.out.println("Unparseable Integer");	
				return null;
			}
		}	

		else if (type.equals("float")) {
	
			try {
				System.out.println("A float");
				retValue = Float.parseFloat(value) +"";
				System.out.println("Parse sucessful");
			}
			catch (Exception etn) {
				System.out.println("Unparseable Float");	
				return null;
			}	
		}

		else if (type.equals("date")) {
			String soldDate = null;
			try {
				System.out.println("A date");
				// The text is turned into a long with the caller's format and then written back in
				// the fixed "dd MMM yyyy, HH:mm:ss" pattern, so every stored date has one layout
				// whatever the file used.
				retValue = DateTime.longdateToString(DateTime.dateInLong(value, dateFormat),"dd MMM yyyy, HH:mm:ss");
				System.out.println("retValue date : " + retValue);
				System.out.println("Parse sucessful");
			}
			catch (Exception etn) {
				// Any failure to parse a date returns this fixed all-zero text instead of null, so
				// the field is always filled.
				soldDate = "00 000 0000, 00:00:00";
				System.out.println("Unparseable Date");	
				return soldDate;
			}
			
		}
		return retValue;
	} 
	

	/* Print Functions */

	void printCustomerValues(CustomersForm cdf) {
		System.out.println("-----------------------------------------------------");
		System.out.println("getCustomerName : " + cdf.getCustomerName());
		System.out.println("-----------------------------------------------------");
	
	}

	/**
	 * Echoes the product name and component type between separator lines on standard output.
	 */
	void printProductValues(ProductDefForm pdf) {
		System.out.println("-----------------------------------------------------");
		System.out.println("getProduct Name : " + pdf.getName());
		System.out.println("getProduct Type : " + pdf.getComponentType());
		System.out.println("-----------------------------------------------------");
	
	}

	/**
	 * Echoes the product type name; the label says full name, but the value printed is the name.
	 */
	void printProductTypeValues(SetUpCommonForm scf) {
		System.out.println("-----------------------------------------------------");
		System.out.println("getFullName : " + scf.getName());
		System.out.println("-----------------------------------------------------");
	
	}	

	/**
	 * Echoes every sale field, all twenty UDF slots included, so a row's column mapping can be
	 * checked against the output.
	 */
	void printSalesValues(AssociateCustProductForm acf) {
		System.out.println("-----------------------------------------------------");
		System.out.println("getDate of Sale : " + acf.getSoldDate());
		System.out.println("getWarranty Years : " + acf.getWarrantyYears());
		System.out.println("getWarranty Months : " + acf.getWarrantyMonths());
		System.out.println("getNo of units : " + acf.getNoOfUnits());
		System.out.println("getUnit Price : " + acf.getUnitPrice());
		System.out.println("getTax Rate : " + acf.getTaxRate());
		System.out.println("getDiscount : " + acf.getDiscount());
		System.out.println("getNet Price : " + acf.getNetPrice());

		System.out.println("getUdfName1 : " + acf.getUdfName1());
		System.out.println("getUdfName2 : " + acf.getUdfName2());
		System.out.println("getUdfName3 : " + acf.getUdfName3());
		System.out.println("getUdfName4 : " + acf.getUdfName4());
		System.out.println("getUdfName5 : " + acf.getUdfName5());
		System.out.println("getUdfName6 : " + acf.getUdfName6());
		System.out.println("getUdfName7 : " + acf.getUdfName7());
		System.out.println("getUdfName8 : " + acf.getUdfName8());
		System.out.println("getUdfName9 : " + acf.getUdfName9());
		System.out.println("getUdfName10 : " + acf.getUdfName10());
		System.out.println("getUdfName11 : " + acf.getUdfName11());
		System.out.println("getUdfName12 : " + acf.getUdfName12());
		System.out.println("getUdfName13 : " + acf.getUdfName13());
		System.out.println("getUdfName14 : " + acf.getUdfName14());
		System.out.println("getUdfName15 : " + acf.getUdfName15());
		System.out.println("getUdfName16 : " + acf.getUdfName16());
		System.out.println("getUdfName17 : " + acf.getUdfName17());
		System.out.println("getUdfName18 : " + acf.getUdfName18());
		System.out.println("getUdfName19 : " + acf.getUdfName19());
		System.out.println("getUdfName20 : " + acf.getUdfName20());

		System.out.println("-----------------------------------------------------");
	
	}	
}
