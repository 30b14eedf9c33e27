/*
 * Holds the API operation names as string constants, plus a shared logger and a few helpers that
 * build success messages. Each message helper wraps its ID in brac, so every message shows the ID
 * as a bracketed token with one space of padding on each side. ModuleDeleteMsg is the common form,
 * and NoteDeleteMsg and TimeEntryDeleteMsg reuse it with a fixed module label. Apart from the
 * logger nothing here keeps state, and the methods can be called in any order.
 */
package com.adventnet.servicedesk.api;

import java.util.logging.Logger;

public class APIConstants {
    /**
     * Logger named with this class's fully qualified name. It is static and not final, so one
     * instance is shared by every caller, and assigning the field replaces it for all of them.
     */
    public static Logger logger = Logger.getLogger(APIConstants.class.getName());

    /**
     * Unlike most of the values around it, this one begins with an uppercase letter, so a
     * case-sensitive comparison such as String.equals matches only this exact text.
     */
    public static final String ADD_REQUEST = "AddRequest";
    public static final String ADD_REQUEST_NOTE = "addRequestNote";
    public static final String CLOSE_REQUEST = "closeRequest";
    public static final String GET_REQUEST = "getRequest";
    public static final String GET_REQUESTS_BY_VIEW = "getRequestsByView";
    public static final String GET_REQUEST_DESC = "getRequestDescription";
    public static final String GET_REQUEST_NOTES = "getRequestNotes";
	public static final String GET_TIMEENTRY_DETAILS = "getTimeEntryDetails";
    public static final String GET_TIMEENTRY = "getTimeEntry";
    public static final String GET_NOTE = "getNote";
	public static final String ASSIGN_REQUEST = "assignRequest";
    public static final String DELETE_REQUEST = "deleteRequest";
    public static final String UPDATE_REQUEST = "updateRequest";
    public static final String GET_CONVERSATIONS = "getConversations";

    public static final String GET_RESOLUTION = "getResolution";
    public static final String ADD_RESOLUTION = "addResolution";
    public static final String UPDATE_RESOLUTION = "updateResolution";
    public static final String UPDATE_NOTE = "updateNote";
    public static final String DELETE_NOTE = "deleteNote";
    public static final String GET_CONVERSATION_DETAILS = "getConversationDetails";
    public static final String ADD_ATTACHMENT = "addAttachment";
    public static final String TRASH_REQUEST = "trashRequest";
    public static final String ADD_TIMEENTRY = "addTimeEntry";
    public static final String UPDATE_TIMEENTRY = "updateTimeEntry";
    public static final String DELETE_TIMEENTRY = "deleteTimeEntry";
    public static final String ADD_CONTACT = "addContact";
    public static final String GET_CONTACT = "getContact";

    public static final String ADD_ACCOUNT = "addAccount";
    public static final String GET_ACCOUNT = "getAccount";

    public static final String GET_PRODUCT = "getProduct";
    public static final String AUTH = "AUTH";
    public static final String GET_BU = "getBUINFO";
    public static final String CHANGE_BU = "changeBusinessUnit";
    public static final String GET_RECENT_ITEMS = "getRecentItems";
    public static final String GET_FIELD_LIST = "getFieldList";
    public static final String SEND_REPLY = "sendReply";
    /**
     * Written with an underscore rather than in camel case like its neighbours, so it has to be
     * matched literally.
     */
    public static final String SEND_EMAIL = "send_email";
    public static final String GET_REQUEST_FILTERS = "getRequestFilters";
    public static final String GET_REPLY_PROPERTIES = "getReplyProperties";
    public static final String GET_RECENT_ACTIVITY = "getRequestRecentActivity";
    public static final String GET_REQUEST_SUMMARY = "getRequestSummary";
    public static final String GET_MYREQUEST_SUMMARY = "getMyRequestSummary";
    public static final String ADDRESOLUTION_AND_CHANGESTATUS = "addResolutionAndChangeStatus";
    /**
     * The constant name mentions subcategory and item, but its value is only the text shown here.
     */
    public static final String ADD_CATEGORY_SUBCATEGORY_ITEM = "addCategory";
    public static final String ADD_STATUS = "addStatus";
    public static final String ADD_LEVEL = "addLevel";
    public static final String ADD_MODE = "addMode";
    public static final String ADD_PRIORITY = "addPriority";
    public static final String ADD_CONTRACT = "addContract";
    public static final String GET_CONTRACT = "getContract";
    public static final String RENEW_CONTRACT = "renewContract";
    public static final String UPDATE_CONTRACT = "updateContract";
    public static final String GET_SOLUTION = "getSolution";
    public static final String GET_SOLUTIONS_BY_VIEW = "getSolutionsByView";
    public static final String GET_SOLUTION_FILTERS = "getSolutionFilters";
    public static final String ADD_SOLUTION = "addSolution";
    public static final String UPDATE_SOLUTION = "updateSolution";
    public static final String DELETE_SOLUTION = "deleteSolution";
    public static final String ADD_SOLUTION_ATTACHMENT = "addSolutionAttachment";
    public static final String APPROVE_SOLUTION = "approveSolution";
    public static final String REJECT_SOLUTION = "rejectSolution";
    public static final String GET_SOLUTION_COMMENTS = "getSolutionComments";
    public static final String ADD_SOLUTION_TOPIC = "addSolutionTopic";
    public static final String SEARCH_MODULE = "search";
    public static final String UPDATE_ACCOUNT = "updateAccount";
    public static final String DELETE_ACCOUNT = "deleteAccount";
    public static final String CHANGE_ACCOUNT_STATUS = "changeAccountStatus";
    public static final String ASSIGN_SOLUTION_TOPICS = "assignSolutionTopics";
    public static final String ADD_ACCOUNT_ATTACHMENT = "addAccountAttachment";
    public static final String GET_ACCOUNTS_BY_VIEW = "getAccountsByView";
    public static final String GET_ACCOUNT_FILTERS = "getAccountFilters";
    public static final String GET_SUB_ACCOUNTS = "getSubAccounts";

    /**
     * These values use lowercase words joined by underscores, so each differs from the camel-case
     * value with a similar name (add_contact against addContact, for example) and both can be held
     * side by side.
     */
    public static final String ADD_CONTACT_V2 = "add_contact";
    public static final String GET_CONTACT_V2 = "contact";
    public static final String UPDATE_CONTACT = "update_contact";
    public static final String DELETE_CONTACT = "delete_contact";
    public static final String ASSOCIATE_ACCOUNT = "associate_account";
    public static final String RECONCILE_CONTACTS = "reconcile_contacts";
    public static final String APPROVE_CONTACT = "approve_contact";
    public static final String APPROVE_AND_PROVIDE_LOGIN = "approve_and_provide_login";
    public static final String UPDATE_REQUEST_ACCOUNT_MAPPING = "updateRequestAccountMapping";
    public static final String GET_CONTACTS_BY_VIEW = "contacts_by_view";
    public static final String GET_CONTACT_FILTERS = "contact_filters";
    public static final String GET_BUILD_NUMBER = "getSCPBuildNumber";

    public static final String EMPTY_STR = "";
    /**
     * A non-empty marker, so a plain string comparison can tell it apart from EMPTY_STR.
     */
    public static final String NO_VALUE = "noValue";

    public static final String ADD_CSI = "add_csi";
    public static final String GET_CSI = "get_csi";

    /**
     * Puts brackets round the value with one space on each side, using string concatenation. For
     * example, 42 gives " [42] ", and null gives " [null] " instead of throwing.
     */
    public static String brac(Object content) {
        return (" [" + content + "] ");
    }

    /**
     * Delegates with the fixed label Note, so ID 9 gives "Note with ID : [9] deleted."
     */
    public static String NoteDeleteMsg(String notesid) {
        return ModuleDeleteMsg(notesid, "Note");
    }

    public static String TimeEntryDeleteMsg(String timeentryid) {
        return ModuleDeleteMsg(timeentryid, "Time Entry");
    }

    /**
     * The requestid argument can be any module's ID. The padding spaces from brac supply the gaps,
     * so ModuleDeleteMsg("42", "Time Entry") yields "Time Entry with ID : [42] deleted."
     */
    public static String ModuleDeleteMsg(String requestid, String module) {
        return (module + " with ID :" + brac(requestid) + "deleted.");
    }

    /**
     * Ends with brac's trailing space and no period. For ID 7 and module Request the text is
     * "Attachment[s] added successfully for Request with ID  [7] ", with two spaces before the
     * bracket because the literal already ends in one.
     */
    public static String addAttachmentMsg(String requestid, String module) {
        return ("Attachment[s] added successfully for " + module + " with ID " + brac(requestid));
    }

    /**
     * The action is appended as given, with no closing punctuation, so ModuleMarkMsg("5",
     * "Solution", "approved") gives "Solution with ID : [5] marked as approved".
     */
    public static String ModuleMarkMsg(String id, String module, String action) {
        return (module + " with ID :" + brac(id) + "marked as " + action);
    }

}
