/*
 * Handles the admin screens for industry records, choosing one branch of execute from the
 * request's "action" parameter: show, save, edit, update or delete. Save, update and delete write
 * to the Industry_Definition table and then always rebuild the list data through setForIndustry.
 * Each of these three ends by setting "errorType" on the request, handing a summary map to
 * ServiceDeskUtil.createMsgNPopulateErrorLog and forwarding to "industryListPage". The edit branch
 * instead writes the record straight to the response as plain text, built by updateFormData. Both
 * updateFormData and the update branch load the record through getIndustryDetails, which throws
 * when no row matches the ID.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action with no instance state, so each request's data lives only in locals and request
 * attributes.
 */
public class IndustryDefAction extends Action {

    private static Logger logger = Logger.getLogger(IndustryDefAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        logger.log(Level.INFO, "Inside IndustryDefAction ......... ");
        // The admin header label is set before dispatching, so every branch, including the error
        // paths, renders under the same tab.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String action = request.getParameter("action");
        logger.log(Level.INFO, "Action is " + action);
        // The "task" attribute is set before dispatching, so every branch's view receives it.
        request.setAttribute("task", "industry");
        
        // The "showIndustry" branch forwards to "industryPage", while the default branch at the
        // end forwards to "industryListPage"; a failure to load the list is only logged here, and
        // no message is added.
        if ("showIndustry".equals(action)) {
            try {
                setForIndustry(request);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Industry list page in the method setForIndustry." + e);
            }
            return mapping.findForward("industryPage");
        } else if ("saveIndustry".equals(action)) {
            // typeInfo starts at 1 and becomes 2 only after a commit, and cause keeps "Not
            // Defined" unless a catch replaces it; both go into the log map at the end of the
            // branch.
            int typeInfo = 1;
            String cause = "Not Defined";

            String industryName = null;
            String errorType = "Success";
            String industryDescription = null;

            // read the raw values from the query string and decode them as UTF-8
            String[] params = request.getQueryString().split("&");
            for (int i = 0; i < params.length; i++) {
                if (params[i].startsWith("industryName")) {
                    industryName = URLDecoder.decode(params[i].split("=", 2)[1], "UTF-8");
                } else if (params[i].startsWith("industryDescription")) {
                    industryDescription = URLDecoder.decode(params[i].split("=", 2)[1], "UTF-8");
                }
            }
            try {
                // The insert runs inside a user transaction, so each catch below calls
                // ServiceDeskUtil.rollback before it reports the failure.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row r_industry = new Row("Industry_Definition");
                r_industry.set("INDUSTRY_NAME", industryName);
                r_industry.set("INDUSTRY_DESC", industryDescription);
                dobj1.addRow(r_industry);
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                typeInfo = 2;
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.addindustry.success"));
            } catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Industry.");
                // The table pairs error-code names with localized messages, and it is passed to
                // AdminUtil.handleException together with the exception's own code;
                // "Default_Message" is the entry offered besides the named codes.
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.addindustry.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.addindustry.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.addindustry.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.addindustry.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                errorType = "Exception";
                logger.log(Level.SEVERE, "Exception while adding the industry details ", dae);
                cause = dae.toString();
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Industry.");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.addindustry.failure.defaulterror"), true);
                errorType = "Exception";
                logger.log(Level.SEVERE, " Exception while adding the industry details : ", e);
                cause = e.toString();
            }
            // The list is rebuilt whether the insert worked or not, so the list page always has
            // data. A failure here also marks errorType as "Exception", even after a successful
            // commit.
            try {
                setForIndustry(request);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.listview.failure"), true);
                logger.log(Level.SEVERE, " Exception while trying to get the industry List.", e);
                errorType = "Exception";
            }
            request.setAttribute("errorType", errorType);
            // The log map carries the operation code 1 for this branch, against 2 for update and 3
            // for delete, and typeOfInfo tells whether a commit happened.
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("name", industryName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Industry");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 1);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("industryListPage");

        } else if ("editIndustry".equals(action)) {
            
            // Answers with plain text instead of a page: "name&&INDUSTRYDESC&&description" when
            // the lookup works, or "false" when it throws. A missing, non-numeric or unknown ID
            // lands in the catch.
            String value = null;
            String industryID = request.getParameter("industryID");
            try {
                value = updateFormData(industryID);
            } catch (Exception e) {
                value = "false";
                logger.log(Level.SEVERE, " Exception while fetching the industry details." + e);
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            // The response has already been written and closed, so the forward looked up here is
            // for a null name.
            return mapping.findForward(null);
        } else if ("updateIndustry".equals(action)) {
            int typeInfo = 1;
            String cause = "Not Defined";

            String industryName = null;
            String errorType = "Success";
            String industryDescription = null;

            // read the raw values from the query string and decode them as UTF-8
            String[] params = request.getQueryString().split("&");
            for (int i = 0; i < params.length; i++) {
                if (params[i].startsWith("industryName")) {
                    industryName = URLDecoder.decode(params[i].split("=", 2)[1], "UTF-8");
                } else if (params[i].startsWith("industryDescription")) {
                    industryDescription = URLDecoder.decode(params[i].split("=", 2)[1], "UTF-8");
                }
            }

            String industryID = request.getParameter("industryID");
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // getIndustryDetails runs inside the transaction, so its "no data"
                // ServiceDeskException is rolled back and mapped to the nodata message in the
                // first catch. A null or non-numeric ID makes new Integer throw
                // NumberFormatException, which ends in the last catch.
                DataObject priorDO_before = getIndustryDetails(new Integer(industryID));
                if(priorDO_before.containsTable("Industry_Definition")) {
                    // The loaded DataObject is changed in place and passed to update, so only the
                    // name and description columns get new values.
                    priorDO_before.set("Industry_Definition", "INDUSTRY_NAME",industryName);
                    priorDO_before.set("Industry_Definition", "INDUSTRY_DESC",industryDescription);
                }
                ResourcesUtil.getInstance().getPersistenceRemote().update(priorDO_before);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                typeInfo = 2;
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.success"));
            } catch (ServiceDeskException sde) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Industry: " + industryID);
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.failure.nodata"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.failure.defaulterror"));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the industry.", sde);
                errorType = "Exception";
                cause = sde.toString();
            } catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Industry : " + industryID);
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE, "Exception while saving the industry details ", dae);
                // The ID is put back on the request so the view can still tell which record the
                // failed update was for.
                request.setAttribute("industryID", industryID);
                errorType = "Exception";
                cause = dae.toString();
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Industry : " + industryID);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.saveindustry.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while saving the industry details : ", e);
                request.setAttribute("industryID", industryID);
                errorType = "Exception";
                cause = e.toString();
            }
            try {
                setForIndustry(request);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.listview.failure"), true);
                logger.log(Level.SEVERE, " Exception while trying to get the industry List.", e);
                errorType = "Exception";
            }
            request.setAttribute("errorType", errorType);
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", industryID);
            errMsgMap.put("name", industryName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Industry");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 2);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("industryListPage");
        } else if ("deleteIndustry".equals(action)) {
            // This branch opens no user transaction, so its catches do not roll back, and typeInfo
            // starts at 2 here rather than 1.
            String cause = "Not Defined";
            int typeInfo = 2;
            String errorType = "Success";
            String industryName = null;
            String industryID = request.getParameter("industryID");
            System.out.println("ind id id " + industryID);
            try {
                // The same criteria object drives both the name lookup and the delete, so both act
                // on the rows whose INDUSTRY_ID equals the parsed ID.
                Criteria crit = new Criteria(Column.getColumn("Industry_Definition", "INDUSTRY_ID"), new Integer(industryID), QueryConstants.EQUAL);
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("Industry_Definition"));
                sqi.addSelectColumn(Column.getColumn("Industry_Definition", "INDUSTRY_ID"));
                sqi.addSelectColumn(Column.getColumn("Industry_Definition", "INDUSTRY_NAME"));
                sqi.setCriteria(crit);
                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = null;
                conn = relapi.getConnection();
                try {
                    // The name is read before deleting so the log map can still carry it
                    // afterward. Index 2 is the second select column, INDUSTRY_NAME. If several
                    // rows match, the last one read wins, and if none match, the name stays null.
                    DataSet ds = relapi.executeQuery(sqi, conn);
                       while (ds.next()) {
                           industryName = (String) ds.getValue(2);
                       }
                    ds.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting mode name  {0}", e);
                } finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
                    }
                }
                // Deletes every row matching the criteria. When no data exists or the row is still
                // referenced, the error codes are mapped to their messages in the
                // DataAccessException catch.
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                System.out.println("after deleting");
                typeInfo = 2;
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.deleteindustry.success"));
            } catch (DataAccessException dae) {
                logger.log(Level.SEVERE, "Exception occurred while deleting industry.", dae);
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.deleteindustry.failure.nodata"));
                ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.deleteindustry.failure.referenced"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.deleteindustry.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                errorType = "Exception";
                cause = dae.toString();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while deleting industry.", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.deleteindustry.failure.defaulterror"), true);
                errorType = "Exception";
                cause = e.toString();
            }
            try {
                setForIndustry(request);
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.industry.listview.failure"), true);
                logger.log(Level.SEVERE, " Exception while trying to get the industry List.", e);
                errorType = "Exception";
            }
            request.setAttribute("errorType", errorType);
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", industryID);
            errMsgMap.put("name", industryName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Industry");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("industryListPage");

        } else {
            // Any other or missing action value falls through to the list page, after loading its
            // data the same way the other branches do.
            try {
                setForIndustry(request);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Exception while setting values for the Industry list page in the method setForIndustry." + e);
            }
            return mapping.findForward("industryListPage");
        }
    }

    /**
     * Delegates the list setup to AdminUtil under the key "industry". Every branch calls it before
     * forwarding to a list page, and any exception it throws is passed on for the caller to catch.
     */
    private void setForIndustry(HttpServletRequest request) throws Exception {
        AdminUtil.getInstance().setCVToRequest("industry", request);
    }

    /**
     * Builds the text the edit branch returns. A null description becomes an empty string, while a
     * null name becomes "null" through concatenation. For example, the name "Retail" with no
     * description gives "Retail&&INDUSTRYDESC&&".
     */
    private String updateFormData(String industryID) throws Exception {
        
        String value = null;
        String industryName = null;
        String industryDescription = null;
       
        // Throws for an unknown ID, so the containsTable check is reached only with at least one
        // row loaded.
        DataObject indusDO = getIndustryDetails(new Integer(industryID));
        if (indusDO.containsTable("Industry_Definition")) {
            industryName = (String) indusDO.getFirstValue("Industry_Definition", "INDUSTRY_NAME");
            industryDescription = (String) indusDO.getFirstValue("Industry_Definition", "INDUSTRY_DESC");
            if(industryDescription==null) {
                industryDescription="";
            }
        }
        value = industryName + "&&INDUSTRYDESC&&" + industryDescription;
        logger.log(Level.INFO, " value = " + value);
        return value;
    }

    /**
     * Loads the rows of Industry_Definition whose INDUSTRY_ID equals the argument. An empty result
     * is turned into a ServiceDeskException carrying the "ER_NO_DATA_EXISTS" error code, which
     * lets the update branch map it to its nodata message; callers can therefore rely on a
     * non-empty DataObject.
     */
    private DataObject getIndustryDetails(Integer industryID)throws Exception{
        logger.entering("IndustryDefAction", "getIndustryDetails",industryID);
        Criteria criteria = new Criteria(new Column("Industry_Definition", "INDUSTRY_ID"), industryID, QueryConstants.EQUAL);
        DataObject indusDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Industry_Definition", criteria);
        if (indusDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Industry does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde; 
        }
        logger.exiting("IndustryDefAction", "getIndustryDetails",indusDO);
        return indusDO;
    }
}
