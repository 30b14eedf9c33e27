/*
 * Declares the output contract that API handlers use to write results, with one shared
 * implementation returned by getInst. Each Show method receives the struct map, the request and
 * response, the data to render and a mode string. APIError's XML and JSON formatters reach
 * writeToHttpResponse through getInst, with mode "xml" or "json", to send a Failure document.
 */
package com.adventnet.servicedesk.api;

import com.adventnet.servicedesk.api.output.APIOutputResponse;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;

public abstract class APIResponse
{
    /**
     * Built once at class load; every caller of getInst, APIError included, shares this single
     * APIOutputResponse.
     */
    private static final APIResponse OUTPUT_INST = new APIOutputResponse();

    public static APIResponse getInst()
    {
        return OUTPUT_INST;
    }
    /**
     * APIError calls this with a document from APIUtil.updateTagInformation and mode "xml" or
     * "json"; both modes receive the same kind of document, so only the mode argument tells them
     * apart.
     */
    public abstract void writeToHttpResponse(HttpServletRequest req, HttpServletResponse response, Document xmldoc, String mode);

    /**
     * This overload takes a viewName; the one below omits it.
     */
    public abstract void ShowRequests(Map struct,HttpServletRequest req, HttpServletResponse response,Vector rcs, String mode,String viewName);

    public abstract void ShowRequests(Map struct,HttpServletRequest req, HttpServletResponse response,Vector rcs, String mode);

    public abstract void ShowContacts(Map struct,HttpServletRequest req, HttpServletResponse response,Vector vConts, String mode);

    public abstract void ShowAccounts(Map struct,HttpServletRequest req, HttpServletResponse response,Vector vAccounts, String mode);

    public abstract void ShowProducts(Map struct,HttpServletRequest req, HttpServletResponse response,Vector vProduct, String mode);

    public abstract void ShowSolutions(Map struct,HttpServletRequest req, HttpServletResponse response,Vector vSolutions, String mode);

    /**
     * ShowSolutions accepts either a Vector or a JSONObject of solutions, and Java picks the
     * overload by the static type of the fourth argument.
     */
    public abstract void ShowSolutions(Map struct,HttpServletRequest req, HttpServletResponse response,JSONObject jsonSolutions,String mode);

    /**
     * Like ShowContract, this takes a trailing viewName string.
     */
    public abstract void ShowTimeEntries(Map struct,HttpServletRequest req, HttpServletResponse response,HashMap tEntries, String mode,String viewName);

    public abstract void ShowRequestNotes(Map struct,HttpServletRequest req, HttpServletResponse response,HashMap objResult, String mode);

    public abstract void ShowSuccessMessage(Map struct,HttpServletRequest req, HttpServletResponse response,String msg, String mode);

    public abstract void ShowAuthDetails(Map struct,HttpServletRequest req, HttpServletResponse response,Vector aVect, String mode);

    public abstract void ShowBUListDetails(Map struct,HttpServletRequest req, HttpServletResponse response,HashMap buMap, String mode,String viewStatus);

    public abstract void ShowChangeBUDetails(Map struct,HttpServletRequest req, HttpServletResponse response,Hashtable tempHash, String mode);

    public abstract void ShowRecentItemDetails(Map struct,HttpServletRequest req, HttpServletResponse response,HashMap recentItems, String mode);

    public abstract void ShowFieldListDetails(Map struct,HttpServletRequest req, HttpServletResponse response,Hashtable fieldList, String mode);

    public abstract void ShowRequestResolution(Map struct,HttpServletRequest req, HttpServletResponse response,Vector rcs, String mode);

    public abstract void ShowContract (Map struct,HttpServletRequest req, HttpServletResponse response,Vector contractVector,String mode,String viewName);

    public abstract void showSearchModuleResponse (Map struct,HttpServletRequest req,  HttpServletResponse response, JSONObject searchVector,String mode);
    
    public abstract void showMouduleOutput (Map struct,HttpServletRequest req,  HttpServletResponse response, JSONObject moduleJson,String mode, String module);
    
    public abstract void showCSIResponse (Map struct,HttpServletRequest req,  HttpServletResponse response, JSONObject CSIJson,String mode, String module);
}
