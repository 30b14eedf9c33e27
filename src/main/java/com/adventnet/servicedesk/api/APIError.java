/*
 * Turns an API failure into an HTTP reply, using one of three shared formatters chosen by
 * getInst(output). Each named error method, such as MissingParamErr, only passes its fixed numeric
 * code and the caller's message to generateMessage. The plain formatter answers with a text body
 * and an HTTP status derived from the code. The XML and JSON formatters first log the code, then
 * either redirect to a same-host "redirect" parameter or hand a Failure document to
 * APIResponse.getInst().writeToHttpResponse. Callers should invoke one error method per request,
 * before the response is committed, since each path writes to the response.
 */
package com.adventnet.servicedesk.api;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The base instance answers in plain text, and the two nested subclasses override only
 * generateMessage, so every named error method below behaves the same way for all three formats.
 */
public class APIError
{
    /**
     * Used in this class only by redirectErr, to trace each part of the redirect URL.
     */
    public static Logger logger = Logger.getLogger(APIError.class.getName());

    /**
     * The 3000 group is the only set of codes that the plain formatter maps to HTTP 500.
     */
    public static final int GEN_ERR = 3000;
    public static final int IO_ERR = 3001;
    public static final int DB_ERR = 3002;
    public static final int OO_ERR = 3003;

    /**
     * In plain mode, 4001 and 4002 get their own HTTP statuses (401 and 405), while 4000 and 4003
     * fall through to 400.
     */
    public static final int WRONG_API_KEY_ERR = 4000;
    public static final int AUTH_FAIL_ERR = 4001;
    public static final int UNSUPPORTED_OP_ERR = 4002;
    public static final int BAD_URI_ERR = 4003;
    
    /**
     * 4007 is declared ahead of 4004 to 4006 but is a separate value, and in plain mode it maps to
     * HTTP 400.
     */
    public static final int PERMISSION_DENIED = 4007;
    public static final int LICENSE_ACCOUNT_ADD_ERR=4004;
    
    public static final int LICENSE_ERR=4005;
    public static final int LICENSE_PRODUCT_ERR=4006;

    /**
     * The plain formatter reports every code from 5000 up as HTTP 400, while the XML and JSON
     * formatters put the number itself into the Failure document.
     */
    public static final int NO_SUCH_REQUEST_ERR = 5000;
    public static final int NO_SUCH_REQ_FOR_PARAM_ERR = 5001;
    public static final int NO_SUCH_ACCOUNT_ERR = 5002;
    public static final int NO_SUCH_CONTACT_ERR = 5003;
    public static final int NO_SUCH_CONTACTID_ERR = 5004;
    public static final int NO_SUCH_SREP_ERR = 5005;
    public static final int NO_SUCH_USER_ERR = 5006;
    public static final int NO_TIME_ENTRY_FOR_REQ_ERR = 5007;
    public static final int CANT_CLOSE_REQUEST_ERR = 5008;
    public static final int NO_SUCH_TIME_ERR = 5009;
    public static final int NO_NOTES_FOR_REQ_ERR = 5010;
    /**
     * WRONG_PRODUCT_FOR_ACCOUNT and NO_SUCH_SOLUTION_ERR both equal 5011, so a reply carrying 5011
     * looks the same for either one.
     */
    public static final int WRONG_PRODUCT_FOR_ACCOUNT = 5011;
    public static final int NO_SUCH_SOLUTION_ERR = 5011;
    public static final int NO_RESOLUTION_FOR_REQ_ERR = 5012;
    public static final int NO_SUCH_TIME_ENTRY_ERR = 5013;
    public static final int NO_SUCH_NOTE_ERR = 5014;
    public static final int NO_SUCH_SUPPORTREP_ERR = 5015;
    
    public static final int ATTACHMENT_ERR=5016;

    public static final int NO_SUCH_DEPARTMENT_ERR = 6001;
    public static final int NOT_A_VALID_EMAIL = 6002;
    public static final int CONTACT_SAME_EMAIL_EXISTS_ERR = 6003;
    public static final int LOGIN_NAME_EXISTS_ERR = 6004;
    public static final int ACCOUNT_EXISTS_ERR = 6005;
    public static final int MISSING_PARAM_ERR = 6006;
    public static final int WRONG_VALUE_ERR = 6007;
    public static final int WRONG_TYPE_ERR = 6008;
    public static final int INCONSISTENT_VAL_ERR = 6009;
    public static final int NO_VALUE_ERR = 6010;

    public static final int USER_NOT_IN_DEPARTMENT_ERR = 7001;
    public static final int CATEGORY_NOT_SPECIFIED = 7002;
    public static final int CATEGORY_AND_SUBCATEGORY_NOT_SPECIFIED = 7003;
    public static final int CONTRACT_MANDATORY_FIELDS_NOT_SPECIFIED = 7004;
    public static final int OVERLAPPING_CONTRACT_FOUND = 7005;
    public static final int CONTRACT_GENERAL_ERROR = 7006;
    public static final int OLDER_VERSIO_ERROR = 7007;
    
    
    /**
     * One instance per output format, built once at class load and reused for every request; none
     * of them holds instance fields, so no per-request state is kept between calls.
     */
    private static final APIError INST = new APIError();
    private static final APIError XML_INST = new XmlError();
    private static final APIError JSON_INST = new JsonError();

    public static APIError getInst()
    {
        return INST;
    }
    /**
     * Chooses the formatter by a case-insensitive match: "XML" gives XML_INST and "Json" gives
     * JSON_INST. Null or any other value, for example "html", falls back to the plain INST,
     * because equalsIgnoreCase called on the literal returns false for null.
     */
    public static APIError getInst(String output)
    {
        if ("xml".equalsIgnoreCase(output))
        {

            return XML_INST;

        }else if ("json".equalsIgnoreCase(output))
        {
            return JSON_INST;
        }
        return INST;
    }

    private static class JsonError extends APIError
    {
        void generateMessage(Map struct,HttpServletRequest request, HttpServletResponse response, int errCode, String message)
        {
            // Logs the raw API code, for example 6006, rather than an HTTP status as the base
            // class does. It logs before the redirect check, so redirected failures are recorded
            // too.
            APIUtil.updateAPIAccessLog(struct,request, errCode);
            // Once redirectErr has returned true, a redirect was attempted and the response must
            // not be written again, so stop here.
            if(redirectErr(struct,request,response,errCode))
            {
                return ;
            }
            String statuscode = ""+errCode;
            Document xmldoc = null;
                    // Passes a null document and keeps whatever updateTagInformation returns,
                    // which carries the "Failure" status, the code as text (6006 becomes "6006")
                    // and the message.
                    xmldoc = APIUtil.updateTagInformation(xmldoc, request, "Failure", statuscode, message);
                    // No HTTP status is set in this formatter; only the document is handed to the
                    // shared APIResponse writer.
                    APIResponse.getInst().writeToHttpResponse(request, response, xmldoc, "json");
        }
    }

    private static class XmlError extends APIError
    {
        void generateMessage(Map struct,HttpServletRequest request, HttpServletResponse response, int errCode, String message)
        {
            APIUtil.updateAPIAccessLog(struct,request, errCode);
            if(redirectErr(struct,request,response,errCode))
            {
                return ;
            }
            String statuscode = ""+errCode;
            Document xmldoc = null;
                    xmldoc = APIUtil.updateTagInformation(xmldoc, request, "Failure", statuscode, message);
                    APIResponse.getInst().writeToHttpResponse(request, response, xmldoc, "xml");
        }
    }


    // Sends the client to the "redirect" parameter, when it points to this server, with the error code appended as "status"
    private static boolean redirectErr(Map struct, HttpServletRequest request, HttpServletResponse response,int errCode)
    {
        // When the parameter is absent, the caller goes on to write the normal error body.
        String redirect = request.getParameter("redirect");
        logger.log(Level.INFO,"redirect url "+redirect);
        if(redirect == null)
        {
            return false;
        }

        URL url = null;
        try {
            // new URL throws MalformedURLException for unparsable text or an unknown protocol, and
            // the catch below then returns false, so the body is written instead.
            url = new URL(redirect);
            String protocol = url.getProtocol();
            logger.log(Level.INFO,"redirect url protocol" + protocol);

            String host = url.getHost();
            logger.log(Level.INFO,"redirect url host" + host);

            // The port is only logged and takes no part in the check below.
            int port = url.getPort();
            logger.log(Level.INFO,"redirect url port" + port);

            if(!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                || host == null || !host.equalsIgnoreCase(request.getServerName()))
            {
                logger.log(Level.INFO,"redirect url ignored as it does not point to this server");
                return false;
            }


            if(url.getQuery() == null)
            {
                redirect = redirect + '?';
            }
            else if (url.getQuery().length() > 0)
            {
                redirect = redirect + '&';
            }

            System.out.println("url : "+url);
            // encodeRedirectURL may add the session id before sendRedirect sends the redirect and
            // commits the response.
            response.sendRedirect(response.encodeRedirectURL(redirect + "status=" + errCode));
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;

    }

    void generateMessage(Map struct,HttpServletRequest request, HttpServletResponse response, int errCode, String message)
    {
        int httpStatusCode;
        if(errCode == AUTH_FAIL_ERR)
        {
            httpStatusCode = HttpServletResponse.SC_UNAUTHORIZED;
        }
        else if(errCode == UNSUPPORTED_OP_ERR)
        {
            httpStatusCode = HttpServletResponse.SC_METHOD_NOT_ALLOWED;

        }
        else if((errCode == GEN_ERR) || (errCode == IO_ERR) || (errCode == DB_ERR) || (errCode == OO_ERR))
        {
            httpStatusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        else
        {
            httpStatusCode = HttpServletResponse.SC_BAD_REQUEST;
        }
        APIUtil.updateAPIAccessLog(struct,request, httpStatusCode);
        // The charset has to be set before getWriter is called so that the writer encodes in
        // UTF-8.
        response.setContentType("text/plain; charset=utf-8");
        response.setStatus(httpStatusCode);
        try{
            // Only the message text goes into the body; the API code reaches the client only
            // through the HTTP status it was mapped to.
            response.getWriter().println(message);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Each named method below fixes one code and delegates to generateMessage on the instance
     * getInst returned, so the output format depends on that instance, not on which method is
     * called.
     */
    public void GenErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, GEN_ERR, msg);
    }

    public void IOErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, IO_ERR, msg);
    }

    public void DBErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, DB_ERR, msg);
    }

    public void OOErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, OO_ERR, msg);
    }

    public void AuthFailureErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, AUTH_FAIL_ERR, msg);
    }

    public void UnSupportedOpErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, UNSUPPORTED_OP_ERR, msg);
    }

    public void MissingParamErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, MISSING_PARAM_ERR, msg);
    }
    
    public void WrongValErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, WRONG_VALUE_ERR, msg);
    }
    
     /**
      * Sends 6010, a separate value from the 6006 that MissingParamErr sends.
      */
     public void NoValueForParamError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_VALUE_ERR, msg);
    }

    public void WrongTypeErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, WRONG_TYPE_ERR, msg);
    }

    public void PermissionDeniedErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, PERMISSION_DENIED, msg);
    }

    public void InConsistentValErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, INCONSISTENT_VAL_ERR, msg);
    }

    /**
     * Sends NO_SUCH_SOLUTION_ERR (5011), the same code as NoSuchSolutionError.
     */
    public void NoSuchProductError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_SOLUTION_ERR, msg);
    }

    public void NoSuchUserErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_USER_ERR, msg);
    }

    public void NoSuchSRepErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_SREP_ERR, msg);
    }

    public void WrongAPIKeyErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, WRONG_API_KEY_ERR, msg);
    }

    public void BadURIErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, BAD_URI_ERR, msg);
    }

    public void NoSuchRequestError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_REQUEST_ERR, msg);
    }

    public void NoSuchSolutionError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_SOLUTION_ERR, msg);
    }

    public void NoSuchContactIDError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_CONTACTID_ERR, msg);
    }

    public void NoSuchAccountError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_ACCOUNT_ERR, msg);
    }

    public void AccountExistError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, ACCOUNT_EXISTS_ERR, msg);
    }

    public void LicenseAccountAddError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, LICENSE_ACCOUNT_ADD_ERR, msg);
    }

    /**
     * Sends LICENSE_ERR (4005).
     */
    public void APINotAvailableErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, LICENSE_ERR, msg);
    }
    /**
     * Sends LICENSE_PRODUCT_ERR (4006).
     */
    public void ProductNotAvailableErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, LICENSE_PRODUCT_ERR, msg);
    }
    
    public void NoSuchRequestForParamError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_REQ_FOR_PARAM_ERR, msg);
    }

    public void NoTimeEntryForRequestError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_TIME_ENTRY_FOR_REQ_ERR, msg);
    }

    public void NoNotesForRequestError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_NOTES_FOR_REQ_ERR, msg);
    }

    /**
     * Sends NOT_A_VALID_EMAIL (6002).
     */
    public void NoSuchEmailError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NOT_A_VALID_EMAIL, msg);
    }

    public void NoSuchContactError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_CONTACT_ERR, msg);
    }

    public void NoSuchTimeDurationError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_TIME_ERR, msg);
    }

    public void ContactWithSameEmailError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, CONTACT_SAME_EMAIL_EXISTS_ERR, msg);
    }

    public void LoginNameExistsError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, LOGIN_NAME_EXISTS_ERR, msg);
    }

    public void NoSuchDepartmentError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_DEPARTMENT_ERR, msg);
    }

    public void CantCloseRequestError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, CANT_CLOSE_REQUEST_ERR, msg);
    }

    /**
     * Shares NO_NOTES_FOR_REQ_ERR (5010) with NoNotesForRequestError, so clients cannot tell the
     * two apart by code.
     */
    public void NoConversationsForRequestError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_NOTES_FOR_REQ_ERR, msg);
    }

    public void NoResolutionForRequestError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_RESOLUTION_FOR_REQ_ERR, msg);
    }

    public void NoSuchTimeEntryError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_TIME_ENTRY_ERR, msg);
    }

    public void NoSuchNoteError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_NOTE_ERR, msg);
    }

    public void NoSuchSupportRepError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, NO_SUCH_SUPPORTREP_ERR, msg);
    }

    public void UserNotInDepartmentError(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, USER_NOT_IN_DEPARTMENT_ERR, msg);
    }
    public void AddAttachmentErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, ATTACHMENT_ERR, msg);
    }
    
    public void NoCategory(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, CATEGORY_NOT_SPECIFIED, msg);
    }
    
    public void NoCategoryandSubCategory(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, CATEGORY_AND_SUBCATEGORY_NOT_SPECIFIED, msg);
    }
    
     /**
      * Sends CONTRACT_MANDATORY_FIELDS_NOT_SPECIFIED (7004).
      */
     public void ContractAddErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, CONTRACT_MANDATORY_FIELDS_NOT_SPECIFIED, msg);
    }
     
      public void ContractOverlappErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, OVERLAPPING_CONTRACT_FOUND, msg);
    }
      
     public void ContractGeneralErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, CONTRACT_GENERAL_ERROR, msg);
    }
     
    /**
     * Sends OLDER_VERSIO_ERROR (7007).
     */
    public void OlderVersionErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, OLDER_VERSIO_ERROR, msg);
    }
    
     /**
      * Sends BAD_URI_ERR (4003), the same code as BadURIErr.
      */
     public void inCorrectViewNameErr(Map struct,HttpServletRequest req, HttpServletResponse res, String msg)
    {
        generateMessage(struct,req, res, BAD_URI_ERR, msg);
    }
}
