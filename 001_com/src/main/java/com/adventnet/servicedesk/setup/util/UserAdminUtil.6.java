package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserAdminUtil
{
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
    
    /**
     * Updates an existing user (technician or requester).
     * @param form the view form.
     * @param userType the type of user to be defined.(SDUser/SDCrew)
     * @param departmentID the department of the user
     * @param request the current request, used when a new customer account is added
     */
    public DataObject saveUserDetails(RequesterDefForm form, String userType, Long departmentID, HttpServletRequest request) throws Exception
    {
        HashMap updateContDetails = new HashMap();
        ArrayList updateDetails = new ArrayList();
        boolean updateIndexDetails = false;
        logger.entering("UserAdminUtil","saveUserDetails", new Object[]{form,userType});
        String employeeID = form.getEmployeeID();
        logger.log(Level.FINEST, "employeeID : {0}", employeeID);
        String title = form.getTitle();
        logger.log(Level.FINEST, "title : {0}", title);
        String fullName = form.getFullName();
        logger.log(Level.FINEST, "fullName : {0}", fullName);
        String description = form.getDescription();
        logger.log(Level.FINEST, "description : {0}", description);
        String email = form.getEmail();
        logger.log(Level.FINEST, "email : {0}", email);
        String secondEmail = form.getSecondEmail();
        logger.log(Level.FINEST, "secondEmail : {0}", secondEmail);
        String phone = form.getPhone();
        logger.log(Level.FINEST, "phone : {0}", phone);
        String mobile = form.getMobile();
        logger.log(Level.FINEST, "mobile : {0}", mobile);
        String screenName = form.getTwitterId();
        logger.log(Level.FINEST, "screenName : {0}",screenName);
        String jobTitle = form.getJobTitle();
        logger.log(Level.FINEST, "jobTitle : {0}", jobTitle);
        String smsID = form.getSmsID();
        logger.log(Level.FINEST, "smsID : {0}", smsID);
        String userName = form.getUserName();
        logger.log(Level.FINEST, "userName : {0}", userName);
        form.getUserPwd();
        String userID = form.getUserID();
        logger.log(Level.FINEST, "userID : {0}", userID);
        String stc = form.getCost();
        // The cost is converted from the locale's format here so that new Double below can parse
        // it. A value it cannot parse throws NumberFormatException.
        String cost = LocaleUtil.getInstance().getLocaleValue(stc);
        logger.log(Level.FINEST, "cost : {0}", cost);
		Boolean fromAD=form.getImportFromAD();
    	// This single userID-to-name entry is logged at the end, for requesters only.
    	updateContDetails.put(userID, fullName);
    	updateDetails.add(updateContDetails);
        String customerName = form.getCustomerName();
        if(customerName != null && !customerName.equals(""))
        {
            customerName = customerName.trim();
        }
        logger.log(Level.FINEST, "customerName : {0}", customerName);
        String customerID = null;
        // The form's own customer ID is used when there is no customer name, or when there is no
        // request and the save is not an AD import. Otherwise the name goes to addNewAccount and
        // the ORG_ID of the AaaOrganization row it returns becomes the customer. If no such row
        // comes back, customerID stays null, which later removes any customer link the requester
        // already has.
        if (((request == null) && (fromAD == null || !fromAD)) || (customerName == null || customerName.equals(""))) {
            customerID=form.getCustomerID();
        }
        else{
        	Long custID = null;
        	DataObject accDetailsObject=CustomersUtil.getInstance().addNewAccount(customerName, request,departmentID);
        	if(accDetailsObject != null && accDetailsObject.containsTable("AaaOrganization")){
            	Row accRow = accDetailsObject.getFirstRow("AaaOrganization");
            	custID = (Long)accRow.get("ORG_ID");
            }
            if(custID != null)
            {
            	customerID = custID.toString();
            }
        }
        logger.log(Level.FINEST, "save customerID : {0}", customerID);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(); 
        logger.log(Level.INFO, "scpConfigDeptID : {0}", scpConfigDeptID);
		String extension = form.getExtension();
		String sipUser = form.getSipUser();
		String enableTelephony = form.getEnableTelephony();
		// Telephony is enabled whenever the form sends any value for it.
		Boolean telephony = new Boolean(false);
		if (enableTelephony != null)
		{
			telephony = new Boolean(true);
		}
        logger.log(Level.INFO,"overwrite  fromAD : "+fromAD);
        String userDomain=form.getUserDomain();
        logger.log(Level.INFO,"userDomain is "+userDomain);
        Boolean phfromAD = false;
        Boolean mobfromAD = false;
		Boolean emfromAD = false;
        Boolean jofromAD = false;
        Boolean deptfromAD = false;
        // Each flag decides whether an AD import may overwrite that field. They stay false unless
        // this department has an ImportADFields row, so an AD import without that row leaves job
        // title, email, phone and mobile as stored.
        if(fromAD!=null && fromAD){
	        Criteria cfromAD = new Criteria(Column.getColumn("ImportADFields", "DEPARTMENTID"), departmentID, 0);
	        DataObject dataObjectfromAD=ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields", cfromAD);
	        if(!dataObjectfromAD.isEmpty())
	        {  
		        phfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","PHONE");
		        mobfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","MOBILE");
		        emfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","EMAIL");
		        jofromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","JOB");
		        deptfromAD = (Boolean)dataObjectfromAD.getFirstValue("ImportADFields","DEPARTMENT");
		       }
        }
        // userID must be numeric text, or new Long throws NumberFormatException.
        Row editUserRow = new Row("AaaUser");
        editUserRow.set("USER_ID",new Long(userID));
        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser",editUserRow);
        logger.log(Level.FINEST, "The user DO before updation is {0}", editUserDO);
        // This fails with ER_NO_DATA_EXISTS before any user row is changed.
        if (editUserDO.isEmpty()) 
        {
            ServiceDeskException sde = new ServiceDeskException("User does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if(editUserDO.containsTable("AaaUser"))
        {
            editUserDO.set("AaaUser","FIRST_NAME", fullName);
            // A missing description is stored as an empty string.
            if(description == null)
            {
                description = "";
            }
            editUserDO.set("AaaUser","DESCRIPTION", description);
        }
        if(editUserDO.containsTable("SDUser"))
        {
            // A blank or "-" employee ID keeps the stored value instead of clearing it.
            if(employeeID != null && !employeeID.equals("") && !employeeID.equals("-"))
            {
                editUserDO.set("SDUser","EMPLOYEEID",employeeID);
            }
            // Job title is always taken from the form, except in AD imports without the JOB flag.
            if(fromAD!=null && fromAD){
	            if(jofromAD){
	            editUserDO.set("SDUser","JOBTITLE",jobTitle);
	           }
	           }
	           else{
	            	editUserDO.set("SDUser","JOBTITLE",jobTitle);
	           }
             // AD users get DOMAIN_ID from the DomainInfo row matching the domain name, or null if
             // there is none. For other users the login domain is set to "-", or to the
             // upper-cased name unless it is "None". When fromAD is FALSE, the domain is not
             // touched.
             if(fromAD!=null && fromAD){           
		            Long domainID=(Long)DBUtilities.getInstance().getResultObject("DomainInfo",new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),userDomain,0),"DOMAINID");
			        logger.log(Level.INFO,"DomainID:{0}  DomainName:{1} ", new Object[]{domainID, userDomain});
		            editUserDO.set("SDUser","DOMAIN_ID",domainID);
			    }
			    else if(fromAD==null && userDomain!=null){
			    	editUserDO.set("AaaLogin","DOMAINNAME","-");
			    	if( userDomain!=null && !"None".equals(userDomain)){
			    		editUserDO.set("AaaLogin","DOMAINNAME",userDomain.toUpperCase());
			    	}
			    }
              // Every save marks the user ACTIVE.
              editUserDO.set("SDUser","STATUS","ACTIVE");
            // A blank or "-" SMS ID clears the stored one.
            if(smsID != null && !smsID.equals("") && !smsID.equals("-"))
            {
                editUserDO.set("SDUser","SMSMAILID",smsID);
            }
            else
            {
                editUserDO.set("SDUser","SMSMAILID",null);
            }
            // A second email is stored lower-cased. An empty string is stored as given.
            if(secondEmail != null)
            {
                editUserDO.set("SDUser","SECONDEMAILID",secondEmail.toLowerCase());
            }
        }
        // The Twitter row is only touched when fromAD is null. An existing row keeps its row but
        // loses TWITTERID. Otherwise a new row is added for the user.
        if(fromAD == null){   
          if(editUserDO.containsTable("TwitterUser")){
            	editUserDO.set("TwitterUser","SCREENNAME",screenName);
            	editUserDO.set("TwitterUser","TWITTERID",null);
            }
			else{
        		Row edittwtRow = new Row("TwitterUser");
        		edittwtRow.set("USERID",new Long(userID));
        		edittwtRow.set("SCREENNAME",screenName);
        		edittwtRow.set("TWITTERID",null);
        		editUserDO.addRow(edittwtRow);												
        	}
          }
        	
        
        // An existing contact record is updated and saved right away. Without one, a new contact
        // row and its link row are added to editUserDO and saved with the user.
        boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");
        if(contInfoExists)
        {
            Long editContID = (Long)editUserDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
            if(editContID != null)
            {
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID",editContID);
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo",editContRow);
                logger.log(Level.FINEST, "The contact DO before updation is {0}", editContactDO);
                Row editContactInfoRow = editContactDO.getRow("AaaContactInfo");
                // Empty and "-" both mean no value and clear the field to null. In an AD import,
                // each contact field changes only if its flag is set.
                if(email != null && !email.equals("") && !email.equals("-"))
                {
                	if(fromAD!=null && fromAD){
    			    if(fromAD && emfromAD){
                    editContactInfoRow.set("EMAILID",email.toLowerCase());
                   }
                   }
            	   else{
                	editContactInfoRow.set("EMAILID",email.toLowerCase());
            	   }
                      
                }
                else
                {
                    if(fromAD!=null && fromAD){
    			    	if(emfromAD){
                    editContactInfoRow.set("EMAILID",null);
                   }
                   }
            	   else{
                	editContactInfoRow.set("EMAILID",null);
            	   }
                }
                if(phone != null && !phone.equals("") && !phone.equals("-"))
                {
                    if(fromAD!=null && fromAD){
	        			    if(fromAD && phfromAD){
                    editContactInfoRow.set("LANDLINE",phone);
	                   }
	                   }
            		   else{
	                	editContactInfoRow.set("LANDLINE",phone);
            		   }
	                  
                }
                else
                {
                    if(fromAD!=null && fromAD){
    			    	if(phfromAD){
                    editContactInfoRow.set("LANDLINE",null);
                   }
                   }
            	   else{
                	editContactInfoRow.set("LANDLINE",null);
            	   }
                }
                if(mobile != null && !mobile.equals("") && !mobile.equals("-"))
                {
                    if(fromAD!=null && fromAD){
				    	if(fromAD && mobfromAD){
			            editContactInfoRow.set("MOBILE",mobile);
		                   }
		                   }
		            	   else{
			                	editContactInfoRow.set("MOBILE",mobile);
		            	    }
	                 
                }
                else
                {
                   if(fromAD!=null && fromAD){
				    	if(mobfromAD){
		                    editContactInfoRow.set("MOBILE",null);
		                   }
		                   }
		            	   else{
			                	editContactInfoRow.set("MOBILE",null);
		            	   }
                }
                    editContactDO.updateRow(editContactInfoRow);
                DataObject updatedContactInfo = ResourcesUtil.getInstance().update(editContactDO);
                logger.log(Level.FINEST, "The contact DO after updation is {0}", updatedContactInfo);
            }
        }
        else
        {
            // Empty fields are simply left unset on the new contact row.
            Row r_ed_contact = new Row("AaaContactInfo");
            if(email != null && !email.trim().equals("") && !email.trim().equals("-"))
            {
            if(fromAD!=null && fromAD){
			    	if(fromAD && emfromAD){
                	r_ed_contact.set("EMAILID",email.toLowerCase());
				   }
			    }
				else{
             		r_ed_contact.set("EMAILID",email.toLowerCase());
				}
			}
            if(phone != null && !phone.equals("") && !phone.equals("-"))
            {
             if(fromAD!=null && fromAD){
				    	if(fromAD && phfromAD){
                	r_ed_contact.set("LANDLINE",phone);
				   }
			    }
				else{
             		r_ed_contact.set("LANDLINE",phone);
				}
            }
            if(mobile != null && !mobile.equals("") && !mobile.equals("-"))
            {
             if(fromAD!=null && fromAD){
				    	if(fromAD && mobfromAD){
                	r_ed_contact.set("MOBILE",mobile);
				   }
			    }
				else{
             		r_ed_contact.set("MOBILE",mobile);
				}
            }
            editUserDO.addRow(r_ed_contact);
            Row r_ed_user_contact = new Row("AaaUserContactInfo");
            r_ed_user_contact.set("USER_ID", new Long(userID));
            // The link row copies the CONTACTINFO_ID of the new contact row, so both rows must go
            // into the same data object.
            r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
            editUserDO.addRow(r_ed_user_contact);
        }
        // Technicians belong to a department as "SupportRep" and requesters as "Contact". Any
        // other userType leaves USERTYPE null.
        String deptUserType = null;
        if (userType.equals("SDCrew")) 
        {
            deptUserType = "SupportRep";
        }
        else if (userType.equals("SDUser")) 
        {
            deptUserType = "Contact";
        }
        
        Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"), new Long(userID), 0);
        Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"), departmentID, 0);
        Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
        Long deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
        DataObject dobj = null;
        // The user has no membership in this department yet. A DepartmentUser row is added, and
        // requesters with a login name also get guest roles. The row is then queried again because
        // its DEPARTMENTUSERID keys the Requester rows and department UDFs that follow.
        if (deptuserID == null) 
        {
            dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row dep_row  = new Row("DepartmentUser");
            dep_row.set("DEPARTMENTID",departmentID);
            dep_row.set("USERID",new Long(userID));
            dep_row.set("USERTYPE", deptUserType);
            dobj.addRow(dep_row);
            if(editUserDO.containsTable("AaaLogin"))
            {
                if(userName != null && !userName.trim().equals("") && userType.equals("SDUser"))
                {
                    DataObject depguestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(dep_row.get("DEPARTMENTUSERID"));
                    dobj.merge(depguestroleDO);
                }
            }
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
            deptuserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
        }
        else
        {
            // An existing membership means indexing is entered as "Update". A new one is entered
            // as "Add".
            updateIndexDetails = true;
            DBUtilities.getInstance().updateColumnStatus ("DepartmentUser", "USERTYPE", deptUserType, deptusercrit3);
            if(editUserDO.containsTable("AaaLogin"))
            {
                if(userName != null && !userName.trim().equals("") && userType.equals("SDUser"))
                {
                    // For an existing requester with a login, every role row of this membership is
                    // set to the SDGuest role.
                    Criteria sdGuestroleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);        
                    Long sdGuestroleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole",sdGuestroleCrit,"ROLE_ID");
                    Criteria userdeptrolecrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptuserID, 0);
                    DBUtilities.getInstance().updateColumnStatus("User_DepartmentRoles", "ROLEID", sdGuestroleID, userdeptrolecrit);
                }
            }
        }
        Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userID));
        Long dbCustID = (Long)customerDetails.get("CustomerID");
        String isAdminContact = "User";
        if(form.getIsAdminContact() != null)
        {
            isAdminContact = form.getIsAdminContact();
        }
        logger.log(Level.INFO, "Contact Status : {0}", isAdminContact);
        
        /*
            After the form is submitted:
                the Customer_Requester and Requester rows are updated if the user already has a customer,
                they are deleted if the form's customer selection is None,
                they are added if the user had no customer before.
         */
        DataObject ch_DO;
        // A customerID of "0" counts the same as no customer.
        if (dbCustID != null && customerID != null && !customerID.equals("0")) 
        {
            Criteria crit = new Criteria(Column.getColumn("Customer_Requester","REQUESTER_ID"), new Long(userID), 0);
            DBUtilities.getInstance().updateColumnStatus ("Customer_Requester", "CUSTOMER_ID", new Long(customerID), crit);
            Criteria crit23 = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), deptuserID, 0);
            ch_DO = ResourcesUtil.getInstance().getPersistenceRemote().get("Requester",crit23);
            if (ch_DO.containsTable("Requester")) 
            {
            	// For AD imports the stored USERSTATUS is kept. Only a missing Requester row is
            	// created with the form's status.
            	if(fromAD==null || !fromAD)
            		DBUtilities.getInstance().updateColumnStatus("Requester","USERSTATUS",isAdminContact,crit23);
            }
            else 
            {
                Row Req_Row = new Row("Requester");
                Req_Row.set("DEPARTMENTUSERID",deptuserID);
                Req_Row.set("USERSTATUS",isAdminContact);
                ch_DO.addRow(Req_Row);
                ResourcesUtil.getInstance().getPersistenceRemote().add(ch_DO);
            }
        }
        else if (dbCustID != null && (customerID == null || customerID.equals("0"))) 
        {
            Criteria delCustUserRow = new Criteria(Column.getColumn("Customer_Requester","REQUESTER_ID"), userID, 0);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustUserRow);
            Criteria delFromRequester = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), deptuserID, 0);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delFromRequester);
        }
        else if (customerID != null && !customerID.equals("0")) 
        {
            dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row r_custUser = new Row("Customer_Requester");
            r_custUser.set("CUSTOMER_ID", new Long(customerID));
            r_custUser.set("REQUESTER_ID", new Long(userID));
            dobj.addRow(r_custUser);
            Row r_Requester = new Row("Requester");
            r_Requester.set("DEPARTMENTUSERID",deptuserID);
            r_Requester.set("USERSTATUS",isAdminContact);
            dobj.addRow(r_Requester);
            ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
        }
        
        if(userType.equals("SDCrew") && editUserDO.containsTable("HelpDeskCrew"))
        {
            if(cost!=null && !cost.equals("") && !cost.equals("-"))
            {
                editUserDO.set("HelpDeskCrew","COSTPERHOUR", new Double(cost));
            }
            if(extension != null)
            {
                editUserDO.set("HelpDeskCrew","EXTENSION", extension);
            }
            if(sipUser != null)
            {
                editUserDO.set("HelpDeskCrew","SIPUSER", sipUser);
            }	
            if(telephony != null)
            {
                editUserDO.set("HelpDeskCrew","ENABLETELEPHONY", telephony);
            }	
        }
        String provideLogin = null;
        String isAdmin = null;
        String reqNameBefore = null;
        Criteria critContact = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long(userID), 0);
        // This read must stay before the update below, because it captures the stored name. A
        // changed name triggers re-indexing of the related work orders.
        DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", critContact);
        if(!beforeDO.isEmpty())
        {
               reqNameBefore = (String)beforeDO.getFirstValue("AaaUser","FIRST_NAME");
        }
        if (userType.equals("SDCrew")) 
        {
            // SDCrew callers must pass a TechnicianDefForm, or this cast throws
            // ClassCastException.
            TechnicianDefForm tForm = (TechnicianDefForm)form;
            provideLogin = tForm.getProvideLogin();
            logger.log(Level.FINEST, "provideLogin : {0}", provideLogin);
            // Department fields are keyed by the membership ID. Global fields are keyed by the
            // user ID under the SCP config department.
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "Technician_Fields",departmentID);
            if(udfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, deptuserID, udfVector, "Technician_Fields", false);
            }
            Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "GlobalSupportRep_Fields",scpConfigDeptID);
            if(globaludfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, new Long(userID), globaludfVector, "GlobalSupportRep_Fields", false);
            }
            
            isAdmin = tForm.getRoleType();
            logger.log(Level.FINEST, "isAdmin : {0}", isAdmin);
            // Account info is merged only when the login box is ticked ("on", any case).
            if(provideLogin != null && provideLogin.equalsIgnoreCase("on"))
            {
                logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
                DataObject acctDO = setAccountInfo(userType, form, new Long(userID), userDomain);
                logger.log(Level.FINEST, "User account DO available {0}", acctDO);
                editUserDO.merge(acctDO);
                logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
            }
        }
        if (userType.equals("SDUser")) 
        {
            if(userName != null && !userName.trim().equals(""))
            {
                // The login name is reset before any new account info is built.
                resetLoginName(form);
            }
            // A login is only created for a requester that has none and was given a login name.
            // Guest roles are attached to its membership.
            if(!editUserDO.containsTable("AaaLogin"))
            {
                if(userName != null && !userName.trim().equals(""))
                {
                    logger.log(Level.FINEST, "User DO available so far {0}", editUserDO);
                    DataObject acctDO = setAccountInfo(userType, form, new Long(userID), "");
                    DataObject depDO = ServiceDeskUtil.getInstance().associateGuestRoles(deptuserID);
                    logger.log(Level.FINEST, "User account DO available {0}", acctDO);
                    editUserDO.merge(acctDO);
                    editUserDO.merge(depDO);
                    logger.log(Level.FINEST, "Merged User DO {0}", editUserDO);
                }
            }
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "Requester_Fields",departmentID);
            if(udfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, deptuserID, udfVector, "Requester_Fields", false);
            }
            Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields( "GlobalContact_Fields",scpConfigDeptID);
            if(globaludfVector.size() > 0)
            {
                editUserDO = ServiceDeskUtil.getInstance().insertUDFProps(form, editUserDO, new Long(userID), globaludfVector, "GlobalContact_Fields", false);
            }
            
            // drop the technician record when the user is no support rep in any other department
            if(editUserDO.containsTable("HelpDeskCrew"))
            {
                // This only searches the DepartmentUser rows already held in editUserDO. The
                // delete below takes effect at once, apart from the update of editUserDO further
                // down.
                Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 1);
                crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", 0));
                Row deptUserRow = editUserDO.getRow("DepartmentUser", crit);
                if(deptUserRow == null)
                {
                    DataAccess.delete("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), new Long(userID), 0));
                }
            }
        }
        logger.log(Level.FINEST, "The user DO after setting page values is {0}", editUserDO);
        // All changes collected in editUserDO are written by this one update. The contact info of
        // an existing user, the department and customer links, and the technician row deleted
        // above are each written separately before this point.
        DataObject updtDO = ResourcesUtil.getInstance().update(editUserDO);
        if(userType.equals("SDUser") && updateIndexDetails == true)
        {
            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Update", new Long(userID), departmentID);
            // A renamed requester means every work order it requested is queued for re-indexing,
            // each under that order's own department.
            if(!fullName.equals(reqNameBefore))
            {
                Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), new Long(userID), 0);
                DataObject woReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder", critWO);
                if(woReqDO != null && !woReqDO.isEmpty())
                {
                    Iterator woIT = woReqDO.getRows("WorkOrder");
                    while (woIT.hasNext()) {
                        Row row = (Row) woIT.next();
                        Long woID = (Long) row.get("WORKORDERID");
                        // This overwrites the departmentID parameter. The Add indexing below needs
                        // the original value, but it runs only when updateIndexDetails is false,
                        // and then this loop never runs.
                        departmentID = (Long) row.get("DEPARTMENTID");
                        ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", woID, departmentID);
                    }
                }
            }
        }
        else if(userType.equals("SDCrew") && updateIndexDetails == true)
        {
            if(!fullName.equals(reqNameBefore))
            {
                // For a renamed technician, the work orders it owns are queued the same way. Each
                // department is looked up from WorkOrder.
                Criteria critWO = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), new Long(userID), 0);
                DataObject woReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", critWO);
                if(woReqDO != null && !woReqDO.isEmpty())
                {
                    Iterator woIT = woReqDO.getRows("WorkOrderStates");
                    while (woIT.hasNext()) {
                        Row row = (Row) woIT.next();
                        Long woID = (Long) row.get("WORKORDERID");
                        Criteria critDeptWO = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
                        departmentID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", critDeptWO, "DEPARTMENTID");
                        ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", woID, departmentID);
                    }
                }
            }
        }
        if(userType.equals("SDUser") && updateIndexDetails == false)
        {
            // The membership in this department was just created, so the requester is indexed as
            // an addition.
            ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(userID), departmentID);
        }
        if("SDUser".equals(userType)){
            logContactDetails(updateDetails,2);	 
        } 
        logger.exiting("UserAdminUtil","saveUserDetails",updtDO);
        return updtDO;
    }
                
}
