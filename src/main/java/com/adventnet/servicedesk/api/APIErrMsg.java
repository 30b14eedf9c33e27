/*
 * Builds the readable error texts for API failures. Each static method returns a String, so
 * callers can place values such as IDs, emails or names into a fixed sentence. Most inserted
 * values go through this class's own brac, which pads them the same way APIConstants.brac does.
 * The business-unit permission messages and a few others write their brackets or quotes inline,
 * without that padding. NoSuchContactRequest and PermissionDenied are overloaded, so the argument
 * list chooses the wording, and no method keeps any state.
 */
package com.adventnet.servicedesk.api;

public class APIErrMsg {
    public static String GenErr() {
        return "Internal Server Error while processing this request";
    }

    /**
     * A null key means the parameter is missing and gets its own message. Any other value,
     * including an empty string, is echoed in brackets, so "abc" gives "Invalid API key [abc] ".
     */
    public static String WrongApiKey(String apikey) {
        if (apikey == null) {
            return "The parameter [apikey] is not available in the request";
        } else {
            return ("Invalid API key" + brac(apikey));
        }
    }

    /**
     * For ID 12 this returns "Request ID : [12] not found." The same pattern is reused below for
     * solutions, contacts, notes and time entries.
     */
    public static String NoSuchRequest(String requestid) {
        return ("Request ID :" + brac(requestid) + "not found.");
    }

    public static String NoSuchSolution(String solutionID) {
        return ("Solution ID :" + brac(solutionID) + "not found.");
    }

    public static String NoSuchContactID(String contactid) {
        return ("Contact ID :" + brac(contactid) + "not found.");
    }

    public static String ContactWithSameEmail(String email) {
        return ("A User with email" + brac(email) + "already exists.");
    }

    public static String LoginNameExists(String loginName) {
        return ("A User with login name" + brac(loginName) + "already exists.");
    }

    public static String NoSuchAccount(String accountName) {
        return ("The Account" + brac(accountName) + "does not exist.");
    }

    /**
     * The no-argument form reports that no contact exists when a request is being added. The
     * overload further down takes an email and reports that the contact has no requests.
     */
    public static String NoSuchContactRequest() {
        return "No contact with the specified email exists, So request not added.";
    }

    public static String NoSuchProduct(String productName) {
        return ("The Product" + brac(productName) + "is not associated with the account of the contact, So request not added.");
    }

    public static String AccountExist(String accountName) {
        return ("The Account " + brac(accountName) + "already exists.");
    }

    public static String LicenseAccountAdd() {
        return ("Your license does not allow any more account additions.");
    }

    public static String NoSuchRequestForParam() {
        return ("No request exists for the matching parameter values.");
    }

    public static String NoSuchSolutionForParam() {
    	
        return ("No solution exists for the matching parameter values.");
    }

    public static String NoSuchAccountForParam() {
        return ("No account exists for the matching parameter values.");
    }

    public static String NoSuchProductForParam() {
        return ("No product exists for the matching parameter values.");
    }

    public static String NoSuchContacForParam() {
        return ("No contact exists for the matching parameter values.");
    }

    public static String NoTimeEntryForRequest() {
        return ("No Time Entry exists for the given request.");
    }

    public static String NoNotesForRequest() {
        return ("No Notes exists for the given request.");
    }

    public static String APINotAvailable() {
        return ("Your License does not support API calls.");
    }

    public static String ProductNotAvailable() {
        return ("Your License does not support this API call.");
    }

    public static String PermissionDenied() {
        return ("Permission Denied.");
    }

    /**
     * Uses the same format as APIConstants.brac: a bracket and one space on each side of the
     * value, with null printed as null.
     */
    public static String brac(Object content) {
        return (" [" + content + "] ");
    }

    /**
     * Both values are bracketed, so WrongType("count", "int") gives "Invalid data type for [count]
     * . Expected data type : [int] ", including the space before the period.
     */
    public static String WrongType(String argName, String expectedType) {
        return ("Invalid data type for"+brac(argName)+ ". Expected data type :"+brac(expectedType));
    }

    public static String NoSuchEmail() {
        return ("Incorrect email format");
    }

    public static String NoSuchContact() {
        return ("No contact with the specified email exists.");
    }

    /**
     * Overload of the no-argument NoSuchContactRequest. This one names the email, and its period
     * comes after brac's trailing space.
     */
    public static String NoSuchContactRequest(String contact) {
        return ("No requests available for the contact with email " + brac(contact) + ".");
    }

    public static String NoSuchDepartment() {
        return ("No such Business Unit exists.");
    }
    
    public static String NoSuchTimeDuration() {
        return ("Incorrect time format.");
    }

    /**
     * brac's trailing space plus the literal's leading space leave two spaces before "is", as in
     * "The param [subject]  is null or empty."
     */
    public static String NoValueForParam(String param) {
        return ("The param" + brac(param) + " is null or empty.");
    }

    public static String NoSuchSRep() {
        return "No support rep with the specified name exists.";
    }

    /**
     * The brackets are written inline here rather than through brac, so the name has no inner
     * padding: "HR" gives "... Business Unit [HR] ."
     */
    public static String DepartmentAddPermissionDenied(String departmentName) {
        return ("Permission Denied. You do not have permission to add Request in the Business Unit ["+ departmentName + "] .");
    }
    public static String DepartmentGetPermissionDenied(String departmentName) {
        return ("Permission Denied. You do not have permission to view Requests in the Business Unit ["+ departmentName + "] .");
    }
    public static String DepartmentClosePermissionDenied() {
        return ("Permission Denied. You do not have permission to close this Request.");
    }
    public static String RequestNotesAddPermissionDenied() {
        return ("Permission Denied. You do not have permission to add notes for this Request.");
    }
    public static String RequestDescPermissionDenied() {
        return ("Permission Denied. You do not have permission to view description for this Request.");
    }
    public static String BadURIErrMsg() {
        return ("Specified request URI incorrect. Parameters missing.");
    }
    public static String NoConversationsForRequest() {
        return ("No Conversations exists for the given request.");
    }
    public static String NoResolutionForRequest() {
        return ("No Resolution exists for the given request.");
    }
    public static String NoSuchNote(String notesid) {
        return "Note ID :" + brac(notesid) + "not found.";
    }
    public static String NoSuchTimeEntry(String timeEntryID)
    {
        return("TimeEntry ID :" + brac(timeEntryID) + "not found.");
    }
    
    /**
     * Puts the name in single quotes instead of brackets.
     */
    public static String NoSuchSupportRep(String srep) {
        return ("No Support Rep exists with name '"+ srep + "'.");
    }

    public static String UserNotInDept() {
        return ("This user is not available in this Business Unit");
    }
    
    public static String DepartmentPermissionDenied(String departmentName) {
        return ("Permission Denied. You do not have permission to the Business Unit ["+ departmentName + "] .");
    }
    
    /**
     * Overload of the no-argument PermissionDenied. The operation is inserted unchanged after
     * "permission to", so callers pass a verb phrase such as add Request.
     */
    public static String PermissionDenied(String operation, String departmentName) {
        return ("Permission Denied. You do not have permission to " + operation + " in the Business Unit ["+ departmentName + "] .");
    }

    /**
     * The brackets are inline rather than from brac, so ID 8 yields "No Recent Activity available
     * for the request [8] ."
     */
    public static String NoRecentActivityForRequest(String requestID){
        return "No Recent Activity available for the request ["+requestID+"] .";
    }
    
    /**
     * maxSize is taken as text and placed unchanged before MB, so the caller supplies the limit
     * already expressed in megabytes.
     */
    public static String AddAttachmentErrMsg(String maxSize){
        return "Error while adding attachment. You can't attach files of size of more than " + maxSize +" MB";
    }
    public static String OldVersionErrMsg(){
    	return "The API has been changed for this feature. Please update your app";
    }
    public static String inCorrectViewName() {
    	return "Please check view name. View name may be incorrect";
    }
    public static String toAddressErrMsg() {
    	return "TO Address has not mentioned. Please mention TO Address";
    }
}
