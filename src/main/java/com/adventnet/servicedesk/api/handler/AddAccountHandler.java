/*
 * Creates or updates a customer account from an API request, choosing the operation by the
 * "action" key ("addAccount" or "updateAccount") and reading the account fields from the request
 * properties. handleMethod validates the input, resolves one business unit (department) and checks
 * that the caller may act in it, and rejects duplicate names. It then builds a HashMap of account
 * fields, saves it and any attachment in one user transaction, and writes the stored account back
 * as the response. Any failure writes an APIError response and returns early, so at most one
 * response is written per call.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AddAccountHandler implements com.adventnet.servicedesk.api.MethodHandler{
    Logger logger = Logger.getLogger(AddAccountHandler.class.getName());
    /**
     * One shared instance is handed out by getInstance; the only instance field is the logger, so
     * no request state is kept between calls.
     */
    private static com.adventnet.servicedesk.api.MethodHandler instance = new AddAccountHandler();
    
    public static com.adventnet.servicedesk.api.MethodHandler getInstance(){
        return instance;
    }
    
    public void handleMethod(java.util.Map struct,javax.servlet.http.HttpServletRequest request,javax.servlet.http.HttpServletResponse response) {
        // The struct map supplies the response format, the caller's user ID, the action name and,
        // further down, the caller's department IDs.
        String respFormat = (String)struct.get("resp-format");
        logger.log(Level.INFO,"respFormat "+respFormat);

        Long userID = (Long)struct.get("userID");
        logger.log(Level.INFO, "userID "+userID);
        String operation = (String)struct.get("action");
        logger.log(Level.INFO,"operation "+operation);
        
        // Each account field is read from these request properties; a missing field comes back
        // null and is simply not sent on to the save step.
        Properties prop = com.adventnet.servicedesk.api.APIUtil.setRequestDetailsinProperty(request);
        String name = (String) prop.get("name");
        logger.log(Level.INFO, "name "+name);
        String email = (String) prop.get("email");
        logger.log(Level.INFO, "email "+email);
        String annualRevenue = (String) prop.get("annualRevenue");
        logger.log(Level.INFO, "annualRevenue "+annualRevenue);
        String phone = (String) prop.get("phone");
        logger.log(Level.INFO, "phone "+phone);
        String fax = (String) prop.get("fax");
        logger.log(Level.INFO, "fax "+fax);
        String website = (String) prop.get("website");
        logger.log(Level.INFO, "website "+website);
        String doorNo = (String) prop.get("doorNo");
        logger.log(Level.INFO, "doorNo "+doorNo);
        String street = (String) prop.get("street");
        logger.log(Level.INFO, "street "+street);
        String landmark = (String) prop.get("landmark");
        logger.log(Level.INFO, "landmark "+landmark);
        String city = (String) prop.get("city");
        logger.log(Level.INFO, "city "+city);
        String country = (String) prop.get("country");
        logger.log(Level.INFO, "country "+country);
        String province = (String) prop.get("province");
        logger.log(Level.INFO, "province "+province);
        String zipCode = (String) prop.get("zipCode");
        logger.log(Level.INFO, "zipCode "+zipCode);
        String industry = (String) prop.get("industry");
        logger.log(Level.INFO, "industry "+industry);
        String timeZone = (String) prop.get("timeZone");
        logger.log(Level.INFO, "timeZone "+timeZone);
        String accountManager = (String) prop.get("accountManager");
        logger.log(Level.INFO, "accountManager "+accountManager);
        String description = (String) prop.get("description");
        logger.log(Level.INFO, "description "+description);
        String domainNames = (String) prop.get("domainNames");
        logger.log(Level.INFO, "domainNames "+domainNames);
        // The "businessUnit" request field holds a department name, which is resolved to an ID
        // below.
        String departmentName = (String) prop.get("businessUnit");
        logger.log(Level.INFO, "departmentName "+departmentName);
        String accountIDStr = (String) prop.get("id");
        logger.log(Level.INFO, "accountIDStr "+accountIDStr);
        
        // Treated as the set of departments the caller may act in; a null vector fails every
        // permission check further down.
        Vector departmentIDs = (Vector) struct.get("departmentIDs");
        
        // An add needs a non-blank name, while an update needs only the account ID; any other
        // action passes through here with no early checks.
        if("addAccount".equals(operation)){
            if(name == null || name.trim().equals("")){
                logger.log(Level.INFO,"Account Name is not present");
                com.adventnet.servicedesk.api.APIError.getInst(respFormat).BadURIErr(struct, request, response, "Account name cannot be empty.");
                return;
            }
                
        } else if("updateAccount".equals(operation)){
            if(accountIDStr == null || accountIDStr.trim().equals("")) {
               logger.log(Level.INFO,"accountID is not present");
               com.adventnet.servicedesk.api.APIError.getInst(respFormat).BadURIErr(struct, request, response, "accountID cannot be empty.");
               return;
            }
            // The parsed value is discarded; this step only rejects a non-numeric id (for example
            // "12a") before any database work.
            try {
                Long accountID = new Long(accountIDStr);
            }catch(Exception e){
                logger.log(Level.INFO,"accountID is not a number");
                com.adventnet.servicedesk.api.APIError.getInst(respFormat).WrongTypeErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.WrongType("id","Long"));
                return;
            }
        }
         
        
        try {
            HashMap accountAddHash = new HashMap();
            Long departmentID = null;
            
            // A department lookup by name can return null, which is handled after the update
            // checks as a NoSuchDepartment error.
            if(departmentName != null && !departmentName.trim().equals("")){
                departmentID = com.adventnet.servicedesk.api.APIUtil.getDepartmentID(departmentName.trim());
            }
            
            // For an update, the account's current department links decide which department is
            // used, so a caller cannot move or edit an account outside their own departments.
            if("updateAccount".equals(operation)){
                Criteria accCrit = new Criteria(new Column("Department_Account", "ACCOUNTID"), new Long(accountIDStr), QueryConstants.EQUAL);
                Vector accDeptIDs = DBUtilities.getInstance().getResultVector("Department_Account", accCrit, "DEPARTMENTID");
                // With exactly one linked department, that department replaces any businessUnit
                // given in the request, and the caller must belong to it.
                if(accDeptIDs != null && accDeptIDs.size() == 1) {
                    Long acDeptId = (Long) accDeptIDs.get(0);
                    if(departmentIDs == null || !departmentIDs.contains(acDeptId)) {
                        logger.log(Level.INFO,"User does not have permission to add account in businessunit "+departmentID);
                        com.adventnet.servicedesk.api.APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.PermissionDenied());
                        return;
                    }
                    departmentID = acDeptId;
                } else if(departmentID != null ? !accDeptIDs.contains(departmentID)
                        : departmentIDs != null && departmentIDs.size() == 1 && !accDeptIDs.contains(departmentIDs.get(0))) {
                    logger.log(Level.INFO,"User does not have permission to update account in businessunit "+departmentID);
                    com.adventnet.servicedesk.api.APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.PermissionDenied());
                    return;
                }
            }
            
            // When no department has been fixed yet, a caller with exactly one department gets
            // that one by default. Otherwise the error depends on whether a name was given but did
            // not resolve, or no name was given at all.
            if(departmentID == null){
                if(departmentIDs != null && departmentIDs.size() == 1){
                    departmentID = (Long) departmentIDs.get(0);
                } else{
                    if(departmentName != null && !departmentName.trim().equals("")){
                        com.adventnet.servicedesk.api.APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.NoSuchDepartment());
                        return;
                    } else{
                        com.adventnet.servicedesk.api.APIError.getInst(respFormat).BadURIErr(struct, request, response, "Business unit is not provided to add/update account.");
                        return;
                    }
                }
            }
             
            // Whichever way departmentID was chosen, it must be one of the caller's departments
            // before any role check runs.
            if(departmentIDs == null || !departmentIDs.contains(departmentID)){
                com.adventnet.servicedesk.api.APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.PermissionDenied());
                return;
            }
            
            // Role checks are per department: adding needs "CreateAccounts" and updating needs
            // "ModifyAccounts" in the resolved department.
            if("addAccount".equals(operation) && !com.adventnet.servicedesk.api.APIUtil.isUserPermitted(userID,departmentID,"CreateAccounts")){
                logger.log(Level.INFO,"User does not have permission to add account in businessunit "+departmentID);
                com.adventnet.servicedesk.api.APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.PermissionDenied());
                return;
            }
            
            if("updateAccount".equals(operation) && !com.adventnet.servicedesk.api.APIUtil.isUserPermitted(userID,departmentID,"ModifyAccounts")){
                logger.log(Level.INFO,"User does not have permission to update account in businessunit "+departmentID);
                com.adventnet.servicedesk.api.APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.PermissionDenied());
                return;
            }
            
            Long accID = null;
            Boolean updateAcc = false;
            
            // A non-null result from checkAccount is treated as an existing account with this
            // name. If it is already linked to this department the add is rejected. Otherwise
            // updateAcc is set, so the existing account is edited instead of a second one being
            // created.
            if("addAccount".equals(operation)){
                accID = com.adventnet.servicedesk.api.APIUtil.checkAccount(name);
                
                if(accID != null){
                    // accountIDStr now holds the existing account's ID, so the domain check below
                    // treats that account as the owner and not as a clash.
                    accountIDStr = accID.toString();
                    Criteria accCrit = new Criteria(new Column("Department_Account", "ACCOUNTID"), accID, QueryConstants.EQUAL);
                    Vector accDeptIDs = DBUtilities.getInstance().getResultVector("Department_Account", accCrit, "DEPARTMENTID");
                    if(accDeptIDs != null && accDeptIDs.contains(departmentID)) {
                        com.adventnet.servicedesk.api.APIError.getInst(respFormat).AccountExistError(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.AccountExist(name));
                        return;
                    } else {
                        updateAcc = true;
                    }
                }
            
            } else if("updateAccount".equals(operation)){
                
                 accID = new Long(accountIDStr);
                 // The name is checked only when it is given. Renaming to a name held by a
                 // different account is rejected, while keeping the account's own name passes
                 // because the IDs match.
                 Long dbAccID = (name != null && !"".equals(name.trim())) ? com.adventnet.servicedesk.api.APIUtil.checkAccount(name) : null;
                 
                 if(dbAccID != null && !dbAccID.equals(accID)){
                     com.adventnet.servicedesk.api.APIError.getInst(respFormat).AccountExistError(struct, request, response, "Account with same name already exists.");
                     return;
                 }
                
                 updateAcc = true;
                
            }
            
            logger.log(Level.INFO, "Final accID is "+accID);
            
            // The license count is checked only when a new account row will be created. Edits,
            // including an add that reuses an existing account, skip it.
            if("addAccount".equals(operation) && !updateAcc){
                boolean isAvail = com.adventnet.servicedesk.customer.util.CustomersUtil.getInstance().checkAccountsCount();
                if(!isAvail){
                    com.adventnet.servicedesk.api.APIError.getInst(respFormat).LicenseAccountAddError(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.LicenseAccountAdd());  
                    return;
                }
            }
            
            accountAddHash.put("customerName", name);
            accountAddHash.put("departmentID", departmentID);
            accountAddHash.put("userID", userID);
            
            // Every optional field follows the same rule: null or "" leaves the field out of the
            // map, and the marker "noValue" is stored as an empty value. The email is validated
            // only when it is a real value.
            if(email != null && !"".equals(email)){
                if(!email.equals("noValue")){
                    boolean validEmail = com.adventnet.servicedesk.api.APIUtil.validateEmail(email);
                    if(validEmail == false){
                        com.adventnet.servicedesk.api.APIError.getInst(respFormat).NoSuchEmailError(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.NoSuchEmail());
                        return;
                    }
                }
                email = email.equals("noValue") ? "" : email;
                accountAddHash.put("customerEmail", email);
            }
            
            // Example: phone "noValue" puts customerPhone "" in the map; phone "" puts nothing.
            if(phone != null && !"".equals(phone)){
                phone = phone.equals("noValue") ? "" : phone;
                accountAddHash.put("customerPhone", phone);
            }
            
            if(fax != null && !"".equals(fax)){
                fax = fax.equals("noValue") ? "" : fax;
                accountAddHash.put("customerFax", fax);
            }
            
            // For revenue, "noValue" becomes "0.0". The string is parsed only to validate it, and
            // the original string, not the Double, is stored. A value such as "abc" fails to parse
            // and is dropped with only a log line, with no error response.
            if(annualRevenue != null && !"".equals(annualRevenue)){
                Double annualRev = null;
                try {
                    annualRevenue = annualRevenue.equals("noValue") ? "0.0" : annualRevenue;
                    annualRev = new Double(annualRevenue);
                } catch(Exception e){
                    logger.log(Level.INFO,"Annual Revenue is not in double");
                }
                if(annualRev != null){    
                    accountAddHash.put("customerAnnualRevenue", annualRevenue);
                }
            }
            
            if(website != null && !"".equals(website)){
                website = website.equals("noValue") ? "" : website;
                accountAddHash.put("customerUrl", website);
            }
            
            if(doorNo != null && !"".equals(doorNo)){
                doorNo = doorNo.equals("noValue") ? "" : doorNo;
                accountAddHash.put("doorNumber", doorNo);
            }
            
            if(street != null && !"".equals(street)){
                street = street.equals("noValue") ? "" : street;
                accountAddHash.put("street", street);
            }
            
            if(landmark != null && !"".equals(landmark)){
                landmark = landmark.equals("noValue") ? "" : landmark;
                accountAddHash.put("landmark", landmark);
            }
            
            if(city != null && !"".equals(city)){
                city = city.equals("noValue") ? "" : city;
                accountAddHash.put("city", city);
            }
            
            if(country != null && !"".equals(country)){
                country = country.equals("noValue") ? "" : country;
                accountAddHash.put("country", country);
            }
            
            if(province != null && !"".equals(province)){
                province = province.equals("noValue") ? "" : province;
                accountAddHash.put("state", province);
            }
            
            if(zipCode != null && !"".equals(zipCode)){
                zipCode = zipCode.equals("noValue") ? "" : zipCode;
                accountAddHash.put("postalCode", zipCode);
            }
            
            if(description != null && !"".equals(description)){
                description = description.equals("noValue") ? "" : description;
                accountAddHash.put("description", description);
            }
            
            if(industry != null && !"".equals(industry)){
                // The lookup result is discarded when the input is "noValue" or "0", which both
                // force ID 0. Any other input that does not resolve gives null, and the field is
                // left out.
                Long industryID = (Long) com.adventnet.servicedesk.api.APIUtil.checkRequestProperty("industry", industry, null);
                industryID = (industry.equals("noValue") || industry.equals("0")) ? new Long("0") : industryID;
                if(industryID != null){
                    accountAddHash.put("customerIndustry", industryID.toString());
                }
            }
            
            if(timeZone != null && !"".equals(timeZone)){
                Long timeZoneID = null;
                try{
                    // A numeric time zone must exist in TimeZone_Definition, otherwise the query
                    // yields null. Non-numeric input throws on parsing and falls back to a lookup
                    // by the given text.
                    timeZoneID = new Long(timeZone);
                    Criteria crit = new Criteria(new Column("TimeZone_Definition","TIMEZONE_ID"),timeZoneID,QueryConstants.EQUAL);
                    timeZoneID = (Long) DBUtilities.getInstance().getResultObject("TimeZone_Definition",crit,"TIMEZONE_ID");
                }catch(Exception e){
                    timeZoneID = com.adventnet.servicedesk.api.APIUtil.checkTimeZone(timeZone);
                }
                // As with industry, "noValue" or "0" forces ID 0 whatever the lookup returned.
                timeZoneID = (timeZone.equals("noValue") || timeZone.equals("0")) ? new Long("0") : timeZoneID;
                if(timeZoneID != null){
                    accountAddHash.put("customerTimeZone", timeZoneID.toString());
                }
            }
            
            if(accountManager != null && !"".equals(accountManager)){
                Long accManagerID = null;
                try {
                    // A numeric manager ID is kept only if a user name exists for it. Non-numeric
                    // input is resolved by name as an "AccountManager" user within the resolved
                    // department.
                    accManagerID = new Long(accountManager);
                    String accManagerName = ServiceDeskUtil.getInstance().getUserName(accManagerID);
                    if(accManagerName == null){
                        accManagerID = null;
                    }
                }catch(Exception e){
                    accManagerID = com.adventnet.servicedesk.api.APIUtil.getUserID(accountManager,"AccountManager",departmentID);
                }
                accManagerID = (accountManager.equals("noValue") || accountManager.equals("0")) ? new Long("0") : accManagerID;
                if(accManagerID != null){
                    accountAddHash.put("salesRepID", accManagerID.toString());
                }
            }
            
            if(domainNames != null && !"".equals(domainNames)){
                if(!domainNames.equals("noValue")) {
                    // Each comma-separated domain is validated on its own, and the first invalid
                    // one stops the request. Example: "a.com,bad domain" is rejected at the second
                    // entry.
                    String dname[] = domainNames.split(",");
                    for(int i=0; i<dname.length; i++){
                        String domain = dname[i];
                        boolean validDomain = com.adventnet.servicedesk.api.APIUtil.validateDomain(domain);
                        if(!validDomain){
                            logger.log(Level.INFO, "Domain name is valid.");
                            com.adventnet.servicedesk.api.APIError.getInst(respFormat).BadURIErr(struct, request, response, "Domain name is not valid "+APIErrMsg.brac(domain));
                            return;
                        }
                    }
                    // The whole list is then checked against other accounts, with accountIDStr
                    // (null for a brand-new account) identifying the account being saved. The
                    // string "true" means another account already owns one of the domains.
                    String value = CustomersUtil.getInstance().checkForExistingDomain(domainNames,accountIDStr);
                    if("true".equals(value)){
                        logger.log(Level.INFO, "Another account has the same domain name.");
                        com.adventnet.servicedesk.api.APIError.getInst(respFormat).BadURIErr(struct, request, response, "Another account has the same domain name.");
                        return;
                    }
                }
                domainNames = domainNames.equals("noValue") ? "" : domainNames;
                accountAddHash.put("domainName", domainNames);
            }
            
            HashMap udfMap = new HashMap();
            // The department ID is put in only for setModuleUDF to use. It is removed again so
            // that the stored map holds only custom-field values.
            udfMap.put("departmentID",departmentID);
            com.adventnet.servicedesk.api.APIUtil.setModuleUDF(udfMap,prop,"Customer_Fields",null,null);
            udfMap.remove("departmentID");
            accountAddHash.put("udfMap", udfMap);
            
            HashMap globalUdfMap = new HashMap();
            // Global account fields are read against the department from getSCPConfigDeptID, not
            // the account's department.
            globalUdfMap.put("departmentID", ServiceDeskUtil.getInstance().getSCPConfigDeptID());
            com.adventnet.servicedesk.api.APIUtil.setModuleUDF(globalUdfMap,prop,"GlobalAccount_Fields",null,null);
            globalUdfMap.remove("departmentID");
            accountAddHash.put("globalUdfMap", globalUdfMap);
            
            // Tracks whether the transaction was committed, so that a later failure is not met
            // with a rollback and a database error for data that is already saved.
            boolean committed = false;
            try{
            	ResourcesUtil.getInstance().getUserTransaction().begin();
                Long accountID = null;
                // updateAcc picks the save path; an edit also needs customerID, which is set from
                // accID just before editAccount.
                if(!updateAcc){
                    accountID = com.adventnet.servicedesk.api.APIUtil.addAccount(accountAddHash);
                } else {
                    accountAddHash.put("customerID", accID);
                    accountID = com.adventnet.servicedesk.api.APIUtil.editAccount(accountAddHash);
                }
                // The attachment is saved inside the same transaction, so an attachment failure
                // also undoes the account add or edit.
                com.adventnet.servicedesk.api.APIUtil.addAttachment(userID,accountID,request,"Customer");
                ResourcesUtil.getInstance().getUserTransaction().commit();
                committed = true;
                
                // The account is re-read after the commit, so the response shows the stored values
                // for the resolved department.
                JSONObject accJson = com.adventnet.servicedesk.api.APIUtil.fetchAccountDetails(accountID,departmentID);
                
                com.adventnet.servicedesk.api.APIResponse.getInst().showMouduleOutput(struct, request, response, accJson, respFormat, "account");
            } catch (Exception e) {
                e.printStackTrace();
                // Before the commit, the transaction is rolled back and a database error is
                // written. After it, the account is kept and the failure in fetching or writing
                // the response is only logged.
                if(!committed){
                    com.adventnet.servicedesk.utils.ServiceDeskUtil.rollback("Exception while rolling back transaction, Adding/Updating Account");
                    com.adventnet.servicedesk.api.APIError.getInst(respFormat).DBErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.GenErr());
                } else {
                    logger.log(Level.INFO, "Account saved, but exception while fetching details or writing response");
                }
            } 
        } catch(Exception e){
            // Catches failures outside the transaction, such as the department or account-link
            // queries and the name and domain lookups, and answers with a generic database error.
            e.printStackTrace();
            com.adventnet.servicedesk.api.APIError.getInst(respFormat).DBErr(struct, request, response, com.adventnet.servicedesk.api.APIErrMsg.GenErr());
        }
    }
}
