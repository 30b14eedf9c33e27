/*
 * Takes license records for accounts sent to this servlet and stores them in the database.
 * allowUser checks the request's Basic credentials against the users table, which init fills in.
 * doGet then reads one serialized Properties object through createPropertiesInputStream. It finds
 * the product by name and finds or creates the organization, linking it to the product's
 * department. It then adds a Customer_Product row, resolves the contact through
 * checkContactDetails and links contact to account unless Account_Contact_Associate_Notexist
 * reports a link. The outcome goes back as a serialized status string; doPost simply delegates to
 * doGet.
 */
package com.adventnet.servicedesk.customer.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.customer.form.CustomersForm;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

/**
 * Servlet class to process accounts(organizations) and license data.
 *
 */

public class LicenseEntryServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(LicenseEntryServlet.class.getName());
    
    /**
     * Maps a decoded "user:password" string to the value "allowed"; filled once in init and read
     * by allowUser on every request, so all requests share it.
     */
    Hashtable users = new Hashtable();
    
    /**
     * For checking if customer has been already set for a particular contact.
     * @param userid
     * @return boolean
     * @throws Exception
     */
    private boolean Account_Contact_Associate_Notexist(final Long userid) throws Exception{
        
        final Criteria  crt=new Criteria(new Column("Customer_Requester", "REQUESTER_ID"), userid,QueryConstants.EQUAL);
        final Long  custIdchk = (Long)DBUtilities.getInstance().getResultObject("Customer_Requester", crt,"CUST_REQ_ID");

        // Any Customer_Requester row for this requester counts, whichever customer it names, so a
        // contact already linked to some account is not linked again.
        if(custIdchk!=null)
            return false;
        else
            return true;
    }
    
	/**
	 * Resolves an email address to a user ID: first the primary address in AaaContactInfo joined
	 * to AaaUserContactInfo, then SDUser.SECONDEMAILID, and failing both it creates the user and
	 * repeats the first query. Returns null only when the user still cannot be found; otherwise it
	 * also makes sure the user is tied to the department.
	 */
	private Long checkContactDetails(String fromAddress, String sendersName, final Long departmentID) throws Exception {
		Long userID = null;
		Long contactId = null;
		Long loginId = null;
		// Both lookups and the new user use the trimmed, lower-cased address; a null address
		// throws a NullPointerException here.
		String trimFromAddress = fromAddress.trim().toLowerCase();
		SelectQueryImpl sqq1 = new SelectQueryImpl(new Table("AaaContactInfo"));
		String[] r11 = { "CONTACTINFO_ID" };
		String[] b11 = { "CONTACTINFO_ID" };
		Join j11 = new Join("AaaContactInfo", "AaaUserContactInfo", r11, b11, Join.INNER_JOIN);
		sqq1.addJoin(j11);
		sqq1.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
		sqq1.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
		sqq1.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
		Column cl1 = new Column("AaaContactInfo", "EMAILID");
		Criteria ct1 = new Criteria(cl1, trimFromAddress, QueryConstants.EQUAL, false);
		sqq1.setCriteria(ct1);
		DataObject contactDo = ResourcesUtil.getInstance().getPersistenceRemote().get(sqq1);
		String contactQuery = RelationalAPI.getInstance().getSelectSQL(sqq1);
		logger.log(Level.INFO, "contact query no.1 on aaacontactinfo is : " + contactQuery);
		logger.log(Level.INFO, "the contactDo after 1 : " + contactDo);

		/*
		 * Second check - To check whether the user exists with and alternate
		 * email id
		 * 
		 */

		if (!contactDo.isEmpty() && contactDo.containsTable("AaaUserContactInfo")) {
			logger.log(Level.INFO, "contactDo from contact query 1 is not empty. Getting the userID");
			userID = (Long) contactDo.getFirstValue("AaaUserContactInfo", "USER_ID");

		} else {
			logger.log(Level.INFO, "contactDo from contact query 1 is empty. so trying alternate email");
			final Column cl2 = new Column("SDUser", "SECONDEMAILID");
			final Criteria ct2 = new Criteria(cl2, trimFromAddress, QueryConstants.EQUAL, false);
			userID = (Long) DBUtilities.getInstance().getResultObject("SDUser", ct2, "USERID");
		}

		// Fixed value passed to addNewUser for every user created through this path; it is only
		// logged, never read from configuration.
		final String mailTicketCreation = "RestrictLogin";
		logger.log(Level.INFO, "Mail detail configuration ONDB" + mailTicketCreation);

		if (userID == null) {
			logger.log(Level.INFO, "User not available in database.  Hence adding the user...");
			// Only the literal placeholder name is replaced: the text before the first '@' becomes
			// the name, and an address without '@' keeps the placeholder.
			if (sendersName != null && sendersName.equals("Not Provided")) {
				int index = trimFromAddress.indexOf("@");
				if (index != -1) {
					sendersName = trimFromAddress.substring(0, index);
				}
			}

			// Calling the insert contact and login call
			SelectQueryUtil.getInstance().addNewUser(trimFromAddress, sendersName, mailTicketCreation, departmentID);

			// Repeats the primary-address query so the user just inserted by addNewUser is picked
			// up by its contact info.
			final DataObject contactDo1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sqq1);
			contactQuery = RelationalAPI.getInstance().getSelectSQL(sqq1);
			logger.log(Level.INFO, "Contact Query after user addition is : " + contactQuery);
			logger.log(Level.INFO, "contactDo after user addition : " + contactDo);

			if (!contactDo1.isEmpty() && contactDo1.containsTable("AaaUserContactInfo")) {
				logger.log(Level.INFO, "contactDo after user addition is NOT empty.  Getting the contact id");
				userID = (Long) contactDo1.getFirstValue("AaaUserContactInfo", "USER_ID");
			} else {
				logger.log(Level.INFO, "contactDo after user addition is STILL empty");
			}

			if (userID == null) {
				logger.log(Level.INFO, "CONTACTID IS NULL.  SO RETURNING");
				return null;
			}
		}
		// department association for user
		final Criteria deptCrit1 = new Criteria(new Column("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
		final Criteria deptCrit2 = new Criteria(new Column("DepartmentUser", "DEPARTMENTID"), departmentID,
				QueryConstants.EQUAL);
		final Criteria deptCrit = deptCrit1.and(deptCrit2);
		final Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit,
				"USERID");
		if (deptUserCheck == null) {
			try {
				CustomersUtil.getInstance().importRelatedAccounts(userID, departmentID);
			} catch (Exception deptuser) {
				logger.log(Level.SEVERE,
						"Exception Occured while importing the existing contact and assosiated accounts to the department");
				deptuser.printStackTrace();
			}
		}

		logger.log(Level.INFO, "FFF userID : " + userID);
		return userID;
	}

    /**
     * Allows only Properties, Hashtable and String while deserializing; Hashtable is needed
     * because a serialized Properties also describes its superclass. Any other class name raises
     * InvalidClassException before that class is resolved.
     */
    private ObjectInputStream createPropertiesInputStream(final InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                final String name = desc.getName();
                if (!Properties.class.getName().equals(name)
                        && !Hashtable.class.getName().equals(name)
                        && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in license data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Registers the single accepted credential pair before any request is served.
     */
    public void init(ServletConfig config) throws ServletException{
        super.init(config);
        users.put("<username>:<password>","allowed");
    }
    
    /**
     * Accepts only a header starting with "Basic" plus a space, in any letter case; substring(6)
     * skips exactly those six characters. The MIME decoder skips characters outside the Base64
     * alphabet, and the decoded text must equal a users key exactly.
     */
    protected boolean allowUser(String auth) throws IOException{
        if (auth == null) return false;  // no auth

        if (!auth.toUpperCase().startsWith("BASIC "))
          return false;  // we only do BASIC

        String userpassEncoded = auth.substring(6);

        // then decode it
        String userpassDecoded = new String(Base64.getMimeDecoder().decode(userpassEncoded));

        // check our user list to see if that user and password are "allowed"
        if ("allowed".equals(users.get(userpassDecoded))) 
          return true;
        else 
          return false;
            }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        // Credentials are read from the request's WWW-Authenticate header and passed to allowUser.
        String auth = request.getHeader("WWW-Authenticate");
        
        if (!allowUser(auth)) 
        {
            // A failed check answers with a Basic challenge and status 401, and the body is never
            // read.
            response.setHeader("WWW-Authenticate", "BASIC realm=\"users\"");
            response.sendError(response.SC_UNAUTHORIZED);
        } 
        else 
        {
            System.out.println("Top-secret stuff");
            String account;
            String userType;
            String emailAddress;
            String contactName;
            String description;
            String purchaseDate;
            String prodName;
            String licenseType;
            String pid = null;
            ObjectInputStream in = null;
            ObjectOutputStream outA = null;
            Properties propid = new Properties();
            try
            { 
                in = createPropertiesInputStream(request.getInputStream());
                // The stream must hold a Properties object; anything else fails here or in the
                // class filter and ends in the catch below.
                propid = (Properties)in.readObject();
                // Keys missing from the Properties give null fields, which then flow into the
                // criteria and rows below.
                account = (String) propid.get("account"); // name of the account	
                emailAddress = (String) propid.get("contact");    //  contact email id	
                prodName = (String) propid.get("productname");      //  Name of the product	
                System.out.println(prodName);
                purchaseDate = (String) propid.get("purchasedate");  //   Date of purchase	
                contactName = (String) propid.get("contactname");   //  contact Name
                userType = (String) propid.get("usertype");        //  type of the user
                licenseType = (String) propid.get("licensetype");        //  type of the license

                description="";
                String status = "not updated";
                
                // The product is matched by component name, and the same criteria are run twice to
                // fetch its ID and its department.
                final Column col2 = new Column("ComponentDefinition", "COMPONENTNAME");
                final Criteria ct2 = new Criteria(col2, prodName, QueryConstants.EQUAL, false);
                final Object pID = DBUtilities.getInstance().getResultObject("ComponentDefinition",ct2,"COMPONENTID" );
                final Long deptID= (Long)DBUtilities.getInstance().getResultObject("ComponentDefinition",ct2,"DEPARTMENTID" );
                // When no product matches, nothing is written and the status "not updated" is sent
                // by the block after this if.
                if (pID != null) 
                {
                 pid = pID.toString();

                final Column col = new Column("AaaOrganization", "NAME");
                final Criteria ct = new Criteria(col, account, QueryConstants.EQUAL, false);
                final Object cust = DBUtilities.getInstance().getResultObject("AaaOrganization",ct,"ORG_ID" ); //gets customer id

                final Long custId;
                // A new account is created in the product's department, then looked up again by
                // name to get its generated ORG_ID.
                if(cust==null)
                {
                    CustomersForm f=new CustomersForm();
                    f.setCustomerName(account);
                    f.setDescription(description);
                    f.getCustomerName();
                    CustomersUtil.getInstance().addCustomerDetails(f,deptID);
                    final Column col1 = new Column("AaaOrganization", "NAME");
                    final Criteria ct1 = new Criteria(col1, account, QueryConstants.EQUAL, false);
                    custId = (Long)DBUtilities.getInstance().getResultObject("AaaOrganization",ct1,"ORG_ID" );
                    
                }
                else{
                    custId=(Long)cust;
                    final Criteria crt1=new Criteria(new Column("Department_Account", "ACCOUNTID"), custId,QueryConstants.EQUAL);
                    final Criteria crt2=new Criteria(new Column("Department_Account", "DEPARTMENTID"), deptID,QueryConstants.EQUAL);
                    final Criteria crt3=crt1.and(crt2);
                    final Long custIdchk = (Long)DBUtilities.getInstance().getResultObject("Department_Account", crt3,"ACCOUNTID");
                    // An existing account not yet in this department is added to it; if it is a
                    // sub-account, its parent account is added as well, both rows in one add call.
                    if(custIdchk==null)
                    {
                        Long parentAccID=null;
                        final Criteria suba1=new Criteria(new Column("SubAccount","SUBACCOUNTID"), custId,QueryConstants.EQUAL);
                        final Long subaccID = (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba1,"SUBACCOUNTID" );
                        if(subaccID!=null){
                            logger.log(Level.INFO,"IF SubAccount");
                            parentAccID = (Long)DBUtilities.getInstance().getResultObject("SubAccount", suba1,"PARENTACCOUNTID" );
                        }
                        final DataObject dataObjdept=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        final Row deptAcc = new Row("Department_Account");
                        deptAcc. set("DEPARTMENTID",deptID);
                        deptAcc. set("ACCOUNTID",custId);
                        dataObjdept.addRow(deptAcc);
                        if(parentAccID!=null){
                            final Row deptAcc1 = new Row("Department_Account");
                            deptAcc1. set("DEPARTMENTID",deptID);
                            deptAcc1. set("ACCOUNTID",parentAccID);
                            dataObjdept.addRow(deptAcc1);
                        }
                        ResourcesUtil.getInstance().getPersistenceRemote().add(dataObjdept);
                    }
                }
                // The component ID arrives as an Object and is parsed from its text; a non-numeric
                // value throws NumberFormatException, which the catch absorbs.
                final int prodId = Integer.parseInt(pid);
                // The purchase date must match this pattern; the result is stored as a long in
                // SOLD_DATE.
                final long sdLong = DateTime.dateInLong(purchaseDate, "yyyy-MM-dd hh:mm:ss");
    
                // A new Customer_Product row is added on every successful call, so sending the
                // same record twice stores it twice; the user type goes into COMMENTS and the
                // warranty is always "0".
                final Row custProd = new Row("Customer_Product");
                custProd.set("CUSTOMER_ID" , custId);
                custProd.set("PRODUCT_ID" , prodId);
                custProd.set("SOLD_DATE", sdLong);
                custProd.set("COMMENTS" , userType);
                custProd.set("WARRANTY_PERIOD" , "0");
                custProd.set("LICENSETYPE", licenseType);
                final DataObject dataObj1=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                dataObj1.addRow(custProd);
                ResourcesUtil.getInstance().getPersistenceRemote().add(dataObj1);

                Long userid=null;
                // May return null when the contact could not be found or created.
                userid = checkContactDetails(emailAddress , contactName , deptID);
          

                // When the contact is already linked, this DataObject stays empty but is still
                // passed to add.
                final DataObject dataObj=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                if(Account_Contact_Associate_Notexist(userid)) {
                    final Row custAccount = new Row("Customer_Requester");
                    custAccount.set("CUSTOMER_ID" , custId);
                    custAccount.set("REQUESTER_ID" , userid);
                    dataObj.addRow(custAccount);
                }
                ResourcesUtil.getInstance().getPersistenceRemote().add(dataObj);
                status="updated";
                outA = new ObjectOutputStream(response.getOutputStream());
                outA.writeObject(status);
                outA.flush();
                outA.close();
            }
            // Sends the status string; reached with "not updated" when the product lookup found
            // nothing.
            outA = new ObjectOutputStream(response.getOutputStream());
            outA.writeObject(status);
            outA.flush();
            outA.close();
        }
            catch (final Exception e)
            {e.printStackTrace();}
            finally{
                // The request stream is closed whatever the outcome; the response stream is closed
                // only where it was written.
                if (in != null) {
                    in.close();
                }
            }
    }
}
    
        
    /**
     * POST requests go through the same authentication and processing as GET.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException
    {
             doGet(request, response);
    }
}
