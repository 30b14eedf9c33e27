/*
 * Imports product definitions from a CSV stream into the product catalogue of one department, and
 * can also read just the header row so columns can be offered for mapping. importCSVData takes
 * column positions from a ConfirmPdtImportForm and reads the header row. It then reads one data
 * row at a time, copying mapped cells into a fresh ProductDefForm and passing number and date
 * fields through parseValue. For each row it finds or creates the product type by name, then
 * updates the product whose name already exists in the department or adds a new one. Per-outcome
 * counters are returned as strings in a Hashtable when the stream ends.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.setup.form.ConfirmPdtImportForm;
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

public class CSVPdtUtil {

	private static Logger logger = Logger.getLogger(CSVPdtUtil.class.getName());
	/**
	 * Created on the first call to getInstance and reused afterwards; the class has no instance
	 * fields, so importCSVData keeps all its counters in local variables of each call.
	 */
	private static CSVPdtUtil csvPdtUtil = null;

	public static CSVPdtUtil getInstance() throws Exception {
		if(csvPdtUtil == null){
			csvPdtUtil = new CSVPdtUtil();
		}
		return csvPdtUtil;
	}

	/**
	 * Reads only the first line, using the platform default charset, and closes the reader; there
	 * is no encoding parameter, so a file in another encoding is decoded with the default one.
	 */
	public Vector getHeadersFromCSV(InputStream stream) throws Exception {
		CSVReader reader = new CSVReader(new InputStreamReader(stream));
		Vector headers = new Vector();
		headers.addAll(reader.getAllFieldsInLine());
		reader.close();
		return headers;
	}
	
    
    /**
     * Returns a Hashtable whose keys TOTAL, ADDED, FAILED, UPDATED, INSUFFICIENT, NAME_UNAVAILABLE
     * and UNKNOWN_ERROR hold counts as decimal strings; fileEnc names the charset for the stream,
     * and depID scopes every product-type and product lookup and write.
     */
    public Hashtable importCSVData(InputStream stream, ConfirmPdtImportForm cif, String fileEnc, Long depID) throws Exception {
		Hashtable addition_details = new Hashtable();
		// TOTAL grows once for each data row that finishes, whether it ended in an add, an update
		// or a failure.
		int totalEntries = 0, addSuccess = 0, updateSuccess = 0, addFailure = 0, insufficient = 0, caddSuccess = 0, cupdateSuccess = 0, caddFailure = 0, cinsufficient = 0, nameUnavailable = 0, duplicateLoginName = 0, unknownError = 0;
		CSVReader reader = new CSVReader(new InputStreamReader(stream,fileEnc));
      	// The seven core mappings are zero-based column positions with no unmapped default, so a
      	// value that is not a number throws NumberFormatException here before any row is read; a
      	// negative position never equals a column index and leaves that field unset.
      	int iproduct = Integer.parseInt(cif.getProduct());
		int iproductType = Integer.parseInt(cif.getProductType());
		int ipartNo = Integer.parseInt(cif.getPartNo());
		int iwYrs = Integer.parseInt(cif.getWarYrs());
		int iwMts = Integer.parseInt(cif.getWarMts());
		int iunitPrice = Integer.parseInt(cif.getUnitPrice());
		int icomments = Integer.parseInt(cif.getComments());


		// -2 means the field is not mapped to any column
		int iu_c1 = -2 ,iu_c2= -2 ,iu_c3= -2 ,iu_c4= -2,iu_c5= -2 ,iu_c6 = -2,iu_c7= -2,iu_c8= -2 ;
		int iu_c9= -2 ,iu_c10= -2,iu_c11 = -2,iu_c12= -2,iu_l1= -2,iu_l2 = -2,iu_l3= -2,iu_l4= -2 ;
		int iu_d1= -2,iu_d2 = -2,iu_d3= -2,iu_d4= -2;
		
		
		
		
		// Each format is passed to parseValue only with the cell of its own UDF date column.
		String udf_date1_fmt = cif.getUdf_date1_fmt();
		String udf_date2_fmt = cif.getUdf_date2_fmt();
		String udf_date3_fmt = cif.getUdf_date3_fmt();
		String udf_date4_fmt = cif.getUdf_date4_fmt();
		
		
		System.out.println("uc1 : "+ cif.getUdf_char1());
		System.out.println("uc2 : "+ cif.getUdf_char2());
		System.out.println("uc3 : "+ cif.getUdf_char3());
		System.out.println("uc4 : "+ cif.getUdf_char4());
		System.out.println("uc5 : "+ cif.getUdf_char5());
		System.out.println("uc6 : "+ cif.getUdf_char6());
		System.out.println("uc7 : "+ cif.getUdf_char7());
		System.out.println("uc8 : "+ cif.getUdf_char8());
		System.out.println("uc9 : "+ cif.getUdf_char9());
		System.out.println("uc10 : "+ cif.getUdf_char10());
		System.out.println("uc11 : "+ cif.getUdf_char11());
		System.out.println("uc12 : "+ cif.getUdf_char12());
		System.out.println("ul1 : "+ cif.getUdf_long1());
		System.out.println("ul2 : "+ cif.getUdf_long2());
		System.out.println("ul3 : "+ cif.getUdf_long3());
		System.out.println("ul4 : "+ cif.getUdf_long4());
		System.out.println("ud1 : "+ cif.getUdf_date1());
		System.out.println("ud2 : "+ cif.getUdf_date2());
		System.out.println("ud3 : "+ cif.getUdf_date3());
		System.out.println("ud4 : "+ cif.getUdf_date4());
		
	
		   // A blank or null mapping keeps -2; any other value must parse as an int or the import
		   // stops with NumberFormatException.
		   if (cif.getUdf_char1() != null && !cif.getUdf_char1().equals("")) {
				iu_c1 = Integer.parseInt(cif.getUdf_char1());
		   }
		   if (cif.getUdf_char2() != null && !cif.getUdf_char2().equals("")) {
				iu_c2 = Integer.parseInt(cif.getUdf_char2());
		   }
		   if (cif.getUdf_char3() != null && !cif.getUdf_char3().equals("")) {
				iu_c3 = Integer.parseInt(cif.getUdf_char3());
		   }
		   if (cif.getUdf_char4() != null && !cif.getUdf_char4().equals("")) {
				iu_c4 = Integer.parseInt(cif.getUdf_char4());
		   }
		   if (cif.getUdf_char5() != null && !cif.getUdf_char5().equals("")) {
				iu_c5 = Integer.parseInt(cif.getUdf_char5());
		   }
		   if (cif.getUdf_char6() != null && !cif.getUdf_char6().equals("")) {
				iu_c6 = Integer.parseInt(cif.getUdf_char6());
		   }
		   
		   if (cif.getUdf_char7() != null && !cif.getUdf_char7().equals("")) {
				iu_c7 = Integer.parseInt(cif.getUdf_char7());
		   }
		   if (cif.getUdf_char8() != null && !cif.getUdf_char8().equals("")) {
				iu_c8 = Integer.parseInt(cif.getUdf_char8());
		   }
		   if (cif.getUdf_char9() != null && !cif.getUdf_char9().equals("")) {
				iu_c9 = Integer.parseInt(cif.getUdf_char9());
		   }
		   if (cif.getUdf_char10() != null && !cif.getUdf_char10().equals("")) {
				iu_c10 = Integer.parseInt(cif.getUdf_char10());
		   }
		   if (cif.getUdf_char11() != null && !cif.getUdf_char11().equals("")) {
				iu_c11 = Integer.parseInt(cif.getUdf_char11());
		   }
		   if (cif.getUdf_char12() != null && !cif.getUdf_char12().equals("")) {
				iu_c12 = Integer.parseInt(cif.getUdf_char12());
		   }
		   
		   if (cif.getUdf_long1() != null && !cif.getUdf_long1().equals("")) {
				iu_l1 = Integer.parseInt(cif.getUdf_long1());
		   }
		   if (cif.getUdf_long2() != null && !cif.getUdf_long2().equals("")) {
				iu_l2 = Integer.parseInt(cif.getUdf_long2());
		   }
		   if (cif.getUdf_long3() != null && !cif.getUdf_long3().equals("")) {
				iu_l3 = Integer.parseInt(cif.getUdf_long3());
		   }
		   if (cif.getUdf_long4() != null && !cif.getUdf_long4().equals("")) {
				iu_l4 = Integer.parseInt(cif.getUdf_long4());
		   }
		   
		   if (cif.getUdf_date1() != null && !cif.getUdf_date1().equals("")) {
				iu_d1 = Integer.parseInt(cif.getUdf_date1());
		   }
		   if (cif.getUdf_date2() != null && !cif.getUdf_date2().equals("")) {
				iu_d2 = Integer.parseInt(cif.getUdf_date2());
		   }
		   if (cif.getUdf_date3() != null && !cif.getUdf_date3().equals("")) {
				iu_d3 = Integer.parseInt(cif.getUdf_date3());
		   }
		   if (cif.getUdf_date4() != null && !cif.getUdf_date4().equals("")) {
				iu_d4 = Integer.parseInt(cif.getUdf_date4());
		   }

		   
		
		// The header row is read from the same reader before the loop, so it is never imported as
		// a product; a failure here closes the reader and rethrows.
		Vector headers = new Vector();
		try {
			headers.addAll(reader.getAllFieldsInLine());
		} catch (Exception ettn) {
			ettn.printStackTrace();
			reader.close();
			throw ettn;
		}

		// i is set here and not changed later; it is appended to the placeholder product-type name
		// below.
		int i = 1;
		while(true){
			Vector data = null;
			
			try {
				// Reaching end of file is how the loop ends, and it is the only place the summary
				// is built and returned. An I/O error from the stream closes the reader and leaves
				// the method. Any other read error counts the row as failed and unknown, and
				// reading continues with the next line.
				data = reader.getAllFieldsInLine();
			}catch (EOFException eof) {
				System.out.println("Inside eof exception");
				reader.close();
				// For example, three rows with one added and two updated give TOTAL "3", ADDED
				// "1", UPDATED "2" and FAILED "0".
				addition_details.put("TOTAL",new Integer(totalEntries).toString());
				addition_details.put("ADDED",new Integer(addSuccess).toString());
				addition_details.put("FAILED",new Integer(addFailure).toString());
				addition_details.put("UPDATED",(new Integer(updateSuccess)).toString());
				addition_details.put("INSUFFICIENT", new Integer(insufficient).toString());
				addition_details.put("NAME_UNAVAILABLE", new Integer(nameUnavailable).toString());
				addition_details.put("UNKNOWN_ERROR", new Integer(unknownError).toString());
				logger.log(Level.INFO, "addition_details :: "+addition_details );
				return addition_details;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				reader.close();
				throw ioe;
			} catch (Exception ettn) {
				System.out.println("Inside general exception.  Continuing...");
				ettn.printStackTrace();
				unknownError++;
				addFailure++;
				totalEntries++;
				continue;
			}
			
			
			
			// A new form for each row, so no cell value carries over from the previous row.
			ProductDefForm pdf  = new ProductDefForm();
			boolean isPdtAlreadyAvailable = false;

			/***************************************************************************************************
			* Code for assigning the product & other fields !!!
			* We need to parse the corresponding strings and assign it to the corresponding places.
			***************************************************************************************************/

			for(int j=0;j<data.size();j++){
				// Cells are matched purely by position j, so a row shorter than a mapped position
				// leaves that field unset: with product at 0 and part number at 3, a row of three
				// cells sets the name but not the part number.
				String strData = (String)data.get(j);
				// Columns past the end of the header row have no header name.
				String head = j < headers.size() ? (String)headers.get(j) : null;
				
				// Each if below is independent rather than else-if, so a column mapped to several
				// fields fills each of them.
				if(j ==  iproduct ){
					System.out.println("assigning product name as : "+strData);
					// The placeholder name then goes through the normal name lookup, so later rows
					// with empty names find the product added for the first one and update it.
					if(strData == null || strData.equals("")){ //NO I18N
						System.out.println("Product is empty.  Adding a dummy value");
						nameUnavailable++;
						strData = "Not Provided";	//NO I18N  
					}
					pdf.setName(strData);
				}
				if(j ==  iproductType ){
					System.out.println("assigning productType as : "+strData);
					pdf.setComponentType(strData);
				}
				if(j ==  ipartNo ){
					System.out.println("assigning partNo as : "+strData);
					pdf.setPartNo(strData);
				}
				if(j ==  iwYrs ){
					System.out.println("assigning wYrs as : "+strData);
					pdf.setWarrantyYears(strData);
				}
				if(j ==  iwMts ){
					System.out.println("assigning wMts as : "+strData);
					pdf.setWarrantyMonths(strData);
				}
				if(j ==  iunitPrice ){
					System.out.println("assigning unitPrice as : "+strData);
					pdf.setUnitPrice(strData);
				}
				if(j ==  icomments ){
					System.out.println("assigning comments as : "+strData);
					pdf.setDescription(strData);
				}
				
				// Text UDF cells are copied without parsing, into setters whose numbers do not
				// follow the UDF numbering: char1 goes to UdfName3 and char7 to UdfName13.
				if(j ==  iu_c1 ){
					System.out.println("assigning udf_char1 as : "+strData);
					pdf.setUdfName3(strData);
				}
				if(j ==  iu_c2 ){
					System.out.println("assigning udf_char2 as : "+strData);
					pdf.setUdfName4(strData);
				}
				if(j ==  iu_c3 ){
					System.out.println("assigning udf_char3 as : "+strData);
					pdf.setUdfName5(strData);
				}
				if(j ==  iu_c4 ){
					System.out.println("assigning udf_char4 as : "+strData);
					pdf.setUdfName6(strData);
				}
				if(j ==  iu_c5 ){
					System.out.println("assigning udf_char5 as : "+strData);
					pdf.setUdfName7(strData);
				}
				if(j ==  iu_c6 ){
					System.out.println("assigning udf_char6 as : "+strData);
					pdf.setUdfName8(strData);
				}

				if(j ==  iu_c7 ){
					System.out.println("assigning udf_char7 as : "+strData);
					pdf.setUdfName13(strData);
				}
				if(j ==  iu_c8 ){
					System.out.println("assigning udf_char8 as : "+strData);
					pdf.setUdfName14(strData);
				}
				if(j ==  iu_c9 ){
					System.out.println("assigning udf_char9 as : "+strData);
					pdf.setUdfName15(strData);
				}
				if(j ==  iu_c10 ){
					System.out.println("assigning udf_char10 as : "+strData);
					pdf.setUdfName16(strData);
				}
				if(j ==  iu_c11 ){
					System.out.println("assigning udf_char11 as : "+strData);
					pdf.setUdfName17(strData);
				}
				if(j ==  iu_c12 ){
					System.out.println("assigning udf_char12 as : "+strData);
					pdf.setUdfName18(strData);
				}
				
				// Number UDFs, including those named long, are parsed as int; a cell that does not
				// parse, such as "12.5" or " 42" with a leading space, is stored as null.
				if(j ==  iu_l1 ){
					System.out.println("assigning udf_int1 as : "+strData);
					pdf.setUdfName1(parseValue(strData, "int",null));
				}
				if(j ==  iu_l2 ){
					System.out.println("assigning udf_int2 as : "+strData);
					pdf.setUdfName2(parseValue(strData, "int",null));
				}
				
					if(j ==  iu_l3 ){
					System.out.println("assigning udf_long3 as : "+strData);
					pdf.setUdfName11(parseValue(strData,"int",null));
				}
				if(j ==  iu_l4 ){
					System.out.println("assigning udf_long4 as : "+strData);
					pdf.setUdfName12(parseValue(strData, "int",null));
				}
				
				
				// Date UDFs are rewritten from their chosen format into the fixed layout dd MMM
				// yyyy, HH:mm:ss; an unparseable date becomes null.
				if(j ==  iu_d1 ){
					System.out.println("assigning udf_date1 as : "+strData);
					System.out.println("udf_date1_fmt as : "+udf_date1_fmt);
					pdf.setUdfName9(parseValue(strData, "date",udf_date1_fmt));
					System.out.println("pdf.getUdfName9 : "+pdf.getUdfName9());
				}
				if(j ==  iu_d2 ){
					 System.out.println("assigning udf_date2 as : "+strData);
					System.out.println("udf_date2_fmt as : "+udf_date2_fmt);
					pdf.setUdfName10(parseValue(strData, "date",udf_date2_fmt));
					System.out.println("pdf.getUdfName10 : "+pdf.getUdfName10());
				}
				
				if(j ==  iu_d3 ){
					System.out.println("assigning udf_date3 as : "+strData);
					System.out.println("udf_date3_fmt as : "+udf_date3_fmt);
					pdf.setUdfName19(parseValue(strData, "date",udf_date3_fmt));
				}
				if(j ==  iu_d4 ){
					System.out.println("assigning udf_date4 as : "+strData);
					System.out.println("udf_date4_fmt as : "+udf_date4_fmt);
					pdf.setUdfName20(parseValue(strData, "date",udf_date4_fmt));
				}

				
				
			}


			
			printProductValues(pdf);
			String prodName = pdf.getName();
			String prodType = pdf.getComponentType();
			// The type name is trimmed before lookup, while the product name is used exactly as
			// read.
			if(prodType != null){
				prodType = prodType.trim();
			}
			logger.log(Level.INFO, "prodType is : "+prodType);

			
			
			/*****************************************************************************************
			 * checking for existence
			 *****************************************************************************************/
			if(prodType == null || prodType.equals("")){ //No i18N
				// With i at 1, every row without a type uses the name "Not Provided1", which is
				// created on the first such row and found on the later ones.
				prodType = "Not Provided"; //NO I18N
				prodType = prodType+i;
				System.out.println("Making prodType as : "+prodType);
				
			}
			
			Integer pty =  null;
			Criteria criteria = null;
			if(prodType != null && !prodType.equals("")){ //NO i18N
				//Check for the prodType existence.  If not present then add entries in the prodtype and take the new p type id
				Column col_protype = new Column("ComponentType", "COMPONENTTYPENAME");
				Criteria ct_protype = new Criteria(col_protype,prodType, QueryConstants.EQUAL,false);
				
				Column col_protype1 = new Column("ComponentType", "DEPARTMENTID");
				Criteria ct_protype1 = new Criteria(col_protype1,depID, QueryConstants.EQUAL,false);
				criteria = ct_protype.and(ct_protype1);
				
				// Looks up the type id by name within depID; a null result means no match and
				// leads to creating the type.
				pty = (Integer)DBUtilities.getInstance().getResultObject("ComponentType",criteria,"COMPONENTTYPEID");
				logger.log(Level.INFO, "ProductType from db : "+pty);
			}
			
			//If there is no producttype existing in the database, we add that and then assign the id accordingly;
			if(pty == null){
				// The type lookup and creation sit outside any try, so an exception from either
				// leaves the method and ends the import without a summary.
				logger.log(Level.INFO, "ProductType does not exist in the database.  So Adding..."); //NO i18N
				SetUpCommonForm scf = new SetUpCommonForm();
				scf.setName(prodType);		
				DataObject dbo = ProductUtil.getInstance().addProductTypeInfo(scf,depID);
				pty = (Integer)dbo.getFirstValue("ComponentType","COMPONENTTYPEID"); //NO i18N
			}
			logger.log(Level.INFO, "Setting the productType id as : "+pty);
			// From here the form's component type holds the type id as a string instead of the
			// name read from the cell, and that id is what addProductInfo and saveProductInfo
			// receive.
			pdf.setComponentType(pty.toString());
			
			
			/**
			 * 	Checking the database whether there is an entry with the corresponding prodName
			 */
			Integer prodId = null;
			DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Criteria crite = null;
			// A product is matched by exact name and department, so the same name in another
			// department is added as a new product.
			if(prodName != null && !prodName.equals("")){
				/** To get the ComponentId using the criteria **/
				Column colu = new Column("ComponentDefinition", "COMPONENTNAME");
				Criteria ctt = new Criteria(colu,prodName ,QueryConstants.EQUAL);
				
				Column cl = new Column("ComponentDefinition", "DEPARTMENTID");
				Criteria ct = new Criteria(cl,depID, QueryConstants.EQUAL);
				
				crite = ctt.and(ct);
				prodId = (Integer)DBUtilities.getInstance().getResultObject("ComponentDefinition",crite,"COMPONENTID"); //NO i18N
				
			}
			logger.log(Level.INFO, "prodId : "+prodId);

			
			
			if(prodId != null ){
				logger.log(Level.FINEST,"PRODUCT IS ALREADY AVAILABLE  So UPDATING the details"); //NO I18N
			}else{
				logger.log(Level.FINEST,"PRODUCT IS NEW.  So ADDING the details"); //NO I18N
			}

			System.out.println("Before adding/updating account ...");
			// A null prodId adds the product; otherwise the existing one is saved with the form's
			// values. Either failure counts under FAILED, and the loop goes on to the next row.
			if(prodId == null){
				try{
					logger.log(Level.INFO,"Adding Product Details...");
					dobj = ProductUtil.getInstance().addProductInfo(pdf,depID);
					addSuccess++;
				}catch (Exception ettn){
					logger.log(Level.INFO, "Error when adding.  Continuing");
					ettn.printStackTrace();
					addFailure++;
				}
			}else if(prodId != null){
				try{
					logger.log(Level.INFO,"Editing Product Details...");
					dobj = ProductUtil.getInstance().saveProductInfo(prodId,pdf,depID);
					updateSuccess++;
				}catch (Exception epn){
					logger.log(Level.INFO, "Error in updating... Continuing");
					epn.printStackTrace();
					addFailure++;
				}
			}else{
				insufficient++;
			}
			totalEntries++;
		}
    }
	
	/**
	 * Converts a cell into the text stored in a UDF: "int" and "float" round-trip through the
	 * parsed number, so "007" becomes "7" and "2.50" becomes "2.5". Any exception while parsing,
	 * including from a null value with int or float, returns null, and a type other than these
	 * three also returns null.
	 */
	String parseValue(String value, String type, String dateFormat){
		System.out.println("Going to parse...");
		 String retValue = null;
		 if(type.equals("int")){
			 System.out.println("An integer");
			 try{
				retValue = Integer.parseInt(value)+"";
				System.out.println("Parse sucessful");
			 }catch(Exception etn){
				System.out.println("Unparseable Integer");
				return null;
			 }
		 }else if(type.equals("float")){
			 try{
				System.out.println("A float");
				retValue = Float.parseFloat(value)+"";
				System.out.println("Parse sucessful");
			 }catch(Exception etn){
				System.out.println("Unparseable Float");
				return null;
			 }
		 }else if(type.equals("date")){
			 try{
				System.out.println("A date");
				// The date is parsed to a long time with the caller's format, then formatted with
				// one fixed pattern, so every date UDF is stored in the same layout whatever the
				// CSV used.
				retValue = DateTime.longdateToString(DateTime.dateInLong(value, dateFormat),
															   "dd MMM yyyy, HH:mm:ss");
				System.out.println("retValue date : "+retValue);
				 System.out.println("Parse sucessful");
			 }catch(Exception etn){
				System.out.println("Unparseable Date");
				return null;
			 }
		 }
		 return retValue;
	}

	/**
	 * Debug output to standard out of the core fields and all twenty UDF values; it only reads the
	 * form.
	 */
	void printProductValues(ProductDefForm pdf){
		System.out.println("-----------------------------------------------------");    
		System.out.println("getName : "+pdf.getName());
		System.out.println("getComponentType : "+pdf.getComponentType());
		System.out.println("getPartNo : "+pdf.getPartNo());
		System.out.println("getWarrantyYears : "+pdf.getWarrantyYears());
		System.out.println("getWarrantyMonths : "+pdf.getWarrantyMonths());
		System.out.println("getUnitPrice : "+pdf.getUnitPrice());
		System.out.println("getDescription : "+pdf.getDescription());
		
		System.out.println("getUdfName1 : "+pdf.getUdfName1());
		System.out.println("getUdfName2 : "+pdf.getUdfName2());
		System.out.println("getUdfName3 : "+pdf.getUdfName3());
		System.out.println("getUdfName4 : "+pdf.getUdfName4());
		System.out.println("getUdfName5 : "+pdf.getUdfName5());
		System.out.println("getUdfName6 : "+pdf.getUdfName6());
		System.out.println("getUdfName7 : "+pdf.getUdfName7());
		System.out.println("getUdfName8 : "+pdf.getUdfName8());
		System.out.println("getUdfName9 : "+pdf.getUdfName9());
		System.out.println("getUdfName10 : "+pdf.getUdfName10());
		
		System.out.println("getUdfName11 : "+pdf.getUdfName11());
		System.out.println("getUdfName12 : "+pdf.getUdfName12());
		System.out.println("getUdfName13 : "+pdf.getUdfName13());
		System.out.println("getUdfName14 : "+pdf.getUdfName14());
		System.out.println("getUdfName15 : "+pdf.getUdfName15());
		System.out.println("getUdfName16 : "+pdf.getUdfName16());
		System.out.println("getUdfName17 : "+pdf.getUdfName17());
		System.out.println("getUdfName18 : "+pdf.getUdfName18());
		System.out.println("getUdfName19 : "+pdf.getUdfName19());
		System.out.println("getUdfName20 : "+pdf.getUdfName20());
		System.out.println("-----------------------------------------------------");    

	}


}
